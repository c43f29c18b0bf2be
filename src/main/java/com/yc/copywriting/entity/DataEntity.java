/*
 * Serializable video item holding its address, preview image, title text and a collected flag.
 * Equality and hashing use only id, which lets a freshly built item match an equal one already in
 * the saved collection.
 */
package com.yc.copywriting.entity;

import java.io.Serializable;
import java.util.Objects;

public class DataEntity implements Serializable {

    public int id;
    public String photo;
    public String value;
    public boolean collect;
    // 视频预览图地址
    public String preview;

    /**
     * 覆写该方法，使得当比较两篇文章时，如果id相同就认为这两篇文章相同
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataEntity that = (DataEntity) o;
        return id == that.id;
    }

    /**
     * id相同则哈希码一样
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
