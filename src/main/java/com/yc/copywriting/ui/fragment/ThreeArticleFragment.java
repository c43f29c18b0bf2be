/*
 * Lists the saved articles from CollectUtils.articles and opens a tapped one in
 * BeautifulTextActivity with type 2. The list is a private copy rebuilt from the shared collection
 * on every resume and each time the fragment is shown again. The parent switches tabs with hide
 * and show, which does not trigger onResume.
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

public class ThreeArticleFragment extends BaseFragment {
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
        adapter = new ThreeAdapter(getContext(), mData);
        // Sets type 2 on the shared adapter, the same value sent as the type extra when an item is
        // opened.
        adapter.type = 2;
        rlv.setAdapter(adapter);
    }

    @Override
    protected void initData() {
        adapter.setRecyclerOnIntemClickListener((view, position) -> {
            Intent intent = new Intent(getContext(), BeautifulTextActivity.class);
            // The position indexes mData, which matches the rows on screen because the adapter was
            // built on this same list.
            intent.putExtra("entity", mData.get(position));
            intent.putExtra("type", 2);
            startActivity(intent);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeCollection();
    }

    private void onResumeCollection() {
        // The list is refilled in place, so the adapter stays bound to the same list object.
        mData.clear();
        mData.addAll(CollectUtils.articles);
        adapter.notifyDataSetChanged();
        isShowNoMessage(mData.size() == 0);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A null rlv means the view is not built yet, and onResume will load the list once it is.
        if (!hidden && rlv != null) {
            onResumeCollection();
        }
    }

    @Override
    public void baseClick(View v) {

    }
}
