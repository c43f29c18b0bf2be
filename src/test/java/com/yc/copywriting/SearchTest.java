/*
 * Drives SearchActivity's content search, checking every step through the status text. The empty
 * keyword returns all results page by page, and a scene chip narrows them. A keyword then combines
 * with the chip until the filter is cleared, and the IME search action runs a search by itself.
 */
package com.yc.copywriting;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yc.copywriting.ui.SearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 12: keyword search with scene chips from the catalog, paging and the empty keyword. */
public class SearchTest extends AppTest {
    private static String status(SearchActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_search_status)).getText().toString();
    }

    @Test
    public void searchesByKeywordAndScenePagesToTheEnd() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The empty keyword searches everything.
        until(() -> status(activity).equals("已找到 10 条文案，可继续加载"));
        View more = activity.findViewById(R.id.tv_search_more);
        more.performClick();
        until(() -> status(activity).equals("已找到 20 条文案，可继续加载"));
        more.performClick();
        until(() -> status(activity).equals("已找到 21 条文案"));
        assertEquals(View.GONE, more.getVisibility());

        // The scene chips come from the catalog, so the test waits for the 节日祝福 chip to exist
        // before tapping it.
        until(() -> find(activity.getWindow().getDecorView(), "节日祝福") != null);
        click(activity, "节日祝福");
        until(() -> status(activity).equals("已找到 2 条文案"));
        RecyclerView list = activity.findViewById(R.id.rlv_search_results);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 3000);
        // The adapter must hold exactly the two matches that the status reports.
        assertEquals(2, list.getAdapter().getItemCount());

        EditText keyword = activity.findViewById(R.id.et_search_keyword);
        keyword.setText("早安");
        // The keyword 早安 finds nothing while the scene is still selected. tv_search_filter clears
        // the scene, after which the keyword alone finds two.
        until(() -> status(activity).equals("没有找到相关文案，试试其他词或清除筛选"));
        activity.findViewById(R.id.tv_search_filter).performClick();
        until(() -> status(activity).equals("已找到 2 条文案"));
        keyword.setText("新年");
        // The IME search action also runs the search; 新年 alone must find one result.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> status(activity).equals("已找到 1 条文案"));
    }
}
