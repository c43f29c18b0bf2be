/*
 * Drives a paged list: refresh and loadMore set pageIndex and the loading flag, then call getData,
 * and the subclass's request reports back through httpListener. The listener clears the flags and
 * forwards the result to onSuccess or onFailure. The loading flag keeps a second loadMore from
 * starting before the first answer arrives, and noMore stops paging after an empty page until
 * refresh resets it.
 */
package com.yc.basis.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.yc.basis.R;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.utils.Toaster;

import java.util.List;

/**
 * A paged list: pulling down reloads page 1, reaching the end of R.id.rlv_refresh loads the next
 * page. getData asks for pageIndex and answers through httpListener; an empty next page ends
 * paging until the next refresh.
 */
public abstract class BaseRefreshFragment extends BaseFragment {
    protected int pageIndex = 1;
    private boolean loading, noMore;
    private SwipeRefreshLayout refresh;

    protected final BaseHttpListener httpListener = new BaseHttpListener() {
        @Override
        public void success(Object entity) {
            finish();
            // Page 1 counts as a refresh, so a loadMore answer is told apart only by pageIndex
            // being above 1.
            boolean isRefresh = pageIndex == 1;
            // Only a List answer can end paging; an empty page 1 is passed on without setting
            // noMore.
            if (!isRefresh && entity instanceof List && ((List<?>) entity).isEmpty()) {
                noMore = true;
                Toaster.toast("没有更多了");
            }
            onSuccess(isRefresh, entity);
        }

        @Override
        public void error(String msg) {
            finish();
            // Steps back so the failed page is asked for again: page 3 fails, pageIndex goes to 2,
            // and the next loadMore asks for 3.
            if (pageIndex > 1) pageIndex--;
            onFailure(msg);
        }
    };

    @Override
    protected View content(View layout) {
        refresh = new SwipeRefreshLayout(layout.getContext());
        refresh.addView(layout);
        refresh.setOnRefreshListener(this::refresh);
        RecyclerView list = layout.findViewById(R.id.rlv_refresh);
        // Looked up only inside the given layout; a layout without this id never triggers loadMore
        // on scroll.
        if (list != null) list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy > 0 limits this to downward scrolls that have reached the bottom.
                if (dy > 0 && !recyclerView.canScrollVertically(1)) loadMore();
            }
        });
        return refresh;
    }

    private void finish() {
        loading = false;
        removeLoadLayout();
        if (refresh != null) refresh.setRefreshing(false);
    }

    /**
     * With isClose true the pull-down refresh is switched off.
     */
    protected void closeRefresh(boolean isClose) {
        if (refresh != null) refresh.setEnabled(!isClose);
    }

    public void refresh() {
        pageIndex = 1;
        noMore = false;
        loading = true;
        getData();
    }

    public void loadMore() {
        if (loading || noMore) return;
        pageIndex++;
        loading = true;
        getData();
    }

    protected abstract void getData();

    protected abstract void onSuccess(boolean isRefresh, Object obj);

    protected abstract void onFailure(String error);
}
