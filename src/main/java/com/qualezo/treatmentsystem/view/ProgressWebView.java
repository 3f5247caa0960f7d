/*
 * WebView with a thin horizontal progress bar over its top edge that tracks page loading and hides
 * when loading is done. JavaScript is enabled, and clicked links open inside this view.
 */
package com.qualezo.treatmentsystem.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * 顶部带加载进度条的WebView，页面内的链接在本控件中打开。
 */
public class ProgressWebView extends WebView {
    private ProgressBar progressBar;

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Full width and 8 pixels high; LayoutParams sizes are in pixels, not dp.
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 8));
        addView(progressBar);
        getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes clicked links load in this view instead of leaving the app.
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides at 100 and shows again on any lower value, so every new load
                // brings it back.
                progressBar.setVisibility(newProgress == 100 ? GONE : VISIBLE);
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });
    }
}
