package com.yunchuan.mylibrary.bean.v2;

import java.util.List;

/**
 * One page of a paged list and whether another page follows.
 */
public class PageResult<T> {
    private List<T> data;
    private boolean has_more;

    public List<T> getData() {
        return data;
    }

    public boolean hasMore() {
        return has_more;
    }
}
