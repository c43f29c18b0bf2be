/*
 * Runs a paged search over a keyword, an optional scene and an optional category, and shows the
 * results in SearchResultsFragment. Typing clears the results and schedules a search 300 ms after
 * the last change. The IME search action, filter taps and scene taps call load(true) directly. A
 * generation counter shared by cancelSearch, load and the callbacks drops responses from
 * superseded requests. The keyword, scene and category survive recreation through the saved
 * bundle.
 */
package com.yc.copywriting.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yc.basis.base.BasisBaseActivity;
import com.yc.copywriting.R;
import com.yc.copywriting.entity.DataEntity;
import com.yc.copywriting.feature.FeatureApi;
import com.yc.copywriting.feature.Ui;
import com.yc.copywriting.ui.fragment.SearchResultsFragment;
import com.yunchuan.mylibrary.bean.v2.PageResult;
import com.yunchuan.mylibrary.bean.v2.VideoItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** 按关键词、场景和分类分页搜索文案。 */
public final class SearchActivity extends BasisBaseActivity {
    private final List<DataEntity> items = new ArrayList<>();
    private EditText keyword; private TextView status, more, filter; private LinearLayout scenes;
    private SearchResultsFragment results;
    /**
     * A category of 0 and an empty scene mean no filter. page is the last page loaded
     * successfully, so it stays 0 until the first page arrives.
     */
    private long category; private String scene = ""; private int page, generation;
    private boolean loading, hasMore;
    /**
     * The saved bundle is kept from create because initView needs it after the views are built.
     */
    private Call<PageResult<VideoItem>> call; private Call<FeatureApi.Catalog> catalogCall; private Bundle restored;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Every path that starts a load removes this callback first, so a pending debounced search
     * never runs after an explicit one.
     */
    private final Runnable debounce = () -> load(true);

