package com.yunchuan.mylibrary.bean.v2;

/**
 * An order's state: 1 waiting for payment, 2 paid; 3, 4 and 9 end it unpaid.
 */
public class OrderQueryResponse {
    public static final int PAID = 2;
    private String order_no;
    private int status;

    public int getStatus() {
        return status;
    }

    public boolean isSettled() {
        return status == PAID;
    }
}
