/*
 * Lists the saved copywriting items from CollectUtils.oneCollect, using the same OneDataAdapter as
 * the category pages. No item click handler is set. The list is rebuilt on resume and whenever the
 * fragment is shown again.
 */
package com.yc.copywriting.ui.fragment;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yc.basis.base.BaseFragment;
import com.yc.copywriting.R;
import com.yc.copywriting.adapter.OneDataAdapter;
import com.yc.copywriting.entity.DataEntity;
import com.yc.copywriting.util.CollectUtils;

import java.util.ArrayList;
import java.util.List;

public class ThreeCopywritingFragment extends BaseFragment {
    private RecyclerView rlv;
    private OneDataAdapter adapter;
    private List<DataEntity> mData = new ArrayList<>();

    @Override
    protected int setLayout() {
        return R.layout.fragment_three_pager;
    }

    @Override
    protected void initView() {
        rlv = findViewById(R.id.rlv_three_pager);
        rlv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new OneDataAdapter(getContext(), mData);
        // The adapter gets a reference to this fragment, as it does in OnePageFragment.
        adapter.fragment = this;
        rlv.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeCollection();
    }

    /**
     * Public, unlike the refresh methods of the sibling tabs. It refills the same list object so
     * the adapter binding stays valid, then toggles the empty state.
     */
    public void onResumeCollection() {
        mData.clear();
        mData.addAll(CollectUtils.oneCollect);
        adapter.notifyDataSetChanged();
        isShowNoMessage(mData.size() == 0);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Skipped until the view exists; onResume loads the list the first time.
        if (!hidden && rlv != null) {
            onResumeCollection();
        }
    }

    @Override
    public void baseClick(View v) {

    }

    @Override
    protected void initData() {
    }
}
