/*
 * Wraps each page's inflated layout in a FrameLayout that the fragment owns, so a progress spinner
 * and a no-content note can be laid over it on demand. onCreateView builds the frame, then
 * onViewCreated runs initView before initData. onDestroyView drops every view reference, so the
 * overlays are rebuilt with the next view. findViewById searches that frame, which is how
 * subclasses bind their views in initView.
 */
package com.yc.basis.base;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Base page: setLayout names the layout, initView binds it, initData fills it; clicks on views
 * given this as listener reach baseClick. A loading spinner and an empty-list note lie over it.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {
    /**
     * Same object as root, so findViewById returns null before onCreateView and after
     * onDestroyView.
     */
    protected View mView;
    private FrameLayout root;
    private View load;
    private TextView none;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new FrameLayout(inflater.getContext());
        // Inflated with attachToRoot false, so the frame's layout params apply and content can
        // wrap the layout before it is added.
        root.addView(content(inflater.inflate(setLayout(), root, false)));
        mView = root;
        return root;
    }

    /**
     * The view that goes into the page's frame; subclasses may wrap the inflated layout.
     */
    protected View content(View layout) {
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView();
        initData();
    }

    @Override
    public void onDestroyView() {
        mView = null;
        root = null;
        load = null;
        none = null;
        super.onDestroyView();
    }

    protected abstract int setLayout();

    protected abstract void initView();

    protected abstract void initData();

    public abstract void baseClick(View v);

    @Override
    public void onClick(View v) {
        baseClick(v);
    }

    public <T extends View> T findViewById(int id) {
        return mView == null ? null : mView.findViewById(id);
    }

    public void showLoadLayout() {
        if (root == null) return;
        // Created on first use and added after the content, so the FrameLayout draws it on top; -2
        // is WRAP_CONTENT.
        if (load == null) {
            load = new ProgressBar(getContext());
            root.addView(load, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }
        load.setVisibility(View.VISIBLE);
    }

    public void removeLoadLayout() {
        // Needs no root check, because load is null whenever there is no view, so this does
        // nothing then.
        if (load != null) load.setVisibility(View.GONE);
    }

    public void isShowNoMessage(boolean show) {
        if (root == null) return;
        if (none == null) {
            none = new TextView(getContext());
            none.setText("暂无内容");
            root.addView(none, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        }
        none.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
