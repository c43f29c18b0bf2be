/*
 * Drives the library screen end to end on records saved in the current scope. Two sayings and one
 * article are stored first. The same activity is then searched, tagged, filtered by tag, exported
 * to a temp file, cut down by one deletion, given a truncated backup and then the earlier backup,
 * and finally used to open a row. Each step checks the status line, a toast or the lists in
 * CollectUtils. Later steps depend on earlier ones: the export made before the deletion is what
 * the merge import brings back as one new record.
 */
package com.yc.copywriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.entity.DataEntity;
import com.yc.copywriting.ui.EditorActivity;
import com.yc.copywriting.ui.LibraryActivity;
import com.yc.copywriting.util.CollectUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 9: organising the saved records of the current scope. */
public class LibraryTest extends AppTest {
    private static String status(LibraryActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_library_status)).getText().toString();
    }

    /**
     * Measures and lays out the list at 1080×3000 before returning it, so the RecyclerView has row
     * views that getChildAt can reach. Each row is a ViewGroup whose child 0 is the selection
     * CheckBox and whose child 1 is a TextView.
     */
    private static RecyclerView rows(LibraryActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rlv_library);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 3000);
        return list;
    }

    @Test
    public void searchesFiltersTagsDeletesBacksUpImportsAndOpens() throws Exception {
        // Ids 2001 and 2002 carry different texts, so the keyword 山川 later matches exactly one of
        // the three records.
        for (int i = 1; i <= 2; i++) {
            DataEntity word = new DataEntity();
            word.id = 2000 + i;
            word.value = i == 1 ? "山川湖海" : "晚风很轻";
            CollectUtils.save(word);
        }
        ArticleEntity article = new ArticleEntity();
        article.day = "20261202";
        article.title = "慢慢走";
        article.value = "城市醒得很早";
        CollectUtils.saveArticles(article);
        // The activity is built only after the three saves, so its first load must already count
        // all three records.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        idle();
        assertEquals("本机游客收藏 · 3 条", status(activity));

        EditText query = activity.findViewById(R.id.et_library_query);
        // The status is polled through until rather than asserted at once. Clearing the query must
        // bring all three records back.
        query.setText("山川");
        until(() -> status(activity).equals("本机游客收藏 · 1 条"));
        query.setText("");
        until(() -> status(activity).equals("本机游客收藏 · 3 条"));

        // Checks the first row so the tag action that follows applies to it.
        CheckBox first = (CheckBox) ((android.view.ViewGroup) rows(activity).getChildAt(0)).getChildAt(0);
        first.setChecked(true);
        activity.findViewById(R.id.tv_library_tag).performClick();
        AlertDialog tags = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(tags).getView()).setText("旅行，旅行");
        // The entered text repeats one tag, separated by a full-width comma.
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The tag filter opens from its label 全部标签; list item 1 must leave only the record tagged
        // above. The label then reads 旅行, and item 0 restores the full list before the export.
        click(activity, "全部标签");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("本机游客收藏 · 1 条", status(activity));
        click(activity, "旅行");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();

        File backup = File.createTempFile("backup", ".json");
        activity.findViewById(R.id.tv_library_export).performClick();
        // Export starts an activity for a result. Answering it with the temp file's Uri plays the
        // part of the user picking where to save.
        Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The wait stops on either the success toast or a status beginning 备份未完成, so a failed
        // export ends it early. The next assertion passes the status as its message to show why.
        until(() -> "已备份 3 条收藏".equals(toast()) || status(activity).startsWith("备份未完成"));
        assertEquals(status(activity), "已备份 3 条收藏", toast());
        assertTrue(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8).contains("山川湖海"));

        ((CheckBox) ((android.view.ViewGroup) rows(activity).getChildAt(0)).getChildAt(0)).setChecked(true);
        // Deleting the checked first row after confirming leaves two records, both on screen and
        // across CollectUtils' two lists.
        activity.findViewById(R.id.tv_library_delete).performClick();
        clickDialog("确认删除");
        assertEquals("本机游客收藏 · 2 条", status(activity));
        assertEquals(2, CollectUtils.oneCollect.size() + CollectUtils.articles.size());

        File broken = File.createTempFile("broken", ".json");
        // The file holds only the opening of a JSON object, so the import must be refused as a
        // whole, as the toast states.
        Files.write(broken.toPath(), "{\"records\":".getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.tv_library_import).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        until(() -> "备份格式不正确或过大，未导入任何内容".equals(toast()));
        activity.findViewById(R.id.tv_library_import).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        // The merge dialog appears only after the backup is read. An AssertionError from
        // clickDialog is taken as "not shown yet", so the condition returns false instead of
        // failing the test.
        until(() -> {
            try {
                clickDialog("合并导入");
                return true;
            } catch (AssertionError notYet) {
                return false;
            }
        });
        // The backup held three records and two are still present, so merging adds back only the
        // deleted one: 1 new, 3 in all.
        assertEquals("已新增 1 条收藏", toast());
        assertEquals("本机游客收藏 · 3 条", status(activity));

        // Scans the three rows for the first whose text begins with 文案; tapping it must start
        // EditorActivity.
        for (int i = 0; i < 3; i++) {
            TextView row = (TextView) ((android.view.ViewGroup) rows(activity).getChildAt(i)).getChildAt(1);
            if (row.getText().toString().startsWith("文案")) {
                row.performClick();
                break;
            }
        }
        assertEquals(EditorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
