/*
 * Sets up a four-page main screen: it inflates the layout, hands the pager to the inherited base,
 * and fills inherited lists with the pages, their tab labels, and their active and plain icons,
 * then picks two text colours. Every list is filled in the same tab order, so one position refers
 * to the same page in each list.
 */
package com.yc.copywriting.ui

import android.view.View
import com.yc.basis.ui.BasisMainVpActivity
import com.yc.basis.utils.DrawableUtil
import com.yc.basis.widget.ViewPagerFixed
import com.yc.copywriting.R
import com.yc.copywriting.ui.fragment.MeFragment
import com.yc.copywriting.ui.fragment.OneFragment
import com.yc.copywriting.ui.fragment.ThreeFragment
import com.yc.copywriting.ui.fragment.TwoFragment

class MainActivity : BasisMainVpActivity(){


    override fun initView() {
        setContentView(R.layout.activity_main)
        // Must follow setContentView, because findViewById only finds views once the layout is
        // inflated.
        pager = findViewById<ViewPagerFixed>(R.id.vp_main)

        mData.add(OneFragment())
        mData.add(TwoFragment())
        mData.add(ThreeFragment())
        mData.add(MeFragment())

        textViews.add(findViewById(R.id.tv_main_one))
        textViews.add(findViewById(R.id.tv_main_two))
        textViews.add(findViewById(R.id.tv_main_three))
        textViews.add(findViewById(R.id.tv_main_four))

        // The drawablesY list takes the _active icons and the drawablesN list takes the plain
        // ones.
        drawablesY.add(DrawableUtil.getDrawable(R.drawable.nav_words_active))
        drawablesY.add(DrawableUtil.getDrawable(R.drawable.nav_read_active))
        drawablesY.add(DrawableUtil.getDrawable(R.drawable.nav_saved_active))
        drawablesY.add(DrawableUtil.getDrawable(R.drawable.nav_person_active))

        drawablesN.add(DrawableUtil.getDrawable(R.drawable.nav_words))
        drawablesN.add(DrawableUtil.getDrawable(R.drawable.nav_read))
        drawablesN.add(DrawableUtil.getDrawable(R.drawable.nav_saved))
        drawablesN.add(DrawableUtil.getDrawable(R.drawable.nav_person))

        colorY = resources.getColor(R.color.main_color)
        colorN = resources.getColor(R.color.color_CCCCCC)
    }

    /**
     * Clicks passed to this method have no effect.
     */
    override fun baseClick(v: View?) {
    }
}
