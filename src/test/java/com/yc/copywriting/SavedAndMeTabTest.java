/*
 * Two tests over MainActivity's saved and Me tabs. The first stores a favourite saying and a
 * favourite beautiful text. It opens the text from the saved tab and checks that the Intent's
 * serialized entity renders in BeautifulTextActivity, then unsaves the saying. The second follows
 * the Me tab through signed out, phone sign-in, VIP purchase, the ad switch and sign-out. It
 * checks each label that changes and that the collection scope returns to guest.
 */
package com.yc.copywriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;


import com.yc.basis.utils.SPUtils;
import com.yc.copywriting.dialog.LoginDialog;
import com.yc.copywriting.entity.ArticleEntity;
import com.yc.copywriting.entity.DataEntity;
import com.yc.copywriting.ui.BeautifulTextActivity;
import com.yc.copywriting.ui.LoginActivity;
import com.yc.copywriting.ui.MainActivity;
import com.yc.copywriting.ui.VipActivity;
import com.yc.copywriting.util.CollectUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 4 (saved tab) and job 5 (Me tab). */
public class SavedAndMeTabTest extends AppTest {
    @Test
    public void savedTabListsOpensAndDeletesFavourites() {
        DataEntity word = new DataEntity();
        word.id = 1005;
        word.value = "世界很吵，你的声音刚好";
        CollectUtils.save(word);
        ArticleEntity poem = new ArticleEntity();
        poem.day = "20261201";
        poem.value = "雨落在窗上";
        poem.title = "听雨";
        CollectUtils.saveBeautifulText(poem);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the third main tab, then its beautiful-text list. The test taps the parent of the
        // title view, which is the row itself.
        activity.findViewById(R.id.tv_main_three).performClick();
        activity.findViewById(R.id.tv_three_mw).performClick();
        idle();
        ((android.view.View) find(activity.findViewById(R.id.fl_three_layout), "听雨").getParent()).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeautifulTextActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("20261201", ((ArticleEntity) open.getSerializableExtra("entity")).day);
        // Rebuilding the activity from the captured Intent shows that the entity extra alone
        // carries enough to display both text and title.
        BeautifulTextActivity shown = Robolectric.buildActivity(BeautifulTextActivity.class, open).setup().get();
        assertEquals("雨落在窗上", ((TextView) shown.findViewById(R.id.tv_two_text_value)).getText().toString());
        assertEquals("听雨", ((TextView) shown.findViewById(R.id.tv_two_text_gqName)).getText().toString());

        activity.findViewById(R.id.tv_three_wa).performClick();
        idle();
        // Tapping 已收藏 on the saved saying unsaves it, which must leave oneCollect empty.
        click(activity, "已收藏");
        assertTrue(CollectUtils.oneCollect.isEmpty());
    }

    @Test
    public void meTabShowsUserLoginLogoutVipAndAdSwitch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, "我的");
        TextView login = activity.findViewById(R.id.tv_me_login);
        TextView name = activity.findViewById(R.id.tv_me_name);
        assertEquals("未登录", name.getText().toString());
        assertEquals("登录", login.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.linkTv)).getText().toString().contains("https://copy.example/agreement/privacy.html"));
        // Login opens LoginDialog, whose 手机登录 button must start LoginActivity.
        login.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        clickDialog("手机登录");
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The name comes from the number's last four digits: 13800000004 gives 用户0004, and the
        // login label switches to 退出登录.
        signIn("13800000004");
        assertEquals("用户0004", name.getText().toString());
        assertEquals("退出登录", login.getText().toString());
        // Before VIP, the ad switch opens VipActivity instead of toggling. After becomeVip the
        // same tap turns the ad setting on and marks the view selected.
        activity.findViewById(R.id.tv_me_ad).performClick();
        assertEquals(VipActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        becomeVip();
        assertTrue(((TextView) activity.findViewById(R.id.tv_me_vip)).getText().toString().startsWith("会员中心\n有效期至 "));
        activity.findViewById(R.id.tv_me_ad).performClick();
        assertTrue(SPUtils.getAd());
        assertTrue(activity.findViewById(R.id.tv_me_ad).isSelected());

        // Signing out resets the name and returns CollectUtils to the guest scope.
        login.performClick();
        clickDialog("退出登录");
        assertEquals("未登录", name.getText().toString());
        assertEquals("guest", CollectUtils.scope());
    }
}
