/*
 * Turns a v2 order-creation response into a started payment. launch checks the response, reads
 * launch_type and passes control to one private method per type. Each method checks its own
 * parameters, tries to open the payment app or page, and reports through the Callback. The
 * instance holds the Activity, which the Alipay and link paths use to start intents and run
 * PayTask, and the WeChat API, which the two WeChat paths use. onLaunched carries only the order
 * number, never a payment result.
 */
package com.yc.copywriting.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.yunchuan.mylibrary.bean.v2.OrderCreateResponse;

import java.util.Map;

/**
 * v2 下单响应 → 客户端拉起支付。
 *
 * <p>按 {@code launch_type} 选择拉起方式：
 * <ul>
 *   <li>{@code wx_app_pay}    — 微信 App 支付 SDK，拼 PayReq 调 wxApi.sendReq</li>
 *   <li>{@code alipay_sdk}    — 支付宝 SDK，在线程里调 PayTask.payV2 → 主线程回调</li>
 *   <li>{@code alipay_scheme} — 直接 startActivity(uri) 拉起支付宝</li>
 *   <li>{@code wx_miniprogram}— 微信小程序，构造 LaunchMiniProgram 请求</li>
 *   <li>{@code wx_openlink}   — 用 ACTION_VIEW 打开 open_link</li>
 * </ul>
 * 各子流程都通过统一的 {@link Callback} 把结果汇报回来，
 * 调用方只需关心"拉起成功 / 拉起失败"，无需自己看 launch_type。
 */
public class PayLauncher {

    /**
     * Callbacks come on the thread that called launch, except on the Alipay SDK path, which posts
     * onLaunched to the main thread.
     */
    public interface Callback {
        /** 已成功拉起支付界面（用户接下来需要在支付方完成支付，并等待支付回调） */
        void onLaunched(String orderNo);
        /** 拉起失败 */
        void onError(String error);
    }

    /**
     * The resultStatus value the Alipay SDK returns for a successful payment.
     */
    private static final String ALIPAY_RESULT_OK = "9000";

    private final Activity activity;
    private final IWXAPI wxApi;
    /**
     * Brings the Alipay SDK result back from its worker thread to the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public PayLauncher(Activity activity, IWXAPI wxApi) {
        this.activity = activity;
        this.wxApi = wxApi;
    }

    public void launch(OrderCreateResponse resp, Callback cb) {
        // A null response or null params fails before launch_type is read.
        if (resp == null || resp.getParams() == null) {
            cb.onError("下单失败，请重试");
            return;
        }
        OrderCreateResponse.Params p = resp.getParams();
        String type = p.getLaunch_type();
        // An empty launch_type and an unknown one get the same upgrade message; a type string
        // added later on the server also ends in default.
        if (TextUtils.isEmpty(type)) {
            cb.onError("不支持的支付方式，请升级到最新版本");
            return;
        }
        switch (type) {
            case "wx_app_pay":
                launchWxAppPay(resp, p, cb);
                break;
            case "alipay_sdk":
                launchAlipay(resp, p, cb);
                break;
            case "alipay_scheme":
                launchAlipayScheme(resp, p, cb);
                break;
            case "wx_miniprogram":
                launchMiniProgram(resp, p, cb);
                break;
            case "wx_openlink":
                launchOpenLink(resp, p, cb);
                break;
            default:
                cb.onError("不支持的支付方式，请升级到最新版本");
        }
    }

    /* ============================ 微信 App 支付 ============================ */

    private void launchWxAppPay(OrderCreateResponse resp,
                                OrderCreateResponse.Params p,
                                Callback cb) {
        // A null wxApi is treated the same as WeChat not being installed.
        if (wxApi == null || !wxApi.isWXAppInstalled()) {
            cb.onError("请先安装微信");
            return;
        }
        PayReq req = new PayReq();
        req.appId = p.getAppid();
        req.partnerId = p.getPartnerid();
        req.prepayId = p.getPrepayid();
        req.packageValue = p.getPackageValue();
        req.nonceStr = p.getNoncestr();
        req.timeStamp = p.getTimestamp();
        req.sign = p.getSign();
        // All seven PayReq fields must be non-empty; a single blank one, such as an empty sign,
        // stops here before anything is sent to WeChat.
        if (TextUtils.isEmpty(req.appId) || TextUtils.isEmpty(req.partnerId)
                || TextUtils.isEmpty(req.prepayId) || TextUtils.isEmpty(req.packageValue)
                || TextUtils.isEmpty(req.nonceStr) || TextUtils.isEmpty(req.timeStamp)
                || TextUtils.isEmpty(req.sign)) {
            cb.onError("下单失败，请重试");
            return;
        }
        // onLaunched follows as soon as sendReq accepts the request; the result of the payment
        // itself is not seen in this method.
        boolean ok = wxApi.sendReq(req);
        if (!ok) {
            cb.onError("唤起微信支付失败");
            return;
        }
        cb.onLaunched(resp.getOrder_no());
    }

