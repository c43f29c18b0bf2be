package com.yc.copywriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.yc.basis.utils.SPUtils;
import com.yc.copywriting.ui.VipActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** Job 7: packages, pay types, order, launch and poll; the billing stand-in leaves orders unpaid. */
public class VipTest extends AppTest {
    /**
     * Polls for a view showing the text for up to 20 seconds of wall time. Each pass advances the
     * main looper by 500 ms so posted delays elapse, then sleeps 30 ms of real time for replies.
     * On timeout the assertion message lists every visible text.
     */
    private static void waitStatus(VipActivity activity, String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (find(activity.getWindow().getDecorView(), text) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(30);
        }
        assertTrue(texts(activity.getWindow().getDecorView()).toString(), find(activity.getWindow().getDecorView(), text) != null);
    }

    @Test
    public void unpaidOrderLeavesUserNonVipAndAPaidOneMakesVip() throws Exception {
        signIn("13700000001");
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        until(() -> find(activity.getWindow().getDecorView(), "年度会员  微信 ¥68.00 / 支付宝 ¥66.00") != null);
        until(() -> find(activity.getWindow().getDecorView(), "支付宝") != null);
        click(activity, "立即开通");
        until(() -> "请先安装微信".equals(toast()));

        click(activity, "支付宝");
        click(activity, "立即开通");
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString().startsWith("alipays://"));
        // The order is never paid, so polling must end on the unpaid message and leave the user
        // without VIP.
        waitStatus(activity, "订单未支付，会员未开通");
        assertFalse(SPUtils.isVip());

        click(activity, "立即开通");
        // Waits until three orders sit at status 1, so the latest request has reached the server.
        // Setting every order to status 2 and the user's is_vip flag lets the next order query and
        // profile read report a paid order and a VIP.
        until(() -> server.orders.values().stream().filter(o -> o.get("status").getAsInt() == 1).count() == 3);
        for (JsonObject order : server.orders.values()) order.addProperty("status", 2);
        for (JsonObject user : server.users.values())
            if (user.get("id").getAsString().equals(SPUtils.getUser().id)) user.addProperty("is_vip", true);
        waitStatus(activity, "开通成功，您已是会员");
        assertTrue(SPUtils.isVip());
    }
}
