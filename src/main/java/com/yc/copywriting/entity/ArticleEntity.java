/*
 * Serializable record of one daily article: its text, author, audio, title and image. Equality and
 * hashing use only day, so two entries with the same day match in sets and maps even when their
 * other fields differ.
 */
package com.yc.copywriting.entity;

import com.yc.basis.utils.MyLog;

import java.io.Serializable;
import java.util.Objects;

public class ArticleEntity implements Serializable {

    public String day;
    public String value;
    public String author;
    //语音
    public String music;
    //语音的作者
    public String singer;
    //标题
    public String title;
    public String image;

    /**
     * 覆写该方法，使得当比较两篇文章时，如果日期相同就认为这两篇文章相同
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ArticleEntity that = (ArticleEntity) o;
        // Each comparison that gets past the class check writes a log line.
        MyLog.i("比较"+day+"_____"+that.day+"++++");
        return Objects.equals(day, that.day);
    }

    /**
     * 日期相同则哈希码一样
     */
    @Override
    public int hashCode() {
        return Objects.hash(day);
    }
}
