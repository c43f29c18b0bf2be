package com.yunchuan.mylibrary.bean.v2;

/**
 * One content item: its text as title, the picture url and its thumbnail.
 */
public class VideoItem {
    private long id;
    private String title;
    private String url;
    private String thumb_url;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getThumb_url() {
        return thumb_url;
    }
}
