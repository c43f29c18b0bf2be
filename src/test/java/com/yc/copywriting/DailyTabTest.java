/*
 * Walks the daily tab from today's poem, through playing, collecting and sharing it, to the
 * article and the calendar. On the calendar, a past day asks a guest to log in and loads for a
 * VIP. The day loaded this way must then appear on the offline readings screen and open from there
 * as an article. The test covers MainActivity, LibraryStore's per-scope day cache and
 * OfflineReadingsActivity in a single flow.
 */
package com.yc.copywriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.yc.copywriting.dialog.LoginDialog;
import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.storage.LibraryStore;
import com.yc.copywriting.ui.BeautifulTextActivity;
import com.yc.copywriting.ui.MainActivity;
import com.yc.copywriting.ui.OfflineReadingsActivity;
import com.yc.copywriting.util.CollectUtils;
import com.yc.copywriting.util.DailyDates;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 3 (daily tab) and job 11 (offline readings of the days it loaded). */
public class DailyTabTest extends AppTest {
    @Test
    public void loadsTodayCollectsSharesPlaysAndGatesPastDays() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "阅读");
        TextView poem = activity.findViewById(R.id.tv_two_text_value);
        until(() -> poem.getText().length() > 0);
        TextView song = activity.findViewById(R.id.tv_two_text_gqName);
        // Registers a one-second media entry so that ShadowMediaPlayer can prepare the song. The
        // data source is the server's song when CollectUtils.scope() is non-empty, and an empty
        // string otherwise.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CollectUtils.scope().isEmpty() ? "" : server.origin() + "/media/song.wav"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.findViewById(R.id.iv_two_text_bf).performClick();
        // The play button becomes selected once playback has started.
        until(() -> activity.findViewById(R.id.iv_two_text_bf).isSelected());

        activity.findViewById(R.id.fl_two_text_sc).performClick();
        // Collecting stores one entry, titled with the song name shown on screen.
        assertEquals(1, CollectUtils.beautifulText.size());
        assertEquals(song.getText().toString(), CollectUtils.beautifulText.get(0).title);
        activity.findViewById(R.id.tv_two_text_fx).performClick();
        // Sharing the poem opens a chooser through the application.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());

        click(activity, "文章");
        TextView title = activity.findViewById(R.id.tv_two_article_name);
        assertTrue(title.isShown());
        activity.findViewById(R.id.tv_two_article_fx).performClick();
        // Sharing an article as a guest opens the login dialog instead.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);

        activity.findViewById(R.id.ll_two_day).performClick();
        RecyclerView days = activity.findViewById(R.id.rlv_two_rl);
        // The calendar list is measured and laid out by hand so its child views exist. The scan
        // starts at child 7 and moves forward until a cell reads 1.
        days.measure(0, 0);
        days.layout(0, 0, 1080, 2000);
        int firstOfMonth = 7;
        while (!"1".equals(((TextView) days.getChildAt(firstOfMonth).findViewById(R.id.tv_two_day_item)).getText().toString())) firstOfMonth++;
        View dayOne = days.getChildAt(firstOfMonth);
        // Clears the recorded dialogs so the next check sees only the dialog this tap opens.
        ShadowDialog.reset();
        dayOne.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        signIn("13800000003");
        becomeVip();
        // The same cell is tapped again after VIP is granted. The header day becomes 1, and the
        // day is cached under the current scope.
        dayOne.performClick();
        until(() -> ((TextView) activity.findViewById(R.id.tv_two_day)).getText().toString().equals("1"));
        // Four-digit year and two-digit month, so month 3 gives a key ending in -03-01.
        String first = String.format("%04d-%02d-01", DailyDates.year(), DailyDates.month());
        until(() -> LibraryStore.get(activity).cacheDays(CollectUtils.scope()).contains(first));

        OfflineReadingsActivity offline = Robolectric.buildActivity(OfflineReadingsActivity.class).setup().get();
        until(() -> find(offline.getWindow().getDecorView(), first + " · 已缓存文字") != null);
        click(offline, "阅读文章");
        Intent open = shadowOf(offline).getNextStartedActivity();
        assertEquals(BeautifulTextActivity.class.getName(), open.getComponent().getClassName());
        // Type 2 and an entity whose day is the key with its dashes removed mark this as the
        // cached article.
        assertEquals(2, open.getIntExtra("type", 0));
        assertEquals(first.replace("-", ""), ((ArticleEntity) open.getSerializableExtra("entity")).day);
        BeautifulTextActivity article = Robolectric.buildActivity(BeautifulTextActivity.class, open).setup().get();
        // The activity built from that intent shows the article title the intent carries.
        assertEquals(((ArticleEntity) open.getSerializableExtra("entity")).title, ((TextView) article.findViewById(R.id.tv_two_article_name)).getText().toString());
        assertTrue(texts(article.getWindow().getDecorView()).contains("文章"));
    }
}
