/*
 * Declares the Retrofit endpoints for the copywriting catalog, cloud collection fetch and merge,
 * and paged video search, along with the plain classes Gson maps their JSON into. get() builds the
 * service through the shared RetrofitServiceManager. SyncBatch fills a Batch with Op entries for
 * merge. The CloudResult reply carries the server's items, any conflicting keys, and a revision
 * number.
 */
package com.yc.copywriting.feature;

import com.yc.copywriting.entity.TypeEntity;
import com.yc.copywriting.storage.SavedRecord;
import com.yunchuan.mylibrary.bean.v2.PageResult;
import com.yunchuan.mylibrary.bean.v2.VideoItem;
import com.yunchuan.mylibrary.net.RetrofitServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface FeatureApi {
    @GET("/api/copywriting/catalog")
    Call<Catalog> catalog();

    @GET("/api/collections")
    Call<CloudResult> collections(@Header("Authorization") String bearer);

    @PUT("/api/collections")
    Call<CloudResult> merge(@Header("Authorization") String bearer, @Body Batch batch);

    /**
     * classId is sent as a long query parameter and page as an int, so callers choose the page
     * numbering.
     */
    @GET("/api/content/videos")
    Call<PageResult<VideoItem>> search(@Query("key") String kw, @Query("scene") String scene, @Query("class_id") long classId, @Query("page") int page);

    /**
     * Takes the implementation from the RetrofitServiceManager singleton rather than configuring
     * its own Retrofit instance.
     */
    static FeatureApi get() { return RetrofitServiceManager.getInstance().create(FeatureApi.class); }

    final class Catalog { public List<TypeEntity> categories; public List<Scene> scenes; }
    final class Scene { public String id; public String name; public List<Long> class_ids; }
    final class Batch { public List<Op> ops = new ArrayList<>(); }
    final class Op {
        /**
         * Field names are snake_case because Gson writes them as-is into the request body;
         * SyncBatch sets base_version to the record's local version and op_id from
         * LibraryStore.opID.
         */
        public String op_id, key, kind; public Map<String, String> payload; public List<String> tags;
        public boolean deleted; public long base_version, created_at;
    }
    final class CloudResult { public List<SavedRecord> items; public List<String> conflicts; public long revision; }
}
