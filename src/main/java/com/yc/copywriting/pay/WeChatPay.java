package com.yc.copywriting.pay;

import android.content.Context;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yc.basis.utils.Toaster;

/**
 * The WeChat SDK entry: the API registered under the app's WeChat id, and WeChat sign-in, whose
 * answer arrives in wxapi.WXEntryActivity.
 */
public class WeChatPay {
    public static final String APP_ID = "wx0c7a1f5e3b2d4c68";

    public static IWXAPI api(Context context) {
        IWXAPI api = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);
        api.registerApp(APP_ID);
        return api;
    }

    public static void weChatLogin(Context context) {
        IWXAPI api = api(context);
        if (!api.isWXAppInstalled()) {
            Toaster.toast("请先安装微信");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "copywriting_login";
        api.sendReq(req);
    }
}
