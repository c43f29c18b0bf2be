/*
 * Shows a single article in one of two fragment types, picked from the "type" intent extra (2 for
 * article, anything else for the default). The fragment is placed in a full-height slot below the
 * title and gets the ArticleEntity passed in the "entity" extra.
 */
package com.yc.copywriting.ui;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.yc.basis.base.BaseFragment;
import com.yc.basis.base.BasisBaseActivity;
import com.yc.copywriting.R;
import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.feature.Ui;
import com.yc.copywriting.ui.fragment.TwoArticleFragment;
import com.yc.copywriting.ui.fragment.TwoBeautifulTextFragment;

/** 展示一篇美文（type 1，默认）或文章（type 2）。 */
public class BeautifulTextActivity extends BasisBaseActivity {
    @Override
    protected void initView() {
        // The title and the fragment choice below read the same "type" extra with the same default
        // of 1, so they always agree.
        LinearLayout root = Ui.root(this, getIntent().getIntExtra("type", 1) == 2 ? "文章" : "美文");
        FrameLayout slot = new FrameLayout(this);
        // A fixed id lets the fragment manager put a restored fragment back into this new slot
        // after the activity is recreated.
        slot.setId(R.id.fl_beautiful_text);
        root.addView(slot, new LinearLayout.LayoutParams(-1, 0, 1));
        // After recreation the old fragment comes back under the tag "entity", and adding another
        // would stack two pages in the slot.
        if (getSupportFragmentManager().findFragmentByTag("entity") != null) return;
        ArticleEntity entity = (ArticleEntity) getIntent().getSerializableExtra("entity");
        BaseFragment page;
        if (getIntent().getIntExtra("type", 1) == 2) {
            TwoArticleFragment article = new TwoArticleFragment();
            article.setEntity(entity);
            page = article;
        } else {
            TwoBeautifulTextFragment poetry = new TwoBeautifulTextFragment();
            poetry.setEntity(entity);
            page = poetry;
        }
        // commitNow adds the fragment at once instead of at a later point on the main thread.
        getSupportFragmentManager().beginTransaction().add(slot.getId(), page, "entity").commitNow();
    }

    @Override
    protected void initData() {
    }

    @Override
    public void baseClick(View v) {
    }
}
