package com.yunchuan.mylibrary.bean.v2;

/**
 * A VIP package with its price for each pay method.
 */
public class PackageItem {
    private long id;
    private String name;
    private String price_wechat;
    private String price_alipay;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice_wechat() {
        return price_wechat;
    }

    public String getPrice_alipay() {
        return price_alipay;
    }
}
