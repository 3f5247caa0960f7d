/*
 * Gives static access to the application context from MyApplication and inflates layouts with it;
 * with no parent, the root view's layout attributes are not applied.
 */
package com.qualezo.treatmentsystem.util;

import android.content.Context;
import android.view.View;

import com.qualezo.treatmentsystem.application.MyApplication;

/**
 * 获取Context上下文和根据资源文件加载指定的布局文件
 *
 */
public class AppContextUtils {
    public static Context getContext() {
        return MyApplication.getAppContext();
    }

    public static View inflateView(int resId) {
        return View.inflate(getContext(), resId, null);
    }

}
