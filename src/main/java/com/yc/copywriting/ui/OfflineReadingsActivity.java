/*
 * Lists the cached reading days for the current account scope and opens a cached poetry or article
 * entity in BeautifulTextActivity. Each resume rebuilds the list through reload. The scope read
 * during that rebuild is captured in every button's click handler, so open can check whether the
 * account changed before showing another scope's cache.
 */
package com.yc.copywriting.ui;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.feature.Ui;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.util.CollectUtils;

import java.util.List;

/** 管理最近的离线阅读文字缓存。 */
public final class OfflineReadingsActivity extends BasisBaseActivity {
    private LinearLayout content;

    @Override protected void initView() {
        LinearLayout root = Ui.root(this, "离线阅读");
        Ui.add(root, Ui.text(this, "保留最近30个阅读日期的文字；图片与音频需联网。不同账号的缓存分开保存。", 14));
        ScrollView sc = new ScrollView(this);
        sc.addView(content = Ui.column(this));
        // A height of 0 with weight 1 lets the scroll view take whatever vertical space the title
        // and note leave.
        root.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
    }
    @Override protected void initData() {}
    /**
     * The null check waits for the content column to exist. Rebuilding on every resume reflects
     * caches saved elsewhere and any account switch.
     */
    @Override protected void onResume() { super.onResume(); if (content != null) reload(); }
    @Override public void baseClick(View v) {}

    private void reload() {
        content.removeAllViews();
        // The scope is read once per rebuild and bound into each button, so open compares against
        // the scope the list was built for.
        String scope = CollectUtils.scope();
        LibraryStore store = LibraryStore.get(this);
        try {
            List<String> days = store.cacheDays(scope);
            if (days.isEmpty()) Ui.add(content, Ui.text(this, "暂无缓存，打开每日美文或文章后会自动保存", 16));
            for (String day : days) {
                LibraryStore.Cached c = store.cached(scope, day);
                // A day listed by cacheDays but with no readable entry is skipped rather than
                // shown empty.
                if (c == null) continue;
                Ui.add(content, Ui.text(this, day + " · 已缓存文字", 18));
                LinearLayout row = Ui.row(this);
                boolean hasPoetry = c.reading.poetryEntity() != null;
                boolean hasArticle = c.reading.articleEntity() != null;
                if (hasPoetry) {
                    TextView b = Ui.button(this, "阅读美文", false);
                    Ui.weighted(row, b);
                    // The type codes are 1 for poetry and 2 for article; open uses the same code
                    // to pick the entity and passes it on as the "type" extra.
                    b.setOnClickListener(v -> open(scope, c, 1));
                }
                if (hasArticle) {
                    TextView b = Ui.button(this, "阅读文章", false);
                    Ui.weighted(row, b);
                    b.setOnClickListener(v -> open(scope, c, 2));
                }
                Ui.add(content, row);
            }
        } catch (Exception e) {
            content.removeAllViews();
            TextView b = Ui.button(this, "缓存暂时无法读取，点击重试", false);
            Ui.add(content, b);
            b.setOnClickListener(v -> reload());
        }
    }

    private void open(String scoped, LibraryStore.Cached cached, int type) {
        // If the account scope changed after the list was built, the list is rebuilt instead of
        // opening data from the old scope.
        if (!scoped.equals(CollectUtils.scope())) {
            reload();
            Toaster.toast("账号已变化，请重新选择");
            return;
        }
        startActivity(new Intent(this, BeautifulTextActivity.class)
                .putExtra("entity", type == 1 ? cached.reading.poetryEntity() : cached.reading.articleEntity())
                .putExtra("type", type));
    }
}
