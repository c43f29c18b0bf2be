/*
 * Keeps the session in one private preferences file named basis. The token marks login, the user
 * is stored as Gson JSON, and a separate flag holds the ad switch. login writes the user before
 * the token, so both are saved by the time the token change reaches listeners.
 */
package com.yc.basis.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.yc.basis.entity.User;
import com.yc.basis.entrance.MyApplication;
import com.yunchuan.mylibrary.bean.v2.AuthResponse;
import com.yunchuan.mylibrary.bean.v2.ProfileResponse;

/**
 * Session storage: token, signed-in user and the VIP ad switch. Listeners registered on
 * getSp() see a login or logout as a change of "token".
 */
public class SPUtils {
    public static SharedPreferences getSp() {
        return MyApplication.context.getSharedPreferences("basis", Context.MODE_PRIVATE);
    }

    public static String getToken() {
        return getSp().getString("token", "");
    }

    public static boolean isLogin() {
        return !DataUtils.isEmpty(getToken());
    }

    public static User getUser() {
        String json = getSp().getString("user", "");
        // A missing or empty entry gives null, so callers must check for it.
        return DataUtils.isEmpty(json) ? null : new Gson().fromJson(json, User.class);
    }

    public static void setUser(ProfileResponse profile) {
        User user = new User();
        user.id = String.valueOf(profile.getId());
        user.name = profile.getNickname();
        user.photo = profile.getAvatar();
        user.isVip = profile.isIs_vip();
        user.time = profile.getVip_expire_at();
        getSp().edit().putString("user", new Gson().toJson(user)).commit();
    }

    public static void login(AuthResponse auth) {
        setUser(auth.getUser());
        // Committed after the user, so listeners woken by "token" already find the user saved.
        getSp().edit().putString("token", auth.getToken()).commit();
    }

    public static void logout() {
        getSp().edit().remove("user").remove("token").commit();
    }

    public static boolean isVip() {
        User user = getUser();
        // Needs a token and a stored user whose isVip is true.
        return isLogin() && user != null && user.isVip;
    }

    public static boolean getAd() {
        return getSp().getBoolean("ad", false);
    }

    public static void setAd(boolean closed) {
        // apply writes in the background, unlike the commits above.
        getSp().edit().putBoolean("ad", closed).apply();
    }
}
