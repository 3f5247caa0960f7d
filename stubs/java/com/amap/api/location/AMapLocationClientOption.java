// Stand-in for the AMap location SDK (a device, not served): the fix options; the stand-in device always gives one fix.
package com.amap.api.location;

public class AMapLocationClientOption {
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        return this;
    }

    /**
     * Ignored here; the real option makes fixes carry an address.
     */
    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        return this;
    }

    public enum AMapLocationMode {
        Hight_Accuracy
    }
}
