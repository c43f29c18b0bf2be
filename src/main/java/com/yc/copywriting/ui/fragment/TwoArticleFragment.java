/*
 * Shows one article (image, title, author and text) with a collect toggle and a share action.
 * setDay and setEntity may be called before or after the view exists. Both write to fields and to
 * the arguments Bundle, and initView restores only the fields that are still empty. setData fills
 * the views only once they exist, so whichever step runs last paints the content. Collect state
 * comes from CollectUtils.articles and is refreshed when the fragment is shown again.
 */
package com.yc.copywriting.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yc.basis.base.BaseFragment;
import com.yc.basis.utils.DataUtils;
import com.yc.basis.utils.DrawableUtil;
import com.yc.basis.utils.GlideUtil;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.R;
import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.util.CollectUtils;
import com.yc.copywriting.util.ImageActions;

public class TwoArticleFragment extends BaseFragment {
    private ImageView icon;
    private TextView value, name, zz, sc;
    private ArticleEntity entity;
    private String day;

    public void setDay(String date) {
        day = date;
        // Reuses any existing arguments so day and content end up in one Bundle; a new Bundle is
        // attached only when none exists.
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        bundle.putString("day", date);
    }

    public void setEntity(ArticleEntity e) {
        entity = e;
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
            setArguments(bundle);
        }
        bundle.putSerializable("content", e);
        // The day fallback works only if setDay ran first. For example, setDay("d") followed by an
        // entity with an empty day sets that entity's day to "d" in place; without setDay it
        // becomes null.
        if (DataUtils.isEmpty(entity.day)) {
            entity.day = day;
        }
        // Before the view exists, setData returns at its null check and initData paints the
        // content later.
        setData();
    }

    @Override
    protected int setLayout() {
        return R.layout.fragment_two_article;
    }

    @Override
    protected void initView() {
        if (getArguments() != null) {
            // Field values win over the arguments, so an entity or day already set is not
            // replaced.
            if (entity == null) {
                entity = (ArticleEntity) getArguments().getSerializable("content");
            }
            if (day == null) {
                day = getArguments().getString("day");
            }
        }
        icon = findViewById(R.id.iv_two_article_icon);
        name = findViewById(R.id.tv_two_article_name);
        zz = findViewById(R.id.tv_two_article_zz);
        value = findViewById(R.id.tv_two_article_value);
        sc = findViewById(R.id.tv_two_article_sc);
    }

    @Override
    protected void initData() {
        findViewById(R.id.fl_two_article_sc).setOnClickListener(this);
        findViewById(R.id.tv_two_article_fx).setOnClickListener(this);
        setData();
    }

    private void setData() {
        // icon and value serve as the "view is built" check; onDestroyView clears them.
        if (entity == null || icon == null || value == null) {
            return;
        }
        GlideUtil.filletPhoto(entity.image, icon, 60);
        value.setText(entity.value);
        zz.setText(entity.author);
        name.setText(entity.title);
        setSc();
    }

    private void setSc() {
        // The label and icon depend on whether the collection's contains finds this entity, using
        // ArticleEntity equality.
        if (CollectUtils.articles.contains(entity)) {
            sc.setTextColor(getResources().getColor(R.color.color_FF981E));
            DrawableUtil.drawableLeft(sc, R.drawable.collect_s);
            sc.setText("已收藏");
        } else {
            sc.setTextColor(getResources().getColor(R.color.color_999999));
            DrawableUtil.drawableLeft(sc, R.drawable.collect);
            sc.setText("收藏");
        }
    }

    @Override
    public void onDestroyView() {
        // Nulling these makes setData and onHiddenChanged skip work after the view is gone; the
        // other view fields keep their old references.
        icon = null;
        value = null;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && icon != null && entity != null) {
            //可见时调用
            setSc();
        }
    }

    @Override
    public void baseClick(View v) {
        // Both actions need an entity, so a click before content arrives only shows a toast.
        if (entity == null) {
            Toaster.toast("内容尚未加载，请稍后重试");
            return;
        }
        if (v.getId() == R.id.fl_two_article_sc) {
            // Flips the saved state in the shared collection, then redraws the label to match.
            if (CollectUtils.articles.contains(entity)) {
                CollectUtils.deleteArticles(entity);
            } else {
                CollectUtils.saveArticles(entity);
            }
            setSc();
        } else if (v.getId() == R.id.tv_two_article_fx) {
            if (entity != null) {
                // Shares the image together with the title, author and text joined by newlines.
                ImageActions.run(this, entity.image, entity.title + "\n" + entity.author + "\n" + entity.value, true);
            }

        }
    }
}
