package com.yc.basis.entity;

/**
 * A VIP package as the VIP screen lists it.
 */
public class VipEntity {
    public String id;
    public String name;
    public String wxMoney;
    public String zfbMoney;
}
