/*
 * Sells VIP packages. Two server calls fill the screen: payConfig builds one button per package,
 * and payType shows the available pay methods and picks a default. Pressing pay creates an order
 * for the selected package and method, launches the payment, then hands the order number to the
 * OrderPoller. Its callback refreshes the profile once the order is paid. The pay button stays
 * disabled from order creation until each path ends.
 */
package com.yc.copywriting.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yc.basis.base.BasisBaseActivity;
import com.yc.basis.entity.PayType;
import com.yc.basis.entity.VipEntity;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.http.response.HttpEngineV2;
import com.yc.basis.http.response.HttpVip;
import com.yc.basis.pay.OrderPoller;
import com.yc.basis.utils.SPUtils;
import com.yc.basis.utils.Toaster;
import com.yc.copywriting.feature.Ui;
import com.yc.copywriting.pay.PayLauncher;
import com.yc.copywriting.pay.WeChatPay;
import com.yunchuan.mylibrary.bean.v2.OrderCreateResponse;
import com.yunchuan.mylibrary.bean.v2.OrderQueryResponse;
import com.yunchuan.mylibrary.bean.v2.ProfileResponse;
import com.yunchuan.mylibrary.net.observer.BaseObserver;

import java.util.ArrayList;
import java.util.List;

/** 会员中心：选择套餐与支付方式，下单、拉起支付并查询订单。 */
public class VipActivity extends BasisBaseActivity {
    /**
     * packages and packageViews are parallel lists: view i shows package i, and selected indexes
     * both.
     */
    private final List<VipEntity> packages = new ArrayList<>();
    private final List<TextView> packageViews = new ArrayList<>();
    private final OrderPoller poller = new OrderPoller();
    private LinearLayout packageList;
    private TextView status, wxPay, zfbPay, pay;
    private int selected;
    /**
     * One of "wechat", "alipay" or null. Null means no method is available and pay refuses.
     */
    private String wayCode;

    @Override
    protected void initView() {
        LinearLayout root = Ui.root(this, "会员中心");
        // Read from the stored user at creation. It is only refreshed after a payment settles.
        status = Ui.text(this, SPUtils.isVip() ? "您已是会员" : "开通会员，复制、存图和分享不受限", 14);
        Ui.add(root, status);
        packageList = Ui.column(this);
        Ui.add(root, packageList);
        LinearLayout ways = Ui.row(this);
        wxPay = Ui.button(this, "微信支付", false);
        zfbPay = Ui.button(this, "支付宝", false);
        Ui.weighted(ways, wxPay);
        Ui.weighted(ways, zfbPay);
        Ui.add(root, ways);
        pay = Ui.button(this, "立即开通", true);
        Ui.add(root, pay);
    }

    @Override
    protected void initData() {
        // Both methods stay hidden until payType answers.
        wxPay.setVisibility(View.GONE);
        zfbPay.setVisibility(View.GONE);
        wxPay.setOnClickListener(this);
        zfbPay.setOnClickListener(this);
        pay.setOnClickListener(this);
        HttpVip.payConfig(new BaseHttpListener() {
            @Override
            public void success(Object entity) {
                // The list and its buttons are rebuilt from scratch, so a second answer does not
                // duplicate entries.
                packages.clear();
                packages.addAll((List<VipEntity>) entity);
                packageList.removeAllViews();
                packageViews.clear();
                for (int i = 0; i < packages.size(); i++) {
                    final int index = i;
                    VipEntity item = packages.get(i);
                    TextView view = Ui.button(VipActivity.this, item.name + "  微信 ¥" + item.wxMoney + " / 支付宝 ¥" + item.zfbMoney, false);
                    // index is a final copy of i, so each listener keeps its own package number.
                    view.setOnClickListener(v -> select(index));
                    Ui.add(packageList, view);
                    packageViews.add(view);
                }
                // With an empty list this sets selected to 0 and marks no view. The isEmpty check
                // in baseClick keeps get(0) from running.
                select(0);
            }

            @Override
            public void error(String msg) {
                status.setText("套餐加载失败，请稍后重试");
            }
        });
        HttpVip.payType(new BaseHttpListener() {
            @Override
            public void success(Object entity) {
                PayType type = (PayType) entity;
                wxPay.setVisibility(type.isWxPay ? View.VISIBLE : View.GONE);
                zfbPay.setVisibility(type.isZfbPay ? View.VISIBLE : View.GONE);
                // WeChat is preferred when both methods are on. For example isWxPay false and
                // isZfbPay true picks "alipay".
                way(type.isWxPay ? "wechat" : type.isZfbPay ? "alipay" : null);
            }

            @Override
            public void error(String msg) {
            }
        });
    }

