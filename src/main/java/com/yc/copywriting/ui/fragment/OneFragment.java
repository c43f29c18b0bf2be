/*
 * Builds a category tab strip above a paged list of categories. A fixed list of fifteen
 * categories, each with an id, feeds both a horizontal RecyclerView of tabs and one
 * OnePageFragment per category, so tab i and page i always refer to the same category. Tapping a
 * tab moves the pager, and swiping the pager moves the highlight; both paths write
 * typeAdapter.index, scroll the tab toward the center and redraw the strip. initView must run
 * before initData, which uses the adapter, layout manager and pager created there.
 */
package com.yc.copywriting.ui.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.yc.basis.base.BaseFragment;
import com.yc.basis.satusbar.StatusBarUtil;
import com.yc.basis.widget.CenterLayoutManager;
import com.yc.basis.widget.ViewPagerFixed;
import com.yc.copywriting.R;
import com.yc.copywriting.adapter.OneTypeAdapter;
import com.yc.copywriting.entity.TypeEntity;

import java.util.ArrayList;
import java.util.List;

public class OneFragment extends BaseFragment {
    private RecyclerView type;
    private CenterLayoutManager centerLayoutManager;
    private List<TypeEntity> types = new ArrayList<>();
    private OneTypeAdapter typeAdapter;
    protected List<BaseFragment> mData = new ArrayList<>();
    protected FragmentPagerAdapter adapter;
    private ViewPagerFixed pager;

    @Override
    protected int setLayout() {
        return R.layout.fragment_one;
    }

    @Override
    protected void initView() {
        StatusBarUtil.setStatusBarHeight(findViewById(R.id.tv_title));
        type = findViewById(R.id.rlv_one_type);
        type.setLayoutManager(centerLayoutManager = new CenterLayoutManager(getContext(), CenterLayoutManager.HORIZONTAL, false));
        // Clearing both lists first stops tabs and pages from doubling if initView runs again on
        // the same instance.
        types.clear();
        mData.clear();
        types.add(new TypeEntity("爱情", "16"));
        types.add(new TypeEntity("毒汤", "17"));
        types.add(new TypeEntity("节日祝福", "18"));
        types.add(new TypeEntity("亲情", "19"));
        types.add(new TypeEntity("文艺", "20"));
        types.add(new TypeEntity("人生", "21"));
        types.add(new TypeEntity("英文", "22"));
        types.add(new TypeEntity("伤感", "23"));
        types.add(new TypeEntity("友情", "24"));
        types.add(new TypeEntity("励志", "25"));
        types.add(new TypeEntity("诗歌", "26"));
        types.add(new TypeEntity("名言", "27"));
        types.add(new TypeEntity("台词歌词", "28"));
        types.add(new TypeEntity("唯美", "29"));
        types.add(new TypeEntity("其他", "30"));
        typeAdapter = new OneTypeAdapter(getContext(), types);
        type.setAdapter(typeAdapter);
        // Pages are built in tab order, and each one receives its category id through setPid, so
        // the pager index maps directly to the tab index.
        for (int i = 0; i < types.size(); i++) {
            OnePageFragment fragment = new OnePageFragment();
            fragment.setPid(types.get(i).id);
            mData.add(fragment);
        }
        pager = findViewById(R.id.vp_one);
    }

    @Override
    protected void initData() {
        typeAdapter.setRecyclerOnIntemClickListener((view, position) -> {
            // Tapping the tab that is already selected does nothing; otherwise the tab is
            // centered, highlighted and the matching page is shown.
            if (typeAdapter.index != position) {
                centerLayoutManager.smoothScrollToPosition(type, new RecyclerView.State(), position);
                typeAdapter.index = position;
                typeAdapter.notifyDataSetChanged();
                pager.setCurrentItem(position);
            }

        });
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches onResume, which
        // is where OnePageFragment starts its first load, so a category fetches data only when it
        // is first shown.
        adapter = new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

            @Override
            public Fragment getItem(int position) {
                return mData.get(position);
            }

            @Override
            public int getCount() {
                return mData.size();
            }

            @Override
            public int getItemPosition(Object object) {
                //重写这个方法，手动刷新
                return POSITION_NONE;
            }

        };

        pager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive.
        pager.setOffscreenPageLimit(1);
        pager.addOnPageChangeListener(new ViewPagerFixed.pageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab strip in step with swipes: the new page index becomes the
                // highlighted tab and is scrolled toward the center.
                centerLayoutManager.smoothScrollToPosition(type, new RecyclerView.State(), position);
                typeAdapter.index = position;
                typeAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void baseClick(View v) {

    }
}