    @Override protected void create(Bundle savedInstanceState) { restored = savedInstanceState; }
    @Override protected void initView() {
        category = getIntent().getLongExtra("category", 0L);
        Intent in = getIntent(); scene = in.getStringExtra("scene") == null ? "" : in.getStringExtra("scene");
        // Saved state overrides the launch extras, so filters chosen on screen survive recreation.
        if (restored != null) { category = restored.getLong("category"); scene = restored.getString("scene",""); }
        LinearLayout root = Ui.root(this, "搜索文案");
        LinearLayout row = Ui.row(this);
        keyword = Ui.input(this, "搜索喜欢的句子或关键词"); keyword.setId(R.id.et_search_keyword); keyword.setSingleLine(true);
        keyword.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        keyword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
        row.addView(keyword, new LinearLayout.LayoutParams(0,-2,1));
        TextView clear = Ui.button(this, "清空", false); clear.setId(R.id.tv_search_clear); row.addView(clear);
        Ui.add(root, row);
        filter = Ui.button(this, "全部分类", false); filter.setId(R.id.tv_search_filter); Ui.add(root, filter); updateFilter();
        // Tapping the filter clears both the category and the scene, then searches again without
        // them.
        filter.setOnClickListener(v -> { category = 0; scene = ""; updateFilter(); load(true); });
        HorizontalScrollView sc = new HorizontalScrollView(this); sc.setHorizontalScrollBarEnabled(false); sc.addView(scenes = Ui.row(this)); Ui.add(root, sc);
        status = Ui.text(this, "输入关键词，或选择一个使用场景", 14); status.setId(R.id.tv_search_status); Ui.add(root, status);
        FrameLayout resultsSlot = new FrameLayout(this); resultsSlot.setId(R.id.fl_search_results);
        root.addView(resultsSlot, new LinearLayout.LayoutParams(-1, 0, 1));
        // After recreation the FragmentManager may already hold the fragment, so it is reused.
        // commitNow makes results usable right away by the listeners below.
        results = (SearchResultsFragment) getSupportFragmentManager().findFragmentById(R.id.fl_search_results);
        if (results == null) {
            results = new SearchResultsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fl_search_results, results).commitNow();
        }
        more = Ui.button(this, "加载更多", false); more.setId(R.id.tv_search_more); Ui.add(root, more);
        clear.setOnClickListener(v -> keyword.setText(""));
        // page 0 means no page has loaded yet, for example after the first page failed, so the
        // button restarts the search; otherwise it asks for the next page.
        more.setOnClickListener(v -> load(page == 0));
        // The keyword is restored before the watcher is attached, so restoring it does not trigger
        // a debounced search.
        if (restored != null) keyword.setText(restored.getString("keyword", ""));
        keyword.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s,int a,int b,int c){}
            public void afterTextChanged(Editable s){}
            public void onTextChanged(CharSequence s,int a,int b,int c){
                // Each edit cancels the running request, clears the list and hides the more button
                // at once. The actual search runs 300 ms after the last edit.
                handler.removeCallbacks(debounce); cancelSearch(); page = 0; hasMore = false; items.clear(); results.setResults(items); more.setVisibility(View.GONE);
                status.setText("正在搜索…");
                handler.postDelayed(debounce, 300);
            }
        });
        keyword.setOnEditorActionListener((v,a,e) -> {
            // Pressing search on the keyboard drops the pending debounce and searches immediately.
            if (a == EditorInfo.IME_ACTION_SEARCH) { handler.removeCallbacks(debounce); hideInput(); load(true); return true; }
            return false;
        });
    }
    private void updateFilter() {
        // A category takes priority over a scene, and the label falls back to showing all
        // categories when neither is set.
        filter.setText(category > 0 ? "当前分类 · " + getIntent().getStringExtra("category_name") + " ×" : scene.isEmpty() ? "全部分类" : "场景筛选 · 点击清除");
    }
    @Override protected void initData() {
        catalogCall = FeatureApi.get().catalog();
        catalogCall.enqueue(new Callback<FeatureApi.Catalog>() {
            @Override public void onResponse(Call<FeatureApi.Catalog> c, Response<FeatureApi.Catalog> r) {
                // The catalog is fetched once; a cancelled call or a destroyed activity adds no
                // scene buttons.
                if (c.isCanceled() || isDestroyed()) return; FeatureApi.Catalog data = r.body();
                if (data == null || data.scenes == null) return;
                for (FeatureApi.Scene s : data.scenes) {
                    TextView b = Ui.button(SearchActivity.this, s.name, false); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2,-2); p.setMargins(Ui.dp(SearchActivity.this,4),0,Ui.dp(SearchActivity.this,4),0); scenes.addView(b,p);
                    // A scene and a category are mutually exclusive: picking a scene clears the
                    // category.
                    b.setOnClickListener(v -> { scene = s.id; category = 0; updateFilter(); load(true); });
                }
            }
            @Override public void onFailure(Call<FeatureApi.Catalog> c, Throwable t) {}
        });
        // The first search starts alongside the catalog request rather than waiting for it.
        load(true);
    }

    /**
     * Bumping generation makes any callback still in flight fail its generation check, even if
     * cancel does not stop it.
     */
    private void cancelSearch() { generation++; loading = false; if (call != null) call.cancel(); }
    private void load(boolean reset) {
        // A paging request is ignored while one is running or when no more pages exist.
        handler.removeCallbacks(debounce); if (!reset && (loading || !hasMore)) return;
        if (reset) { cancelSearch(); page = 0; hasMore = true; items.clear(); results.setResults(items); }
        // target is the next page to fetch: after page 2 has loaded, target is 3. page only
        // advances on success, so a failed fetch is retried with the same target.
        final int mine = ++generation; final int target = page + 1; loading = true; more.setEnabled(false); status.setText(page==0?"正在搜索…":"正在加载更多…");
        call = FeatureApi.get().search(keyword.getText().toString().trim(), scene, category, target);
        call.enqueue(new Callback<PageResult<VideoItem>>() {
            @Override public void onResponse(Call<PageResult<VideoItem>> c, Response<PageResult<VideoItem>> response) {
                // Responses from cancelled or superseded requests, or ones arriving after destroy,
                // are ignored and leave the loading state untouched.
                if (c.isCanceled() || mine != generation || isDestroyed()) return; loading = false; more.setEnabled(true);
                PageResult<VideoItem> r = response.body(); if (!response.isSuccessful() || r == null || r.getData() == null) { failed(); return; }
                for (VideoItem v : r.getData()) {
                    // Each VideoItem is mapped onto a DataEntity: the title becomes the text, the
                    // url the photo and the thumb url the preview.
                    DataEntity d = new DataEntity(); d.id = (int) v.getId(); d.value = v.getTitle(); d.photo = v.getUrl(); d.preview = v.getThumb_url();
                    items.add(d);
                }
                // hasMore comes from the server response and decides whether the more button stays
                // visible.
                page = target; hasMore = r.hasMore(); results.setResults(items);
                status.setText(items.isEmpty() ? "没有找到相关文案，试试其他词或清除筛选" : "已找到 " + items.size() + " 条文案" + (hasMore ? "，可继续加载" : ""));
                more.setVisibility(hasMore ? View.VISIBLE : View.GONE); more.setText("加载更多");
            }
            @Override public void onFailure(Call<PageResult<VideoItem>> c, Throwable t) { if(!c.isCanceled() && mine == generation && !isDestroyed()) { loading=false; more.setEnabled(true); failed(); } }
        });
    }
    /**
     * Setting hasMore true lets the retry button get past the guard in load(false), so the same
     * page, or a fresh search when page is 0, can be requested again.
     */
    private void failed() { status.setText("搜索失败，请检查网络后重试"); more.setText("重试"); more.setVisibility(View.VISIBLE); hasMore = true; }
    /**
     * Only the keyword and the two filters are saved; items and page are not. On destroy, bumping
     * generation through cancelSearch, removing the pending debounce and cancelling the catalog
     * call stop callbacks from touching views afterwards.
     */
    @Override protected void onSaveInstanceState(Bundle o){super.onSaveInstanceState(o);o.putString("keyword",keyword.getText().toString());o.putString("scene",scene);o.putLong("category",category);}    @Override protected void onDestroy() { cancelSearch(); handler.removeCallbacksAndMessages(null); if(catalogCall!=null)catalogCall.cancel(); super.onDestroy(); }    @Override public void baseClick(View v){}
}
