package com.yunchuan.mylibrary.bean.v2;

/**
 * An ad for one position.
 */
public class AdItem {
    public long id;
    public String position;
    public String image;
    public String link;
}
