// Stand-in for the AMap location SDK (a device, not served): a position fix with its city.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private String city = "";
    private int errorCode;

    public AMapLocation(String provider) {
        super(provider);
    }

    void setCity(String city) {
        this.city = city;
    }

    void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() { return errorCode; }

    public String getErrorInfo() { return errorCode == 0 ? "success" : "no fix"; }

    /**
     * These return fixed values in this stub, whereas AMap fills location type, country and
     * address parts from each fix.
     */
    public int getLocationType() { return 1; }

    public String getCountry() { return "中国"; }

    public String getCity() { return city; }

    public String getAddress() { return ""; }

    public String getProvince() { return ""; }

    public String getDistrict() { return ""; }

    public String getStreet() { return ""; }

    public String getStreetNum() { return ""; }

    public String getCityCode() { return ""; }

    public String getAdCode() { return ""; }

    public String getAoiName() { return ""; }

    public String getBuildingId() { return ""; }

    public String getFloor() { return ""; }
}
