/*
 * Receives what WeChat sends back to the app. handleIntent passes each delivery to onReq or
 * onResp. A successful sign-in response has its code sent to the server with the install channel,
 * and the returned session is saved through SPUtils. The activity finishes after every response
 * without waiting for the server.
 */
package com.yc.copywriting.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.yc.basis.http.response.HttpEngineV2;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.pay.WeChatPay;
import com.yunchuan.mylibrary.bean.v2.AuthResponse;
import com.yunchuan.mylibrary.channel.WalleChannelReader;
import com.yunchuan.mylibrary.net.observer.BaseObserver;

/**
 * Where WeChat delivers its answer to a sign-in: the code goes to the server and the account it
 * answers with is saved.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a WeChat API registered under the same app id that weChatLogin used for the
        // request.
        WeChatPay.api(this).handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newer delivery instead of the one the activity was
        // created with.
        setIntent(intent);
        WeChatPay.api(this).handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a successful sign-in has a usable code. Any other response type falls through
        // untouched.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            HttpEngineV2.wechatLogin(((SendAuth.Resp) resp).code, WalleChannelReader.getChannel(this), new BaseObserver<AuthResponse>() {
                @Override
                public void onSuccess(AuthResponse auth) {
                    SPUtils.login(auth);
                    Toaster.toast("登录成功");
                }

                @Override
                public void onFail(String msg) {
                }
            });
        } else if (resp instanceof SendAuth.Resp) {
            Toaster.toast("微信登录已取消");
        }
        // Finishes as soon as the server call is sent. Its result is saved and toasted later,
        // without this screen.
        finish();
    }
}
