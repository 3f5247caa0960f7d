// Stand-in for Aspsine SwipeToLoadLayout (not served): the refresh listener.
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {
    void onRefresh();
}
