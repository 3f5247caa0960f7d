/*
 * Builds a FrameLayout that holds a loading view, an empty view, an error view and a subclass's
 * content view, and showPage() makes at most one of them visible according to state. Subclasses
 * set state in their request callbacks and then call showPage(). A state value outside 0 to 4
 * hides all four views.
 */
package com.qualezo.treatmentsystem.page;

import android.view.View;
import android.widget.FrameLayout;

import com.qualezo.treatmentsystem.R;
import com.qualezo.treatmentsystem.util.AppContextUtils;

/**
 * 带加载中、空、错误、成功四种状态的页面。state：0/1 加载中，2 空，3 错误，4 成功。
 * 子类的createView()已经发出第一次请求，所以show()/initPage()只刷新界面状态。
 */
public abstract class BasePage extends BasePage2 {
    protected View rootView;
    protected int state = 0;
    private View loadingView;
    private View emptyView;
    private View errorView;
    private View successView;

    public abstract View createView();

    public abstract void loadData();

    /**
     * This method does not set rootView. Subclasses assign the returned layout to rootView
     * themselves, because getRootView returns that field.
     */
    public View createRootView() {
        FrameLayout layout = new FrameLayout(AppContextUtils.getContext());
        loadingView = AppContextUtils.inflateView(R.layout.layout_loading);
        emptyView = AppContextUtils.inflateView(R.layout.layout_empty_record);
        errorView = AppContextUtils.inflateView(R.layout.layout_error);
        // Reload goes back to the loading view before calling loadData, so the loading view shows
        // while the subclass requests again.
        errorView.findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                state = 0;
                showPage();
                loadData();
            }
        });
        layout.addView(loadingView);
        layout.addView(emptyView);
        layout.addView(errorView);
        successView = createView();
        layout.addView(successView);
        return layout;
    }

    public void show() {
        showPage();
    }

    public void initPage() {
        showPage();
    }

    /**
     * Requires createRootView to have run, since the three status views are created there.
     */
    public void showPage() {
        loadingView.setVisibility(state == 0 || state == 1 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
        // successView is whatever createView returned, and that may be null.
        if (successView != null) {
            successView.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Overrides BasePage2 to return rootView instead of view.
     */
    @Override
    public View getRootView() {
        return rootView;
    }
}
