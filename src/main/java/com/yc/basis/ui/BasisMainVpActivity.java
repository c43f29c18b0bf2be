/*
 * The subclass must set pager and fill the lists in initView, since initData here reads them right
 * after. Index i of textViews, mData, drawablesY and drawablesN all belong to the same tab. The
 * drawables need bounds set, because setCompoundDrawables draws by bounds.
 */
package com.yc.basis.ui;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.widget.ViewPagerFixed;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab host: the subclass fills pager, one page per tab (mData, textViews) and each tab's icon and
 * colour, selected (Y) and not (N). Tapping a tab shows its page and marks it.
 */
public abstract class BasisMainVpActivity extends BasisBaseActivity {
    protected ViewPagerFixed pager;
    protected List<Fragment> mData = new ArrayList<>();
    protected List<TextView> textViews = new ArrayList<>();
    protected List<Drawable> drawablesY = new ArrayList<>();
    protected List<Drawable> drawablesN = new ArrayList<>();
    protected int colorY, colorN;

    @Override
    protected void initData() {
        // Only the current page's fragment is resumed, so a page's onResume runs when its tab
        // becomes current.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return mData.get(position);
            }

            @Override
            public int getCount() {
                return mData.size();
            }
        });
        // Keeps every page alive, so switching tabs does not rebuild them.
        pager.setOffscreenPageLimit(mData.size());
        pager.addOnPageChangeListener(new ViewPagerFixed.pageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        for (int i = 0; i < textViews.size(); i++) {
            final int index = i;
            // Jumps without animation; the tab is marked through onPageSelected.
            textViews.get(i).setOnClickListener(v -> pager.setCurrentItem(index, false));
        }
        // The first page gets no onPageSelected call, so it is marked here.
        select(0);
    }

    protected void select(int index) {
        for (int i = 0; i < textViews.size(); i++) {
            TextView tab = textViews.get(i);
            // With three tabs and index 1, tab 1 gets drawablesY[1] and colorY, while tabs 0 and 2
            // get their N icons and colorN.
            tab.setCompoundDrawables(null, i == index ? drawablesY.get(i) : drawablesN.get(i), null, null);
            tab.setTextColor(i == index ? colorY : colorN);
            tab.setSelected(i == index);
        }
    }
}
