/*
 * Polls one order's status on the main looper until it settles, reaches a terminal status, or
 * times out. watch sets the order, and start sends the first query after 1000 ms. Each later query
 * is posted 2000 ms after the previous response, so only one request is in flight at a time, while
 * a separate timeout task fires after timeoutMillis (20000 by default). A generation counter,
 * bumped by start and stop, lets posted tasks and late responses detect that their run has ended
 * and do nothing.
 */
package com.yc.basis.pay;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.yc.basis.http.response.HttpEngineV2;
import com.yunchuan.mylibrary.bean.v2.OrderQueryResponse;
import com.yunchuan.mylibrary.net.exception.ExceptionReason;
import com.yunchuan.mylibrary.net.observer.BaseObserver;

public class OrderPoller {
    private static final long POLL_INTERVAL = 2000;
    private static final long POLL_TIMEOUT = 20000;
    public interface Callback {
        void onSettled(OrderQueryResponse order);

        /**
         * Unless a caller overrides onTerminal, a terminal order is reported through onUnsettled.
         */
        default void onTerminal(OrderQueryResponse order) {
            onUnsettled();
        }

        void onUnsettled();
    }

    public interface Query {
        void request(String orderNo, BaseObserver<OrderQueryResponse> observer);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private final long timeoutMillis;

    private String orderNo;
    private boolean running;
    /**
     * Each task captures the value from its own start call. For example, start moves generation
     * from 0 to 1 and stop moves it to 2, after which every callback holding 1 fails valid().
     */
    private int generation;
    
    private Callback callback;

    public OrderPoller() {
        this(HttpEngineV2::queryOrder, POLL_TIMEOUT);
    }

    public OrderPoller(Query query, long timeoutMillis) {
        this.query = query;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Stops any running poll first, so tasks and responses for the previous order are invalidated
     * before the number is replaced.
     */
    public void watch(String orderNo) {
        stop();
        this.orderNo = orderNo;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public boolean hasPendingOrder() {
        return !TextUtils.isEmpty(orderNo);
    }

    public boolean isRunning() {
        return running;
    }
    
    /**
     * Clears the order as well, so hasPendingOrder turns false and start does nothing until watch
     * is called again.
     */
    public void discard() {
        stop();
        orderNo = null;
    }

    public void start(Callback callback) {
        // A second start while running is ignored, so its callback does not replace the first one.
        if (running || !hasPendingOrder()) {
            return;
        }
        this.callback = callback;
        running = true;
        final int current = ++generation;
        handler.postDelayed(() -> {
            if (!valid(current)) {
                return;
            }
            // The callback is read before stop(), because stop() nulls it.
            Callback target = this.callback;
            stop();
            if (target != null) {
                target.onUnsettled();
            }
        }, timeoutMillis);
        handler.postDelayed(() -> query(current), POLL_INTERVAL / 2);
    }

    public void stop() {
        running = false;
        generation++;
        // The handler belongs to this instance, so the null token removes only this poller's
        // pending timeout and query tasks.
        handler.removeCallbacksAndMessages(null);
        callback = null;
    }

    private boolean valid(int target) {
        return running && target == generation;
    }

    private void query(int current) {
        if (!valid(current)) {
            return;
        }
        // The order number is captured so that a response arriving after the order has changed is
        // discarded.
        String current_orderNo = orderNo;
        query.request(current_orderNo, new BaseObserver<OrderQueryResponse>() {
            @Override
            protected boolean silentToast() {
                return true;
            }

            @Override
            public void onSuccess(OrderQueryResponse order) {
                if (!valid(current) || !current_orderNo.equals(orderNo)) {
                    return;
                }
                // A null response counts as not yet settled, and polling simply continues.
                if (order == null) {
                    schedule(current);
                    return;
                }
                // isSettled is checked first, so a settled order goes to onSettled even when its
                // status is 3, 4 or 9.
                boolean terminal = order.getStatus() == 3 || order.getStatus() == 4 || order.getStatus() == 9;
                if (order.isSettled() || terminal) {
                    Callback target = callback;
                    // discard runs before the callback, so the callback may safely watch and start
                    // a new order. target is kept because discard nulls the callback.
                    discard();
                    if (order.isSettled()) {
                        target.onSettled(order);
                    } else {
                        target.onTerminal(order);
                    }
                } else {
                    schedule(current);
                }
            }

            @Override
            public void onFail(String message) {
                // Failures and exceptions only reschedule the query, so a run that keeps failing
                // ends through the timeout.
                schedule(current);
            }

            @Override
            public void onException(ExceptionReason reason) {
                schedule(current);
            }
        });
    }

    private void schedule(int current) {
        if (valid(current)) {
            handler.postDelayed(() -> query(current), POLL_INTERVAL);
        }
    }

}
