/*
 * Wraps three HttpEngineV2 calls and turns their responses into the app's own listener callbacks:
 * creating a payment order, loading the package list as VipEntity objects, and reading the
 * settings to build a PayType. Each call stands alone, with no shared state. Every result and
 * failure reaches the listener only when the listener is non-null.
 */
package com.yc.basis.http.response;

import com.yc.basis.entity.PayType;
import com.yc.basis.entity.VipEntity;
import com.yc.basis.entrance.MyApplication;
import com.yc.basis.http.BaseHttpListener;
import com.yunchuan.mylibrary.bean.v2.OrderCreateResponse;
import com.yunchuan.mylibrary.bean.v2.PackageItem;
import com.yunchuan.mylibrary.bean.v2.PackageListResponse;
import com.yunchuan.mylibrary.bean.v2.SettingsResponse;
import com.yunchuan.mylibrary.channel.WalleChannelReader;
import com.yunchuan.mylibrary.net.observer.BaseObserver;

import java.util.ArrayList;
import java.util.List;

public class HttpVip {


    public interface OrderListener {
        void onOrder(OrderCreateResponse entity);

        void error();
    }


    /**
     * The id must parse as a long. A non-numeric value such as "abc", or a null, makes
     * Long.parseLong throw, so error() fires and no request is sent. "12" is sent as package 12,
     * together with the channel read from the application context.
     */
    public static void createOrder(String id, String wayCode, OrderListener listener) {
        long packageId;
        try {
            packageId = Long.parseLong(id);
        } catch (NumberFormatException e) {
            if (listener != null) {
                listener.error();
            }
            return;
        }
        HttpEngineV2.createOrder(packageId, wayCode, WalleChannelReader.getChannel(MyApplication.context), new BaseObserver<OrderCreateResponse>() {
            @Override
            public void onSuccess(OrderCreateResponse entity) {
                if (listener != null) {
                    listener.onOrder(entity);
                }
            }

            @Override
            public void onFail(String msg) {
                // OrderListener.error takes no argument, so the failure message is dropped here.
                if (listener != null) {
                    listener.error();
                }
            }
        });
    }

    public static void payConfig(BaseHttpListener listener) {
        HttpEngineV2.getPackages(new BaseObserver<PackageListResponse>() {
            @Override
            public void onSuccess(PackageListResponse entity) {
                // The list is only ever created non-null: when the response has no data, the
                // listener still gets success with an empty list.
                List<VipEntity> list = new ArrayList<>();
                List<PackageItem> items = entity.getData();
                if (items != null) {
                    for (PackageItem item : items) {
                        VipEntity item1 = new VipEntity();
                        item1.name = item.getName();
                        item1.wxMoney = item.getPrice_wechat();
                        item1.zfbMoney = item.getPrice_alipay();
                        // The numeric package id is stored as a string, and createOrder parses it
                        // back to a long.
                        item1.id = String.valueOf(item.getId());
                        list.add(item1);
                    }
                }
                if (listener != null) {
                    listener.success(list);
                }
            }

            @Override
            public void onFail(String msg) {
                if (listener != null) {
                    listener.error(msg);
                }
            }
        });
    }

    public static void payType(BaseHttpListener listener) {
        HttpEngineV2.getSettings(new BaseObserver<SettingsResponse>() {
            @Override
            public void onSuccess(SettingsResponse entity) {
                // pay_methods is a comma-separated list. Entries are trimmed, so "wechat, alipay"
                // turns on both flags, and entries other than those two are ignored. A missing key
                // leaves the PayType exactly as constructed.
                String methods = entity.get("pay_methods");
                PayType payType = new PayType();
                if (methods != null) {
                    String[] methodList = methods.split(",");
                    for (String method : methodList) {
                        if ("wechat".equals(method.trim())) {
                            payType.isWxPay = true;
                        }
                        if ("alipay".equals(method.trim())) {
                            payType.isZfbPay = true;
                        }
                    }
                }
                if (listener != null) {
                    listener.success(payType);
                }
            }

            @Override
            public void onFail(String msg) {
                if (listener != null) {
                    listener.error(msg);
                }
            }
        });
    }
}
