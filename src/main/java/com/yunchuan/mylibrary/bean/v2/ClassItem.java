/*
 * Public-field holder for one content category: its id, parent id and name.
 */
package com.yunchuan.mylibrary.bean.v2;

/**
 * A content category.
 */
public class ClassItem {
    public long id;
    public long parent_id;
    public String name;
}
