// Stand-in for Mob ShareSDK (a sharing service, not served): initialisation is accepted and does nothing.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    /**
     * Empty here; ShareSDK's initSDK sets up the sharing framework.
     */
    public static void initSDK(Context context) {
    }
}
