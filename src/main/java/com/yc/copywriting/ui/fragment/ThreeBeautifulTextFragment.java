/*
 * Lists the saved beautiful-text items from CollectUtils.beautifulText and opens a tapped one in
 * BeautifulTextActivity. The list is a private copy rebuilt on every resume and whenever the
 * fragment is shown again. The parent's hide and show tab switching does not trigger onResume.
 */
package com.yc.copywriting.ui.fragment;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yc.basis.base.BaseFragment;
import com.yc.copywriting.R;
import com.yc.copywriting.adapter.ThreeAdapter;
import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.ui.BeautifulTextActivity;
import com.yc.copywriting.util.CollectUtils;

import java.util.ArrayList;
import java.util.List;

public class ThreeBeautifulTextFragment extends BaseFragment {
    private RecyclerView rlv;
    private ThreeAdapter adapter;
    private List<ArticleEntity> mData = new ArrayList<>();

    @Override
    protected int setLayout() {
        return R.layout.fragment_three_pager;
    }

    @Override
    protected void initView() {
        rlv = findViewById(R.id.rlv_three_pager);
        rlv.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter type is left at its default, and no type extra is sent on open, unlike the
        // article list.
        adapter = new ThreeAdapter(getContext(), mData);
        rlv.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        adapter.setRecyclerOnIntemClickListener((view, position) -> {
            Intent intent = new Intent(getContext(), BeautifulTextActivity.class);
            // The position indexes mData, the same list the adapter draws from.
            intent.putExtra("entity", mData.get(position));
            startActivity(intent);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeCollection();
    }

    private void onResumeCollection() {
        // The list is refilled in place so the adapter keeps its list reference, and the empty
        // state follows whether the collection has any items.
        mData.clear();
        mData.addAll(CollectUtils.beautifulText);
        adapter.notifyDataSetChanged();
        isShowNoMessage(mData.size() == 0);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Skipped until the view exists; onResume covers the first load.
        if (!hidden && rlv != null) {
            onResumeCollection();
        }
    }

    @Override
    public void baseClick(View v) {

    }
}
