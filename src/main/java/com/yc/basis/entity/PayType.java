package com.yc.basis.entity;

/**
 * Pay methods the server offers.
 */
public class PayType {
    public boolean isWxPay;
    public boolean isZfbPay;
}
