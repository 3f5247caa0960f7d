// Stand-in for the AMap location SDK (a device, not served): startLocation gives one fix on the main thread, at the position
// set by the system properties amap.lat, amap.lon and amap.city (default: Beijing), or failed with the error code amap.error.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private final Runnable fix = new Runnable() {
        @Override
        public void run() {
            AMapLocation location = new AMapLocation("gps");
            location.setLatitude(Double.parseDouble(System.getProperty("amap.lat", "39.908")));
            location.setLongitude(Double.parseDouble(System.getProperty("amap.lon", "116.397")));
            location.setTime(System.currentTimeMillis());
            location.setCity(System.getProperty("amap.city", "北京市"));
            location.setErrorCode(Integer.parseInt(System.getProperty("amap.error", "0")));
            if (listener != null) listener.onLocationChanged(location);
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /**
     * The option is ignored here; the real client follows it, for example locating again and again
     * unless setOnceLocation(true) is set.
     */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void startLocation() {
        handler.post(fix);
    }

    public void stopLocation() {
        handler.removeCallbacks(fix);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
