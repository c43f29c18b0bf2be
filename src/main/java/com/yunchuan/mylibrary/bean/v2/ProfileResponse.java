package com.yunchuan.mylibrary.bean.v2;

/**
 * The signed-in user as /api/user/profile sends it; vip_expire_at is in milliseconds, 0 for none.
 */
public class ProfileResponse {
    private long id;
    private String nickname;
    private String avatar;
    private boolean is_vip;
    private long vip_expire_at;

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isIs_vip() {
        return is_vip;
    }

    public long getVip_expire_at() {
        return vip_expire_at;
    }
}