    /* ============================ 微信小程序 ============================ */

    private void launchMiniProgram(OrderCreateResponse resp,
                                   OrderCreateResponse.Params p,
                                   Callback cb) {
        if (wxApi == null || !wxApi.isWXAppInstalled()) {
            cb.onError("请先安装微信");
            return;
        }
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // userName takes the mini program id from the response, and path the page to open inside
        // it.
        req.userName = p.getMini_program_id();
        req.path = p.getMini_program_path();
        // 0：正式版小程序
        req.miniprogramType = 0;
        boolean ok = wxApi.sendReq(req);
        if (!ok) {
            cb.onError("唤起微信失败");
            return;
        }
        cb.onLaunched(resp.getOrder_no());
    }

    /* ============================ 支付宝 SDK ============================ */

    private void launchAlipay(OrderCreateResponse resp,
                              OrderCreateResponse.Params p,
                              Callback cb) {
        // The order string must be present, and it is passed to payV2 unchanged.
        String orderInfo = p.getOrder_string();
        if (TextUtils.isEmpty(orderInfo)) {
            cb.onError("下单失败，请重试");
            return;
        }
        // 支付宝 SDK 必须在子线程调用（内部会做网络），但回调最好切回主线程
        new Thread(() -> {
            // payV2 blocks this worker thread until the Alipay flow returns.
            Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
            // A null result map gives a null status instead of throwing.
            String resultStatus = result == null ? null : result.get("resultStatus");
            // The Callback is posted to the main thread so listeners can touch the UI.
            main.post(() -> {
                if (ALIPAY_RESULT_OK.equals(resultStatus)) {
                    cb.onLaunched(resp.getOrder_no());
                } else {
                    // 非 9000 同样按已拉起处理
                    cb.onLaunched(resp.getOrder_no());
                }
            });
        }).start();
    }

    /* ============================ 支付宝 Uri Scheme ============================ */

    private void launchAlipayScheme(OrderCreateResponse resp,
                                    OrderCreateResponse.Params p,
                                    Callback cb) {
        String scheme = p.getAlipay_scheme();
        String h5 = p.getAlipay_h5_url();
        // At least one of the scheme and the H5 address is required.
        if (TextUtils.isEmpty(scheme) && TextUtils.isEmpty(h5)) {
            cb.onError("下单失败，请重试");
            return;
        }
        // The scheme is tried first; the H5 address is used only if the scheme is empty or fails
        // to open, for example when no installed app handles it.
        if (!TextUtils.isEmpty(scheme) && openUri(scheme)) {
            cb.onLaunched(resp.getOrder_no());
            return;
        }
        if (!TextUtils.isEmpty(h5) && openUri(h5)) {
            cb.onLaunched(resp.getOrder_no());
            return;
        }
        cb.onError("唤起支付宝失败，请确认已安装支付宝");
    }

    /**
     * Returns false instead of throwing when the intent cannot be started, so the caller can try
     * the next option.
     */
    private boolean openUri(String uri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            activity.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /* ============================ Open Link ============================ */

    private void launchOpenLink(OrderCreateResponse resp,
                                OrderCreateResponse.Params p,
                                Callback cb) {
        String link = p.getOpen_link();
        if (TextUtils.isEmpty(link)) {
            cb.onError("下单失败，请重试");
            return;
        }
        // Any failure to start the link, such as no app to handle it, becomes onError.
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            activity.startActivity(i);
            cb.onLaunched(resp.getOrder_no());
        } catch (Exception e) {
            cb.onError("唤起支付失败，请确认已安装微信");
        }
    }
}
