/*
 * Declares the v2 backend's REST endpoints as a Retrofit interface. Each method maps an HTTP verb
 * and path to an RxJava Observable or Completable; HttpEngineV2 creates one instance and
 * subscribes to these streams. Request bodies are plain maps, so the caller chooses the JSON keys.
 * The three video calls share one path and are told apart only by their query parameters.
 */
package com.yc.basis.http.response;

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

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiServiceV2 {

    // ===== 认证 / 用户 / 会员 =====

    @POST("/api/auth/wechat")
    Observable<AuthResponse> wechatLogin(@Body Map<String, String> body);

    @POST("/api/auth/qq")
    Observable<AuthResponse> qqLogin(@Body Map<String, String> body);

    @POST("/api/auth/sms")
    Observable<Map<String, Object>> sendSmsCode(@Body Map<String, String> body);

    @POST("/api/auth/mobile")
    Observable<AuthResponse> mobileLogin(@Body Map<String, String> body);

    @POST("/api/auth/password")
    Observable<AuthResponse> passwordLogin(@Body Map<String, String> body);

    @GET("/api/user/profile")
    Observable<ProfileResponse> getProfile();

    @POST("/api/account/cancel")
    Observable<Map<String, Object>> cancelAccount();

    // ===== 支付 =====

    @POST("/api/order/create")
    Observable<OrderCreateResponse> createOrder(@Body Map<String, Object> body);

    /**
     * The order number is sent as the order_no query parameter rather than in a body.
     */
    @GET("/api/order/query")
    Observable<OrderQueryResponse> queryOrder(@Query("order_no") String orderNo);

    // ===== 套餐 / 设置 =====

    @GET("/api/packages")
    Observable<PackageListResponse> getPackages();

    @GET("/api/settings")
    Observable<SettingsResponse> getSettings();

    // ===== 内容 =====

    @GET("/api/content/classes")
    Observable<PageResult<ClassItem>> getClasses(@Query("parent_id") long parentId, @Query("page") int page);

    /**
     * getVideos, getVideo and findVideos share this path and differ only in the query parameters
     * sent: class_id with page, id, or key. Each is typed as a PageResult, so even the single-id
     * lookup arrives as a page.
     */
    @GET("/api/content/videos")
    Observable<PageResult<VideoItem>> getVideos(@Query("class_id") long classId, @Query("page") int page);

    @GET("/api/content/videos")
    Observable<PageResult<VideoItem>> getVideo(@Query("id") long id);

    @GET("/api/content/videos")
    Observable<PageResult<VideoItem>> findVideos(@Query("key") String keyword);

    // ===== 广告 =====

    @GET("/api/ads")
    Observable<AdsResponse> getAds(@Query("position") String position);

    /**
     * Returns a Completable, so no response body is read and only success or failure reaches the
     * subscriber.
     */
    @POST("/api/ads/report")
    Completable reportAd(@Body Map<String, Object> body);

    /**
     * Envelope for the ads reply, whose list sits in the data field. HttpEngineV2.getAds unwraps
     * it through getData, so callers receive only the list.
     */
    class AdsResponse {
        private List<AdItem> data;

        public List<AdItem> getData() {
            return data;
        }
    }
}
