/*
 * Static facade over ApiServiceV2 that hides the request format from callers. Each public method
 * packs its arguments into a HashMap body or query values and calls the matching endpoint. It then
 * passes the resulting Observable to setSubscribe, which runs the request on the IO scheduler and
 * delivers results to the given BaseObserver on the Android main thread. The single api instance
 * is built from RetrofitServiceManager when the class is loaded and is shared by every call. Two
 * calls reshape their stream before subscribing: getAds unwraps the list from its envelope, and
 * reportAd turns a Completable into an Observable.
 */
package com.yc.basis.http.response;

import android.os.Build;

import com.yunchuan.mylibrary.bean.v2.AdItem;
import com.yunchuan.mylibrary.bean.v2.AuthResponse;
import com.yunchuan.mylibrary.bean.v2.ClassItem;
import com.yunchuan.mylibrary.bean.v2.OrderCreateResponse;
import com.yunchuan.mylibrary.bean.v2.OrderQueryResponse;
import com.yunchuan.mylibrary.bean.v2.PackageListResponse;
import com.yunchuan.mylibrary.bean.v2.PageResult;
import com.yunchuan.mylibrary.bean.v2.ProfileResponse;
import com.yunchuan.mylibrary.bean.v2.SettingsResponse;
import com.yunchuan.mylibrary.bean.v2.VideoItem;
import com.yunchuan.mylibrary.net.RetrofitServiceManager;
import com.yunchuan.mylibrary.net.observer.BaseObserver;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpEngineV2 {

    /**
     * Created once during class initialisation, so RetrofitServiceManager must be ready before any
     * method here is first used.
     */
    private static final ApiServiceV2 api = RetrofitServiceManager.getInstance().create(ApiServiceV2.class);

    /**
     * Subscribing is what starts the request. subscribeOn keeps the network work off the caller's
     * thread, and observeOn moves every callback to the main thread so the observer can touch
     * views directly.
     */
    private static <T> void setSubscribe(Observable<T> observable, BaseObserver<T> observer) {
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(observer);
    }

    // ===== 认证 / 用户 / 会员 =====

    public static void wechatLogin(String code, String market, BaseObserver<AuthResponse> observer) {
        // The map keys are the field names sent in the request body, so renaming one changes what
        // the server receives.
        Map<String, String> body = new HashMap<>();
        body.put("code", code);
        body.put("market", market);
        setSubscribe(api.wechatLogin(body), observer);
    }

    public static void qqLogin(String accessToken, String market, BaseObserver<AuthResponse> observer) {
        Map<String, String> body = new HashMap<>();
        body.put("access_token", accessToken);
        body.put("market", market);
        setSubscribe(api.qqLogin(body), observer);
    }

    public static void sendSmsCode(String mobile, BaseObserver<Map<String, Object>> observer) {
        Map<String, String> body = new HashMap<>();
        body.put("mobile", mobile);
        setSubscribe(api.sendSmsCode(body), observer);
    }

    public static void mobileLogin(String mobile, String code, String market, BaseObserver<AuthResponse> observer) {
        Map<String, String> body = new HashMap<>();
        body.put("mobile", mobile);
        body.put("code", code);
        body.put("market", market);
        setSubscribe(api.mobileLogin(body), observer);
    }

    public static void passwordLogin(String account, String password, String market, BaseObserver<AuthResponse> observer) {
        Map<String, String> body = new HashMap<>();
        body.put("account", account);
        body.put("password", password);
        body.put("market", market);
        setSubscribe(api.passwordLogin(body), observer);
    }

    public static void getProfile(BaseObserver<ProfileResponse> observer) {
        setSubscribe(api.getProfile(), observer);
    }

    public static void cancelAccount(BaseObserver<Map<String, Object>> observer) {
        setSubscribe(api.cancelAccount(), observer);
    }

    // ===== 支付 =====

    public static void createOrder(long packageId, String method, String market, BaseObserver<OrderCreateResponse> observer) {
        Map<String, Object> body = new HashMap<>();
        // The long id is autoboxed to Long in an Object-valued map, which is why this body is
        // Map<String, Object> rather than Map<String, String>.
        body.put("package_id", packageId);
        body.put("method", method);
        body.put("market", market);
        setSubscribe(api.createOrder(body), observer);
    }

    public static void queryOrder(String orderNo, BaseObserver<OrderQueryResponse> observer) {
        setSubscribe(api.queryOrder(orderNo), observer);
    }

    // ===== 套餐 / 设置 =====

    public static void getPackages(BaseObserver<PackageListResponse> observer) {
        setSubscribe(api.getPackages(), observer);
    }

    public static void getSettings(BaseObserver<SettingsResponse> observer) {
        setSubscribe(api.getSettings(), observer);
    }

    // ===== 内容 =====

    public static void getClasses(long parentId, int page, BaseObserver<PageResult<ClassItem>> observer) {
        setSubscribe(api.getClasses(parentId, page), observer);
    }

    public static void getVideos(long classId, int page, BaseObserver<PageResult<VideoItem>> observer) {
        setSubscribe(api.getVideos(classId, page), observer);
    }

    public static void getVideo(long id, BaseObserver<PageResult<VideoItem>> observer) {
        setSubscribe(api.getVideo(id), observer);
    }

    public static void findVideos(String keyword, BaseObserver<PageResult<VideoItem>> observer) {
        setSubscribe(api.findVideos(keyword), observer);
    }

    // ===== 广告 =====

    public static void getAds(String position, BaseObserver<List<AdItem>> observer) {
        // map swaps the AdsResponse envelope for its data list before the observer sees it, which
        // is why the observer is typed on List<AdItem>.
        setSubscribe(api.getAds(position).map(ApiServiceV2.AdsResponse::getData), observer);
    }

    public static void reportAd(long adId, String event, String position,
                                String market, BaseObserver<Void> observer) {
        // Device details are nested as their own map under the device key. sdk_int is kept as an
        // int and the other values as strings.
        Map<String, Object> device = new HashMap<>();
        device.put("brand", Build.BRAND);
        device.put("model", Build.MODEL);
        device.put("sdk_int", Build.VERSION.SDK_INT);
        device.put("os_version", Build.VERSION.RELEASE);

        Map<String, Object> body = new HashMap<>();
        body.put("ad_id", adId);
        body.put("event", event);
        body.put("position", position);
        body.put("market", market);
        body.put("device", device);
        // toObservable on a Completable emits no items, so the observer only ever gets completion
        // or an error. The explicit Void type argument lets the stream fit BaseObserver<Void>.
        setSubscribe(api.reportAd(body).<Void>toObservable(), observer);
    }
}
