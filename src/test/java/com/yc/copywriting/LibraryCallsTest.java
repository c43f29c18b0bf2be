/*
 * Calls library entry points directly, without going through screens: the source credit dialog,
 * the file downloader, the HttpEngineV2 requests and two small rules. Each network call is wrapped
 * by answer, which turns BaseObserver's callbacks into a single value the main-looper wait can
 * poll. The HttpEngineV2 test relies on the order of its calls, because the login stored at its
 * start is what the later profile, report and cancel calls run as.
 */
package com.yc.copywriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.yc.basis.http.BaseDownloadCallBack;
import com.yc.basis.http.FileDownloader;
import com.yc.basis.http.response.HttpEngineV2;
import com.yc.basis.utils.SPUtils;
import com.yc.copywriting.feature.SourceCredit;
import com.yc.copywriting.ui.MainActivity;
import com.yc.copywriting.util.BuildConfigUtils;
import com.yc.copywriting.util.SignUtil;
import com.yc.copywriting.util.SourceDetails;
import com.yunchuan.mylibrary.bean.v2.AdItem;
import com.yunchuan.mylibrary.bean.v2.AuthResponse;
import com.yunchuan.mylibrary.bean.v2.ClassItem;
import com.yunchuan.mylibrary.bean.v2.PageResult;
import com.yunchuan.mylibrary.bean.v2.ProfileResponse;
import com.yunchuan.mylibrary.bean.v2.VideoItem;
import com.yunchuan.mylibrary.net.observer.BaseObserver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Job 14: the libraries' public calls that no screen makes. */
public class LibraryCallsTest extends AppTest {
    /** What a call answered: its value, or "fail: " and the message. */
    private static <T> Object answer(Consumer<BaseObserver<T>> call) {
        // A one-element array lets the anonymous observer write the answer that the wait below
        // checks.
        Object[] out = new Object[1];
        call.accept(new BaseObserver<T>() {
            @Override
            public void onSuccess(T value) {
                // A call with no body succeeds through onComplete with null. Recording done for it
                // keeps the wait from running until the timeout.
                out[0] = value == null ? "done" : value;
            }

            @Override
            public void onFail(String msg) {
                // Failures are kept as prefixed text so they can be told apart from values.
                // Timeouts and parse errors also arrive here through BaseObserver's default
                // onException.
                out[0] = "fail: " + msg;
            }
        });
        until(() -> out[0] != null);
        return out[0];
    }

    @Test
    public void sourceDetailsShowsTheCreditWithItsLinks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The credit text has a dash line with author, work and note, then a date line, a source
        // link and a licence line.
        SourceCredit credit = SourceCredit.parse("春眠不觉晓\n——孟浩然《春晓》（原文节选）\n原文日期：2020-03-01\nhttps://poems.example/chunxiao\nCC BY 4.0：https://creativecommons.org/licenses/by/4.0/");
        SourceDetails.show(activity, credit);
        TextView text = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_source_details);
        // The dialog lists author, work and date first.
        assertTrue(text.getText().toString().startsWith("作者：孟浩然\n作品：《春晓》\n原文日期：2020-03-01"));
        Spanned spans = (Spanned) text.getText();
        ClickableSpan[] links = spans.getSpans(0, spans.length(), ClickableSpan.class);
        // The first clickable span is the source link, and clicking it starts an activity whose
        // data is that URL.
        links[0].onClick(text);
        assertEquals("https://poems.example/chunxiao", shadowOf(activity).getNextStartedActivity().getDataString());

        // A credit without a work title is shown as a plain message with text and style fields.
        SourceDetails.show(activity, SourceCredit.parse("今天也要好好吃饭\n——AI辅助创作（日常心情）"));
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("文案：AI辅助创作\n风格：日常心情"));
    }

    @Test
    public void downloadsAFileAndReportsAMissingOne() throws Exception {
        String[] result = new String[1];
        BaseDownloadCallBack<FileOutputStream> callBack = new BaseDownloadCallBack<FileOutputStream>() {
            @Override
            public void failed() {
                result[0] = "failed";
            }

            @Override
            public void success(String path) {
                // The callback records either the saved path or failed. The saved file's length
                // must match the served file's byte count.
                result[0] = path;
            }
        };
        FileDownloader.downFile(server.origin() + "/media/song.wav", "music", "song.wav", callBack);
        until(() -> result[0] != null);
        byte[] expected = Files.readAllBytes(new File(System.getProperty("stubs.dir", "stubs"), "server/media/song.wav").toPath());
        assertEquals(expected.length, new File(result[0]).length());

        // Cleared before reuse so the wait sees the new answer. A file the server lacks reports
        // failed.
        result[0] = null;
        FileDownloader.downFile(server.origin() + "/media/none.wav", "music", "none.wav", callBack);
        until(() -> result[0] != null);
        assertEquals("failed", result[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void httpEngineCallsReachTheServer() {
        // A wrong password reaches onFail with the message taken from the server's error body.
        assertEquals("fail: 账号或密码错误", LibraryCallsTest.<AuthResponse>answer(o -> HttpEngineV2.passwordLogin("demo", "wrong", "test", o)));
        // The successful login is stored so that the calls below run as this user.
        SPUtils.login((AuthResponse) LibraryCallsTest.<AuthResponse>answer(o -> HttpEngineV2.passwordLogin("demo", "demo123", "test", o)));
        assertEquals("演示账号", ((ProfileResponse) answer(HttpEngineV2::getProfile)).getNickname());

        assertFalse(((PageResult<ClassItem>) LibraryCallsTest.<PageResult<ClassItem>>answer(o -> HttpEngineV2.getClasses(0, 1, o))).getData().isEmpty());
        List<VideoItem> found = ((PageResult<VideoItem>) LibraryCallsTest.<PageResult<VideoItem>>answer(o -> HttpEngineV2.findVideos("新年", o))).getData();
        assertEquals(1, found.size());
        assertTrue(found.get(0).getTitle().contains("新年"));
        AdItem ad = ((List<AdItem>) LibraryCallsTest.<List<AdItem>>answer(o -> HttpEngineV2.getAds("home_banner", o))).get(0);
        // Ad image URLs must start with the server's origin.
        assertTrue(ad.image.startsWith(server.origin()));
        // reportAd has no body, so answer returns done. The server's last recorded report must be
        // the click.
        assertEquals("done", LibraryCallsTest.<Void>answer(o -> HttpEngineV2.reportAd(ad.id, "click", ad.position, "test", o)));
        assertEquals("click", server.reports.get(server.reports.size() - 1).getAsJsonObject().get("event").getAsString());

        // Cancelling the account answers with a map, and afterwards the profile call fails.
        assertTrue(answer(HttpEngineV2::cancelAccount) instanceof Map);
        assertTrue(answer(HttpEngineV2::getProfile).toString().startsWith("fail: "));
    }

    @Test
    public void dailyTabCalendarAndChannelRules() {
        // Days in a month: 29 for a leap February, 28 for a common February and 31 for December.
        assertEquals(29, SignUtil.getDay(2024, 2));
        assertEquals(28, SignUtil.getDay(2023, 2));
        assertEquals(31, SignUtil.getDay(2023, 12));
        // The test build does not report itself as this channel.
        assertFalse(BuildConfigUtils.isHuaWei());
    }
}
