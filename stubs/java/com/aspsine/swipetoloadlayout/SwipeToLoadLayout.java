// Stand-in for Aspsine SwipeToLoadLayout (not served): a pull down at the top refreshes, a push up at the bottom loads more.
package com.aspsine.swipetoloadlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SwipeToLoadLayout extends FrameLayout {
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshEnabled = true, loadMoreEnabled = true, refreshing, loadingMore;
    private float downY;

    public SwipeToLoadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setRefreshEnabled(boolean enable) {
        refreshEnabled = enable;
    }

    public void setLoadMoreEnabled(boolean enable) {
        loadMoreEnabled = enable;
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshing && (this.refreshing || !refreshEnabled || loadingMore)) return;
        this.refreshing = refreshing;
        if (refreshing && refreshListener != null) refreshListener.onRefresh();
    }

    public void setLoadingMore(boolean loadingMore) {
        if (loadingMore && (this.loadingMore || !loadMoreEnabled || refreshing)) return;
        this.loadingMore = loadingMore;
        if (loadingMore && loadMoreListener != null) loadMoreListener.onLoadMore();
    }

    private boolean canScroll(int direction) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).canScrollVertically(direction)) return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dy = ev.getY() - downY;
            // A fixed 64 dp swipe on release starts it here; the real layout drags its header or
            // footer view and triggers past that view's height.
            float trigger = 64 * getResources().getDisplayMetrics().density;
            if (dy > trigger && !canScroll(-1)) {
                setRefreshing(true);
            } else if (-dy > trigger && !canScroll(1)) {
                setLoadingMore(true);
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
