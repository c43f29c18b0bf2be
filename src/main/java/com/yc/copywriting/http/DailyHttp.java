/*
 * Sends a form POST with one field and an authentication header, and delivers the outcome on the
 * main thread. post builds the request and queues it on a shared OkHttp client. The body is read
 * on the network thread and then handed to the main Handler, where the JSON must carry code 200
 * and only its data object goes to Listener.success. A network error, a non-2xx reply, a missing
 * body, another code or bad JSON each end in Listener.failure with a message.
 */
package com.yc.copywriting.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.yc.basis.entrance.MyApplication;
import com.yc.copywriting.R;
import com.yunchuan.mylibrary.channel.WalleChannelReader;
import com.yunchuan.mylibrary.net.RetrofitServiceManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 带 {@code authentication} 头的表单 POST，结果回调到主线程。
 */
public final class DailyHttp {

    /**
     * One client serves every call, so connections and threads are reused; a connect gives up
     * after 10 seconds and a read after 20.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    /**
     * Bound to the main looper, so every Listener callback runs on the UI thread.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private DailyHttp() {
    }

    public interface Listener {
        /**
         * success receives the JSON text of the data object. A JSONException thrown from it is
         * caught by post and reported as a parse failure.
         */
        void success(String data) throws JSONException;

        void failure(String errorMsg);
    }

    /**
     * "Bearer " + Base64(App-ID-渠道-none-0-0)
     */
    private static String authHeader() {
        // The header is rebuilt for each request from the application context and the install
        // channel.
        Context context = MyApplication.context;
        String channel = WalleChannelReader.getChannel(context);
        String raw = context.getString(R.string.myAppId) + "-" + channel + "-none-0-0";
        // NO_WRAP keeps the Base64 text on one line, because a line break is not valid inside a
        // header value.
        return "Bearer " + Base64.encodeToString(raw.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The url goes through RetrofitServiceManager.origin before it is used, and the form body
     * carries exactly one key/value pair.
     */
    public static void post(String url, String key, String value, Listener listener) {
        FormBody body = new FormBody.Builder()
                .add(key, value)
                .build();
        Request req = new Request.Builder()
                .url(RetrofitServiceManager.origin(url))
                .header("authentication", authHeader())
                .post(body)
                .build();
        CLIENT.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                HANDLER.post(() -> listener.failure("获取数据失败"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response on every path, including the early
                // returns.
                try (Response r = response) {
                    if (!r.isSuccessful() || r.body() == null) {
                        HANDLER.post(() -> listener.failure("获取数据失败"));
                        return;
                    }
                    // The body is read here on the network thread. It can be consumed only once; a
                    // read that breaks off is reported as a failure.
                    final String responseBody;
                    try {
                        responseBody = r.body().string();
                    } catch (IOException e) {
                        onFailure(call, e);
                        return;
                    }
                    // 只把 data 部分以 json 字符串交给调用方
                    HANDLER.post(() -> {
                        try {
                            JSONObject json = new JSONObject(responseBody);
                            // optInt gives 0 when code is missing or not a number, so such a reply
                            // also takes the failure branch.
                            int code = json.optInt("code");
                            if (code != 200) {
                                listener.failure("获取每日推荐失败，请稍后重试");
                                return;
                            }
                            // getJSONObject throws when data is missing or is not an object, and
                            // that lands in the catch as a parse failure.
                            JSONObject data = json.getJSONObject("data");
                            listener.success(data.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.failure("数据解析失败");
                        }
                    });
                }
            }
        });
    }
}
