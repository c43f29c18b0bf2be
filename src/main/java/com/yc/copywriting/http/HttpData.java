/*
 * Maps the v2 video endpoints onto the app's DataEntity model. refreshPhoto looks up one video by
 * id, copies its url and thumbnail into the given entity, and then runs the callback whether the
 * lookup found it, came back empty or failed. wenanList fetches one page of a category and
 * converts each VideoItem into a DataEntity. It marks an item collected when the saved collection
 * already holds an equal entity.
 */
package com.yc.copywriting.http;

import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.http.response.HttpEngineV2;
import com.yc.basis.utils.DataUtils;
import com.yc.copywriting.entity.DataEntity;
import com.yc.copywriting.util.CollectUtils;
import com.yunchuan.mylibrary.bean.v2.PageResult;
import com.yunchuan.mylibrary.bean.v2.VideoItem;
import com.yunchuan.mylibrary.net.observer.BaseObserver;

import java.util.ArrayList;
import java.util.List;

public class HttpData {

    /**
     * 刷新视频地址与预览图
     */
    public static void refreshPhoto(DataEntity dataEntity, Runnable runnable){
        HttpEngineV2.getVideo(dataEntity.id, new BaseObserver<PageResult<VideoItem>>(){

            @Override
            public void onSuccess(PageResult<VideoItem> bean) {
                if (bean.getData() == null) {
                    // The callback runs on every outcome, so a caller can count on it to carry on.
                    runnable.run();
                    return;
                }
                for (VideoItem od : bean.getData()) {
                    // Only the first item whose id matches updates the entity; if none matches,
                    // photo and preview keep their old values.
                    if (od.getId() == dataEntity.id) {
                        dataEntity.photo = od.getUrl();
                        dataEntity.preview = od.getThumb_url();
                        break;
                    }
                }
                runnable.run();
            }

            @Override
            public void onFail(String msg) {
                runnable.run();
            }
        });
    }

    /**
     * 获取详细文章
     */
    public static void wenanList(String id, int page, BaseHttpListener httpListener){
        // A null, empty or non-numeric id falls back to category 0: "12" gives 12, while "abc"
        // gives 0.
        long cid = 0;
        if (!DataUtils.isEmpty(id)) {
            try { cid = Long.parseLong(id); } catch (NumberFormatException ignored) { }
        }
        HttpEngineV2.getVideos(cid, page, new BaseObserver<PageResult<VideoItem>>() {
            @Override
            public void onSuccess(PageResult<VideoItem> bean) {
                List<DataEntity> dataEntities = new ArrayList<>();
                if (bean.getData() != null) {
                    for (VideoItem d : bean.getData()) {
                        DataEntity dataEntity = new DataEntity();
                        // The long id is narrowed to int, and this int is what DataEntity equality
                        // and the collection lookup below compare.
                        dataEntity.id = (int) d.getId();
                        dataEntity.value = d.getTitle();
                        dataEntity.photo = d.getUrl();
                        dataEntity.preview = d.getThumb_url();
                        dataEntity.collect = CollectUtils.oneCollect.contains(dataEntity);
                        dataEntities.add(dataEntity);
                    }
                }
                // A reply with null data still reports success, with an empty list.
                httpListener.success(dataEntities);
            }
            @Override
            public void onFail(String msg) {
                httpListener.error(msg);
            }
        });
    }
}
