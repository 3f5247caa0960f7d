// Stand-in for the page analytics agent (a service, not served): the page calls are accepted and nothing is sent.
package com.analytics.agent;

import android.content.Context;

public class PageStatistics {
    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageResume(Context context) {
    }

    public static void onPagePause(Context context) {
    }
}