    private void select(int index) {
        selected = index;
        // Marks exactly the chosen view and clears the rest.
        for (int i = 0; i < packageViews.size(); i++) packageViews.get(i).setSelected(i == index);
    }

    private void way(String code) {
        wayCode = code;
        wxPay.setSelected("wechat".equals(code));
        zfbPay.setSelected("alipay".equals(code));
    }

    @Override
    public void baseClick(View v) {
        if (v == wxPay) {
            way("wechat");
        } else if (v == zfbPay) {
            way("alipay");
        } else if (v == pay) {
            // An order needs a login, a loaded package list and a pay method, checked in that
            // order.
            if (!SPUtils.isLogin()) {
                Toaster.toast("请先登录");
            } else if (packages.isEmpty() || wayCode == null) {
                Toaster.toast("请选择套餐和支付方式");
            } else {
                order();
            }
        }
    }

    private void order() {
        // Disabled so a second press cannot create a second order. onError, error, onSettled and
        // onUnsettled each enable it again.
        pay.setEnabled(false);
        HttpVip.createOrder(packages.get(selected).id, wayCode, new HttpVip.OrderListener() {
            @Override
            public void onOrder(OrderCreateResponse entity) {
                // The launcher gets a WeChat API registered under WeChatPay.APP_ID. It reports
                // either onLaunched with the order number or onError.
                new PayLauncher(VipActivity.this, WeChatPay.api(VipActivity.this)).launch(entity, new PayLauncher.Callback() {
                    @Override
                    public void onLaunched(String orderNo) {
                        status.setText("正在确认支付结果…");
                        // The order is registered with the poller before polling starts, so the
                        // first check is for this order.
                        poller.watch(orderNo);
                        poller.start(result);
                    }

                    @Override
                    public void onError(String error) {
                        pay.setEnabled(true);
                        Toaster.toast(error);
                    }
                });
            }

            @Override
            public void error() {
                pay.setEnabled(true);
                Toaster.toast("下单失败，请重试");
            }
        });
    }

    private final OrderPoller.Callback result = new OrderPoller.Callback() {
        @Override
        public void onSettled(OrderQueryResponse order) {
            // A paid order does not update the stored user by itself. The profile is fetched so
            // that isVip reflects the server.
            HttpEngineV2.getProfile(new BaseObserver<ProfileResponse>() {
                @Override
                public void onSuccess(ProfileResponse profile) {
                    SPUtils.setUser(profile);
                    // The profile may not show VIP yet even after payment. In that case the second
                    // message is shown.
                    status.setText(SPUtils.isVip() ? "开通成功，您已是会员" : "支付成功，会员开通中");
                    pay.setEnabled(true);
                }

                @Override
                public void onFail(String msg) {
                    pay.setEnabled(true);
                }
            });
        }

        @Override
        public void onUnsettled() {
            pay.setEnabled(true);
            status.setText("订单未支付，会员未开通");
        }
    };

    @Override
    protected void onDestroy() {
        // Stops polling, so no callback reaches a destroyed screen.
        poller.stop();
        super.onDestroy();
    }
}
