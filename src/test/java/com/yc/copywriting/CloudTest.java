/*
 * Takes one account through cloud sync: a favourite saved while signed out, one saved after
 * sign-in, and a conflicting copy written straight into the server's records. The test then uses
 * the sync screen's enable, conflict and guest-merge actions. Its assertions read the server's
 * per-user record maps, keyed by ids such as w:3001, and compare them with CollectUtils' local
 * list.
 */
package com.yc.copywriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.yc.basis.entrance.MyApplication;
import com.yc.basis.utils.SPUtils;
import com.yc.copywriting.entity.DataEntity;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.ui.CloudLibraryActivity;
import com.yc.copywriting.util.CollectUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.LinkedHashMap;
import java.util.Map;

/** Job 10: cloud sync of the account's favourites, guest merge and conflicts. */
public class CloudTest extends AppTest {
    private static DataEntity word(int id, String value) {
        DataEntity word = new DataEntity();
        word.id = id;
        word.value = value;
        return word;
    }

    private static String status(CloudLibraryActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_cloud_status)).getText().toString();
    }

    private static String serverValue(String key) {
        // A user with no records yet gets an empty map, so a missing key reads as null instead of
        // throwing.
        Map<String, JsonObject> records = server.collections.getOrDefault(SPUtils.getUser().id, new LinkedHashMap<>());
        JsonObject record = records.get(key);
        return record == null ? null : record.getAsJsonObject("payload").get("value").getAsString();
    }

    @Test
    public void syncsMergesGuestAndSettlesConflicts() throws Exception {
        // Saved while signed out. Its id 3001 collides with the record planted below, and that
        // collision makes the single conflict.
        CollectUtils.save(word(3001, "本机的山"));
        signIn("13800000010");
        CollectUtils.save(word(3002, "账号的海"));
        // Another device already sent w:3001 with other text.
        JsonObject cloud = new JsonObject();
        cloud.addProperty("key", "w:3001");
        cloud.addProperty("kind", "word");
        JsonObject payload = new JsonObject();
        payload.addProperty("id", "3001");
        payload.addProperty("value", "云端的山");
        cloud.add("payload", payload);
        cloud.add("tags", new com.google.gson.JsonArray());
        cloud.addProperty("deleted", false);
        cloud.addProperty("version", 1);
        cloud.addProperty("created_at", 1L);
        // Both the record and the user's revision are written directly into the server state, as
        // though another device had already synced.
        server.collections.computeIfAbsent(SPUtils.getUser().id, k -> new LinkedHashMap<>()).put("w:3001", cloud);
        server.revisions.put(SPUtils.getUser().id, 1L);

        CloudLibraryActivity activity = Robolectric.buildActivity(CloudLibraryActivity.class).setup().get();
        activity.findViewById(R.id.tv_cloud_sync).performClick();
        // Syncing is refused with a toast while cloud sync is off.
        assertEquals("请先开启云同步", toast());
        activity.findViewById(R.id.tv_cloud_toggle).performClick();
        clickDialog("开启并合并");
        // After enabling and merging, the cloud text holds on both sides: the server keeps 云端的山
        // and the local favourite is overwritten with it. The conflict count stays at 1 until the
        // user chooses.
        until(() -> status(activity).startsWith("同步完成，有1条冲突"));
        assertEquals("账号的海", serverValue("w:3002"));
        assertEquals("云端的山", serverValue("w:3001"));
        assertEquals("云端的山", CollectUtils.oneCollect.stream().filter(w -> w.id == 3001).findFirst().get().value);

        click(activity, "处理同步冲突（1）");
        // Picks the first option in the conflict list and confirms. The wait below shows that this
        // choice sends the local text 本机的山 back to the server and leaves no conflicts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "本机的山".equals(serverValue("w:3001")) && status(activity).startsWith("同步完成 · "));
        assertEquals("处理同步冲突（0）", ((TextView) find(activity.getWindow().getDecorView(), "处理同步冲突（0）")).getText().toString());

        // Writes a guest favourite straight into the store while signed in, so only the explicit
        // merge brings 3003 into the account.
        LibraryStore.get(MyApplication.context).put("guest", LibraryStore.word(word(3003, "游客后来的云")));
        click(activity, "合并本机游客收藏");
        clickDialog("合并");
        // The local list gains 3003 immediately, while the upload of that record is waited for
        // separately.
        assertTrue(CollectUtils.oneCollect.stream().anyMatch(w -> w.id == 3003));
        until(() -> "游客后来的云".equals(serverValue("w:3003")));

        // Turning sync off needs no dialog, and the status text says both the local and cloud
        // copies are kept.
        activity.findViewById(R.id.tv_cloud_toggle).performClick();
        idle();
        assertEquals("云同步已关闭，本机收藏与已有云端副本均保留", status(activity));
        assertEquals("开启云同步", ((TextView) activity.findViewById(R.id.tv_cloud_toggle)).getText().toString());
    }
}
