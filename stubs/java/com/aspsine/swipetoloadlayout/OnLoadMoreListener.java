// Stand-in for Aspsine SwipeToLoadLayout (not served): the load-more listener.
package com.aspsine.swipetoloadlayout;

public interface OnLoadMoreListener {
    void onLoadMore();
}
