/*
 * A three-tab container that swaps child fragments for saved copywriting, saved beautiful text and
 * saved articles inside one frame. index selects the tab. setSelectLayout commits a transaction
 * that shows the chosen child and hides the others, then restyles the three labels. Children are
 * created only when first selected and are tagged, and initView looks them up by tag first.
 * Fragments restored by the child FragmentManager are therefore reused instead of being added a
 * second time.
 */
package com.yc.copywriting.ui.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.yc.basis.base.BaseFragment;
import com.yc.basis.satusbar.StatusBarUtil;
import com.yc.basis.utils.DataUtils;
import com.yc.copywriting.R;

public class ThreeFragment extends BaseFragment {
    private TextView wa, mw, wz;
    /**
     * 0, 1 and 2 map to the label order in textViews and to the branches of setFragment.
     */
    private int index = 0;
    private TextView textViews[] = new TextView[3];
    private ThreeCopywritingFragment copywritingFragment;
    private ThreeBeautifulTextFragment beautifulTextFragment;
    private ThreeArticleFragment articleFragment;

    @Override
    protected int setLayout() {
        return R.layout.fragment_three;
    }

    @Override
    protected void initView() {
        // These lookups return null on a fresh start; after recreation they pick up the restored
        // children, so setFragment does not add duplicates under the same tags.
        copywritingFragment = (ThreeCopywritingFragment) getChildFragmentManager().findFragmentByTag("saved-words");
        beautifulTextFragment = (ThreeBeautifulTextFragment) getChildFragmentManager().findFragmentByTag("saved-poetry");
        articleFragment = (ThreeArticleFragment) getChildFragmentManager().findFragmentByTag("saved-articles");
        StatusBarUtil.setStatusBarHeight(findViewById(R.id.tv_title));
        wa = findViewById(R.id.tv_three_wa);
        mw = findViewById(R.id.tv_three_mw);
        wz = findViewById(R.id.tv_three_wz);
        textViews[0] = wa;
        textViews[1] = mw;
        textViews[2] = wz;
    }

    @Override
    protected void initData() {
        wa.setOnClickListener(this);
        mw.setOnClickListener(this);
        wz.setOnClickListener(this);
        // The first call shows tab 0, the default value of index.
        setSelectLayout();
    }

    private void setFragment() {
        // Each branch follows the same steps: add the target only if it is missing, hide the other
        // two if they exist, then show the target and commit. Any index other than 0 or 1 falls to
        // the article tab.
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (index == 0) {
            if (copywritingFragment == null) {
                copywritingFragment = new ThreeCopywritingFragment();
                ft.add(R.id.fl_three_layout, copywritingFragment, "saved-words");
            }
            if (articleFragment != null) {
                ft.hide(articleFragment);
            }
            if (beautifulTextFragment != null) {
                ft.hide(beautifulTextFragment);
            }
            ft.show(copywritingFragment).commit();
        } else if (index == 1) {
            if (beautifulTextFragment == null) {
                beautifulTextFragment = new ThreeBeautifulTextFragment();
                ft.add(R.id.fl_three_layout, beautifulTextFragment, "saved-poetry");
            }
            if (copywritingFragment != null) {
                ft.hide(copywritingFragment);
            }
            if (articleFragment != null) {
                ft.hide(articleFragment);
            }
            ft.show(beautifulTextFragment).commit();
        } else {
            if (articleFragment == null) {
                articleFragment = new ThreeArticleFragment();
                ft.add(R.id.fl_three_layout, articleFragment, "saved-articles");
            }
            if (copywritingFragment != null) {
                ft.hide(copywritingFragment);
            }
            if (beautifulTextFragment != null) {
                ft.hide(beautifulTextFragment);
            }
            ft.show(articleFragment).commit();
        }
    }

    private void setSelectLayout() {
        setFragment();
        // The label at index gets the main color, a medium weight of 1.0 and a chip background;
        // the other labels are greyed, set to 0.0 and made transparent. Compound drawables are
        // cleared on all three.
        for (int i = 0; i < textViews.length; i++) {
            if (i == index) {
                textViews[i].setTextColor(getResources().getColor(R.color.main_color));
                DataUtils.textMedium(textViews[i], 1.0f);
                textViews[i].setCompoundDrawables(null, null, null, null);
                textViews[i].setBackgroundResource(R.drawable.paper_chip);
            } else {
                textViews[i].setTextColor(getResources().getColor(R.color.color_999999));
                DataUtils.textMedium(textViews[i], 0.0f);
                textViews[i].setCompoundDrawables(null, null, null, null);
                textViews[i].setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    @Override
    public void baseClick(View v) {
        if (v.getId() == R.id.tv_three_wa) {
            // Clicking the tab that is already selected is ignored, so no redundant transaction is
            // committed.
            if (index != 0) {
                index = 0;
                setSelectLayout();
            }
        } else if (v.getId() == R.id.tv_three_mw) {
            if (index != 1) {
                index = 1;
                setSelectLayout();
            }
        } else if (v.getId() == R.id.tv_three_wz) {
            if (index != 2) {
                index = 2;
                setSelectLayout();
            }
        }
    }
}
