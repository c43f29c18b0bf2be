package com.yc.basis.entity;

/**
 * The signed-in user as saved by SPUtils; time is the VIP expiry in milliseconds.
 */
public class User {
    public String id;
    public String name;
    public String photo;
    public boolean isVip;
    public long time;
}
