package com.yunchuan.mylibrary.bean.v2;

/**
 * Reply of every sign-in call: the session token and the signed-in user.
 */
public class AuthResponse {
    private String token;
    private ProfileResponse user;

    public String getToken() {
        return token;
    }

    public ProfileResponse getUser() {
        return user;
    }
}
