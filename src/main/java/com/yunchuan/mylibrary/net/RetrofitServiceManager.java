package com.yunchuan.mylibrary.net;

import android.os.Handler;
import android.os.Looper;

import com.yunchuan.mylibrary.MyLibraryApp;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit (Gson, RxJava2) on OkHttp for every service; each request carries the stored token
 * unless it names its own Authorization header.
 */
public class RetrofitServiceManager {
    private static final String BASE_URL = "https://api.copywriting.example/";
    /**
     * The one origin setting: when the system property is set (for example
     * http://127.0.0.1:8080), every remote origin the app names is pointed at it.
     */
    public static final String ORIGIN_PROPERTY = "copywriting.origin";
    private static RetrofitServiceManager instance;
    private final Retrofit retrofit;

    private RetrofitServiceManager() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    String token = MyLibraryApp.app == null ? "" : MyLibraryApp.app
                            .getSharedPreferences("basis", 0).getString("token", "");
                    if (request.header("Authorization") == null && token != null && !token.isEmpty()) {
                        request = request.newBuilder().header("Authorization", "Bearer " + token).build();
                    }
                    return chain.proceed(request);
                })
                .build();
        retrofit = new Retrofit.Builder()
                .baseUrl(origin(BASE_URL))
                .client(client)
                // Call.enqueue answers on the main thread, as Retrofit does on Android.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static synchronized RetrofitServiceManager getInstance() {
        if (instance == null) instance = new RetrofitServiceManager();
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /**
     * Replaces the scheme, host and port of url with the origin setting, when it is set.
     */
    public static String origin(String url) {
        String origin = System.getProperty(ORIGIN_PROPERTY);
        if (origin == null || origin.isEmpty()) return url;
        int start = url.indexOf("://") + 3;
        int end = url.indexOf('/', start);
        return origin.replaceAll("/+$", "") + (end < 0 ? "/" : url.substring(end));
    }
}
