/*
 * Shows one category's server list inside a refresh base class. The category id comes from setPid
 * and is also kept in the arguments Bundle. onResume starts the first load only while the list is
 * empty. getData forwards replies to the base class's httpListener, which leads back into
 * onSuccess or onFailure. The base class supplies pageIndex, mView, httpListener and the loading
 * and empty views.
 */
package com.yc.copywriting.ui.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yc.basis.base.BaseRefreshFragment;
import com.yc.basis.http.BaseHttpListener;
import com.yc.copywriting.R;
import com.yc.copywriting.adapter.OneDataAdapter;
import com.yc.copywriting.entity.DataEntity;
import com.yc.copywriting.http.HttpData;

import java.util.ArrayList;
import java.util.List;

public class OnePageFragment extends BaseRefreshFragment {
    private RecyclerView rlv;
    private String pid;
    private OneDataAdapter adapter;
    private List<DataEntity> mData = new ArrayList<>();

    public void setPid(String p) {
        // The id goes into both the field and the arguments; the arguments copy is what restores
        // it when the system recreates the fragment without calling setPid.
        pid = p;
        Bundle bundle = new Bundle();
        bundle.putString("category", p);
        setArguments(bundle);
    }

    @Override
    protected int setLayout() {
        return R.layout.fragment_one_pager;
    }

    @Override
    protected void initView() {
        if (getArguments() != null) {
            // The current field value is the fallback when the key is absent.
            pid = getArguments().getString("category", pid);
        }
        rlv = findViewById(R.id.rlv_refresh);
        rlv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new OneDataAdapter(getContext(), mData);
        adapter.fragment = this;
        rlv.setAdapter(adapter);
        adapter.setRecyclerOnIntemClickListener((view, position) -> {
        });
    }

    @Override
    protected void initData() {
        closeRefresh(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Existing rows are redrawn on every resume, even when no load follows.
            adapter.notifyDataSetChanged();
        }
        // Once rows are present, coming back to the page does not reload them.
        if (mData.size() != 0) {
            return;
        }
        showLoadLayout();
        getData();
    }

    @Override
    protected void getData() {
        // The current view is captured so a reply is forwarded only if the fragment is still added
        // and has the same view; replies that arrive after the view was destroyed or recreated are
        // dropped.
        View view = mView;
        HttpData.wenanList(pid, pageIndex, new BaseHttpListener() {
            @Override
            public void success(Object entity) {
                if (mView == view && isAdded()) {
                    httpListener.success(entity);
                }
            }

            @Override
            public void error(String error) {
                if (mView == view && isAdded()) {
                    httpListener.error(error);
                }
            }
        });
    }

    @Override
    protected void onSuccess(boolean isRefresh, Object obj) {
        // A refresh replaces the list, while any other load appends a page; the cast relies on the
        // reply carrying a List of DataEntity.
        if (isRefresh) {
            mData.clear();
        }
        mData.addAll((List<DataEntity>) obj);
        adapter.notifyDataSetChanged();
        isShowNoMessage(mData.size() == 0);
    }

    @Override
    protected void onFailure(String error) {
        // A failure keeps the rows already shown and shows the empty state only if nothing has
        // loaded yet.
        isShowNoMessage(mData.size() == 0);
    }

    @Override
    public void baseClick(View v) {

    }
}
