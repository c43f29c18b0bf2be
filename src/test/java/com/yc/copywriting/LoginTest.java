/*
 * Covers sign-in from both entry points against the test server: by phone through LoginActivity,
 * and by QQ and WeChat through LoginDialog and WXEntryActivity. The phone test meets the refusals
 * in order (no number, no code, wrong code) before a correct code signs in. It reads the issued
 * codes from the server's smsCodes map. The second test signs out between QQ and WeChat so each
 * sign-in is seen on its own.
 */
package com.yc.copywriting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.yc.basis.utils.SPUtils;
import com.yc.copywriting.dialog.LoginDialog;
import com.yc.copywriting.ui.LoginActivity;
import com.yc.copywriting.ui.MainActivity;
import com.yc.copywriting.util.CollectUtils;
import com.yc.copywriting.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: phone, QQ and WeChat sign-in. */
public class LoginTest extends AppTest {
    @Test
    public void phoneLoginRefusesMissingOrWrongCodeAndSignsIn() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity, "获取验证码");
        assertEquals("请输入手机号", toast());
        EditText phone = input(activity.getWindow().getDecorView(), "请输入手机号");
        phone.setText("13900000001");
        click(activity, "登录");
        assertEquals("请输入验证码", toast());
        click(activity, "获取验证码");
        // Issued codes are read back from the server's smsCodes map, keyed by mobile number.
        until(() -> server.smsCodes.containsKey("13900000001"));
        until(() -> "验证码已发送".equals(toast()));
        EditText code = input(activity.getWindow().getDecorView(), "请输入验证码");
        String right = server.smsCodes.get("13900000001");
        // Picks a code that cannot equal the issued one: 111111 when the issued code is 000000,
        // otherwise 000000.
        code.setText(right.equals("000000") ? "111111" : "000000");
        click(activity, "登录");
        until(() -> "验证码错误".equals(toast()));
        assertFalse(SPUtils.isLogin());
        click(activity, "获取验证码");
        // A new request replaces the stored code. Waiting until it differs from the first code
        // makes the next login use the fresh one.
        until(() -> !right.equals(server.smsCodes.get("13900000001")));
        code.setText(server.smsCodes.get("13900000001"));
        click(activity, "登录");
        until(activity::isFinishing);
        // A phone account is named 用户 plus the last four digits of the number, so 13900000001
        // gives 用户0001.
        assertEquals("用户0001", SPUtils.getUser().name);
        assertTrue(CollectUtils.scope().startsWith("user_"));
    }

    @Test
    public void qqAndWeChatSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        new LoginDialog(main).myShow();
        clickDialog("微信登录");
        // The test expects the WeChat button to stop at the not-installed toast. The WeChat
        // sign-in is therefore driven below by calling WXEntryActivity.onResp directly.
        assertEquals("请先安装微信", toast());
        new LoginDialog(main).myShow();
        clickDialog("QQ登录");
        until(SPUtils::isLogin);
        assertEquals("QQ用户", SPUtils.getUser().name);
        // Signs out so the WeChat sign-in below starts signed out and its account name can be
        // checked.
        SPUtils.logout();

        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        // An errCode of 0 together with a code is the shape of a successful WeChat authorisation
        // response.
        SendAuth.Resp answer = new SendAuth.Resp();
        answer.errCode = 0;
        answer.code = "wx-code-1";
        entry.onResp(answer);
        until(SPUtils::isLogin);
        assertEquals("微信用户", SPUtils.getUser().name);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
    }
}
