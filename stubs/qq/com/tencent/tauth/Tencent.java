/*
 * Stand-in for the QQ open SDK's sign-in entry (com.tencent.tauth.Tencent), which no registry
 * serves. It holds only what QqUtils calls. There is no QQ app here: login answers at once as a
 * QQ authorisation would, with an access token and openid that stay the same for this install;
 * the app's server turns the token into an account.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        SharedPreferences sp = context.getSharedPreferences("tencent_stand_in", Context.MODE_PRIVATE);
        String openid = sp.getString("openid", null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("openid", openid).commit();
        }
        try {
            listener.onComplete(new JSONObject().put("openid", openid)
                    .put("access_token", appId + "." + openid).put("scope", scope));
        } catch (JSONException e) {
            listener.onError(new UiError(-1, e.getMessage(), null));
        }
        return 0;
    }
}
