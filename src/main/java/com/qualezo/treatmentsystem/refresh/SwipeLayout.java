/*
 * Pull-to-refresh layout that stops load-more once it is told there is no more data. Load requests
 * are then refused with a toast until the next refresh clears the flag.
 */
package com.qualezo.treatmentsystem.refresh;

import android.content.Context;
import android.util.AttributeSet;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.qualezo.treatmentsystem.util.DoctorDataHelper;

/**
 * 下拉刷新、上拉加载布局（内容是id为swipe_target的子控件）。没有更多数据后上拉只提示，下次刷新时恢复。
 */
public class SwipeLayout extends SwipeToLoadLayout {
    private boolean noMoreData;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Only starting a refresh clears the flag; ending a refresh leaves it as it is.
        if (refreshing) {
            noMoreData = false;
        }
        super.setRefreshing(refreshing);
    }

    @Override
    public void setLoadingMore(boolean loadingMore) {
        // Stopping a load (false) always passes through, so an active load can still end while the
        // flag is set.
        if (loadingMore && noMoreData) {
            DoctorDataHelper.showToast(getContext(), "没有更多数据了");
            return;
        }
        super.setLoadingMore(loadingMore);
    }
}
