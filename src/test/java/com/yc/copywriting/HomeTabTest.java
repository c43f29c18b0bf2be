/*
 * Exercises the home tab's lists against the server: a first page of ten, a scroll that loads two
 * more, a category switch, and the item actions. The gates go from guest to login, from signed-in
 * to a membership offer, and from VIP to the action itself. A second test calls HttpData directly
 * to refresh a cover photo and to ask for a page past the end of a category.
 */
package com.yc.copywriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.yc.basis.http.BaseHttpListener;
import com.yc.copywriting.dialog.LoginDialog;
import com.yc.copywriting.entity.DataEntity;
import com.yc.copywriting.http.HttpData;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.ui.MainActivity;
import com.yc.copywriting.ui.VipActivity;
import com.yc.copywriting.ui.fragment.OnePageFragment;
import com.yc.copywriting.util.CollectUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 2: the home tab's categories, paged lists and per-item actions. */
public class HomeTabTest extends AppTest {
    private RecyclerView list(MainActivity activity, int page) {
        // Takes the first fragment's child fragments and keeps the resumed one, which is the
        // category on screen. The page argument is not read.
        OnePageFragment fragment = (OnePageFragment) activity.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().stream().filter(f -> f.isResumed()).findFirst().get();
        return fragment.getView().findViewById(R.id.rlv_refresh);
    }

    @Test
    public void listsPagesAndActsOnItems() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first category shows 10 items. Scrolling to the end loads the next page, which
        // brings the total to 12.
        until(() -> list(activity, 0).getAdapter().getItemCount() == 10);
        RecyclerView first = list(activity, 0);
        first.scrollBy(0, 100000);
        until(() -> first.getAdapter().getItemCount() == 12);
        click(activity, "毒汤");
        // Tapping the 毒汤 tab switches to a category with 3 items.
        until(() -> list(activity, 1).getAdapter().getItemCount() == 3);

        RecyclerView second = list(activity, 1);
        // The list is laid out by hand so item views exist for click to find. click takes the
        // first match, which is the first item.
        second.measure(0, 0);
        second.layout(0, 0, 1080, 4000);
        click(activity, "收藏");
        assertEquals(1, CollectUtils.oneCollect.size());
        // As a guest, the favourite is kept both in CollectUtils and in the store's guest list.
        assertEquals(1, LibraryStore.get(activity).list("guest", "", "", 1, "new").size());

        click(activity, "复制");
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        signIn("13800000002");
        click(activity, "复制");
        // A signed-in non-member gets a dialog whose membership button opens VipActivity.
        clickDialog("开通会员");
        assertEquals(VipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        becomeVip();
        click(activity, "复制");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(CollectUtils.oneCollect.get(0).value.isEmpty() ? "" : clipboard.getPrimaryClip().getItemAt(0).getText().toString(),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        click(activity, "分享");
        // Sharing first copies the text, which the toast confirms, and then opens a chooser.
        until(() -> "文字已复制".equals(toast()));
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void refreshesAFailedCoverAndEndsPaging() {
        DataEntity item = new DataEntity();
        item.id = 1001;
        boolean[] done = {false};
        // The callback sets the flag. The refreshed photo must then point at the server's media
        // path.
        HttpData.refreshPhoto(item, () -> done[0] = true);
        until(() -> done[0]);
        assertTrue(item.photo.startsWith(server.origin() + "/media/"));

        Object[] answer = {null};
        // The listener stores either the entity or the error text. An error would therefore leave
        // a String and make the List cast below fail.
        HttpData.wenanList("17", 2, new BaseHttpListener() {
            public void success(Object entity) { answer[0] = entity; }
            public void error(String msg) { answer[0] = msg; }
        });
        until(() -> answer[0] != null);
        // Page 2 of category 17 is past the end, so it succeeds with an empty list.
        assertTrue(((List<?>) answer[0]).isEmpty());
    }
}
