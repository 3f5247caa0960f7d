/*
 * Keeps a page's view; BasePage overrides getRootView to return rootView instead of this field.
 */
package com.qualezo.treatmentsystem.page;

import android.view.View;

/**
 * 页面基类：子类把自己的界面赋给view，PageAdapter通过getRootView取出。
 */
public abstract class BasePage2 {
    protected View view;

    public View getRootView() {
        return view;
    }
}
