/*
 * Runs QQ sign-in through the Tencent SDK, then trades the returned access token, together with
 * the app's channel, for a server account. That account is saved through SPUtils.login, and
 * results are shown as toasts.
 */
package com.yc.basis.qq;

import android.app.Activity;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.yc.basis.http.response.HttpEngineV2;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yunchuan.mylibrary.bean.v2.AuthResponse;
import com.yunchuan.mylibrary.channel.WalleChannelReader;
import com.yunchuan.mylibrary.net.observer.BaseObserver;

import org.json.JSONObject;

/**
 * QQ sign-in: QQ's access token goes to the server, whose account is then saved.
 */
public class QqUtils {
    private static final String APP_ID = "101900000";
    private static QqUtils instance;

    /**
     * Lazy single instance; synchronized so two threads cannot each create one.
     */
    public static synchronized QqUtils getInstance() {
        if (instance == null) instance = new QqUtils();
        return instance;
    }

    public void login(Activity activity) {
        // Built with the application context; the scope asks only for basic user info.
        Tencent.createInstance(APP_ID, activity.getApplicationContext()).login(activity, "get_simple_userinfo", new IUiListener() {
            @Override
            public void onComplete(Object response) {
                // optString gives an empty string when the key is missing, and that value is still
                // sent.
                String token = ((JSONObject) response).optString("access_token");
                HttpEngineV2.qqLogin(token, WalleChannelReader.getChannel(activity), new BaseObserver<AuthResponse>() {
                    @Override
                    public void onSuccess(AuthResponse auth) {
                        // Saves the user and then the token, which makes session listeners on
                        // SPUtils.getSp() redraw.
                        SPUtils.login(auth);
                        Toaster.toast("登录成功");
                    }

                    @Override
                    public void onFail(String msg) {
                    }
                });
            }

            @Override
            public void onError(UiError error) {
                Toaster.toast("QQ登录失败");
            }

            @Override
            public void onCancel() {
                Toaster.toast("已取消登录");
            }
        });
    }
}
