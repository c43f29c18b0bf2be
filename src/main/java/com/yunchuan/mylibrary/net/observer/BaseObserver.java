/*
 * Turns the RxJava2 events of one request into callbacks that a subclass handles, and shows a
 * short toast for each failure unless the subclass silences it. onNext marks the request as
 * answered before passing the value on, so that onComplete can tell a call with no body from one
 * that has already delivered. onError separates HTTP error replies, which carry a status and
 * perhaps a JSON message, from failures such as timeouts or parse errors, which become an
 * ExceptionReason.
 */
package com.yunchuan.mylibrary.net.observer;

import android.widget.Toast;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.yunchuan.mylibrary.MyLibraryApp;
import com.yunchuan.mylibrary.net.exception.ExceptionReason;

import java.io.InterruptedIOException;
import java.io.IOException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import retrofit2.HttpException;

/**
 * Answers a request on the thread it is observed on: the body goes to onSuccess (null when the
 * call has no body), a non-success reply to onFail with the server's message, and a failure
 * before any reply to onException.
 */
public abstract class BaseObserver<T> implements Observer<T> {
    /**
     * Only onNext sets this and nothing resets it, so it tells apart the two completions of a
     * single subscription.
     */
    private boolean answered;

    public abstract void onSuccess(T t);

    public abstract void onFail(String msg);

    /**
     * Subclasses override this when they need the reason itself. By default the reason's text goes
     * to onFail, so both kinds of failure end up in onFail.
     */
    public void onException(ExceptionReason reason) {
        onFail(reason.message);
    }

    /**
     * Returning true stops the toast, but the failure callbacks still run.
     */
    protected boolean silentToast() {
        return false;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        answered = true;
        onSuccess(t);
    }

    @Override
    public void onComplete() {
        if (!answered) onSuccess(null);
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException) {
            String message = "请求失败（" + ((HttpException) e).code() + "）";
            try {
                // The status-code text is kept when the error body is absent, is not JSON, or has
                // no string message field. For example, a 404 with an empty body yields 请求失败（404）.
                message = JsonParser.parseString(((HttpException) e).response().errorBody().string())
                        .getAsJsonObject().get("message").getAsString();
            } catch (Exception ignored) {
            }
            toast(message);
            onFail(message);
            return;
        }
        // InterruptedIOException is tested before IOException because it is a subclass of it. A
        // socket timeout, which extends InterruptedIOException, therefore becomes CONNECT_TIMEOUT
        // and not CONNECT_ERROR.
        ExceptionReason reason = e instanceof InterruptedIOException ? ExceptionReason.CONNECT_TIMEOUT
                : e instanceof IOException ? ExceptionReason.CONNECT_ERROR
                : e instanceof JsonParseException ? ExceptionReason.PARSE_ERROR : ExceptionReason.UNKNOWN_ERROR;
        toast(reason.message);
        onException(reason);
    }

    private void toast(String message) {
        // A toast needs a context, so it is skipped while MyLibraryApp.app is still null.
        if (!silentToast() && MyLibraryApp.app != null) {
            Toast.makeText(MyLibraryApp.app, message, Toast.LENGTH_SHORT).show();
        }
    }
}
