/*
 * Runs an Alipay SDK payment off the main thread and announces the outcome as a PayEntity event on
 * EventBus. startAlipay stores the activity and the order string in static fields and starts a
 * thread on payRunnable. That thread copies both fields, blocks in payV2 and sends the result map
 * to mHandler. mHandler turns resultStatus 9000 into "支付成功" and anything else into "支付失败". The
 * semaphore stops a second startAlipay from overwriting the fields before the previous thread has
 * read them.
 */
package com.yc.copywriting.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.yc.basis.entity.PayEntity;

import java.util.Map;
import java.util.concurrent.Semaphore;

import org.greenrobot.eventbus.EventBus;

/**
 * 支付宝支付
 */
public class ZFBPay {

    /**
     * Tag on the result message; mHandler ignores any other value.
     */
    private static final int SDK_PAY_FLAG = 1001;
    /**
     * Shared static state. Each startAlipay call replaces the values that the next pay thread
     * reads, once the previous pay thread has taken its own (TAKEN).
     */
    private static String orderInfo = "";
    private static Activity myActivity;
    private static final Semaphore TAKEN = new Semaphore(1);

    private static Runnable payRunnable = new Runnable() {
        @Override
        public void run() {
            Activity activity = myActivity;
            String order = orderInfo;
            // Releasing only after both fields are copied lets the next startAlipay go ahead
            // without changing the values this thread pays with.
            TAKEN.release();
            // 构造PayTask 对象
            PayTask alipay = new PayTask(activity);
            // 调用支付接口，获取支付结果
            Map<String, String> result = alipay.payV2(order, true);

            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread running class initialisation, so
     * mHandler handles results on the thread that first used ZFBPay.
     */
    private static Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    /**
                     * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                     * 支付宝SDK建议以resultStatus==9000，再进行后续逻辑
                     */
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息（返回给后台验证）
                    String resultStatus = payResult.getResultStatus();
                    // TextUtils.equals treats a null status as unequal, so a missing status also
                    // posts the failure event.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        EventBus.getDefault().post(new PayEntity("支付成功"));
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        EventBus.getDefault().post(new PayEntity("支付失败"));
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    //支付宝
    public static void startAlipay(Activity activity, String v) {
        // Blocks the caller until the previous pay thread has copied its values, which it does as
        // soon as it starts.
        TAKEN.acquireUninterruptibly();
        myActivity = activity;
        orderInfo = v;
        Thread payThread = new Thread (payRunnable);
        payThread.start();
    }
}
