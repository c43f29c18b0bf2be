/*
 * Shows search results in a vertical RecyclerView backed by one list that it shares with the
 * adapter. Callers push new results through setResults, and each resume reloads collection state
 * before redrawing.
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

public final class SearchResultsFragment extends BaseFragment {
	/**
	 * Handed to the adapter by reference, so it must be changed in place (clear then addAll) and
	 * never replaced.
	 */
	private final List<DataEntity> values = new ArrayList<>();
	private OneDataAdapter adapter;

	@Override protected int setLayout() { return R.layout.fragment_search_results; }
	@Override protected void initView() {
		RecyclerView list = findViewById(R.id.rlv_search_results);
		list.setLayoutManager(new LinearLayoutManager(getContext()));
		adapter = new OneDataAdapter(getContext(), values);
		adapter.fragment = this;
		list.setAdapter(adapter);
	}
	@Override protected void initData() {}
	@Override public void baseClick(View v) {}
	@Override public void onResume(){ super.onResume(); CollectUtils.reload(); if (adapter!=null) adapter.notifyDataSetChanged(); }
	/**
	 * Results set before initView are kept in values and shown once the adapter is created,
	 * because the adapter is null until then.
	 */
	public void setResults(List<DataEntity> results){ values.clear(); values.addAll(results); if (adapter!=null) adapter.notifyDataSetChanged(); }
}
