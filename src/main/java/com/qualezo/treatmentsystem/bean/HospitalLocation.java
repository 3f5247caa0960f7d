/*
 * A location entry made through its constructor. Coordinates are strings with getters and setters.
 * The name can be set but has no getter, and type and order are set only by the constructor, with
 * no accessors.
 */
package com.qualezo.treatmentsystem.bean;

public class HospitalLocation {

    private String hosName;
    private String hosLon;
    private String hosLat;
    /**
     * type and order can be read only inside this class.
     */
    private int type;
    private int order;

    public HospitalLocation(String hosName, String hosLon, String hosLat, int type, int order) {
        this.hosName = hosName;
        this.hosLon = hosLon;
        this.hosLat = hosLat;
        this.type = type;
        this.order = order;
    }

    /**
     * hosName can be changed here, but this class offers no way to read it back.
     */
    public void setHosName(String hosName) {
        this.hosName = hosName;
    }

    public String getHosLon() {
        return hosLon;
    }

    public void setHosLon(String hosLon) {
        this.hosLon = hosLon;
    }

    public String getHosLat() {
        return hosLat;
    }

    public void setHosLat(String hosLat) {
        this.hosLat = hosLat;
    }
}
