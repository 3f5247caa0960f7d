// Stand-in for the AMap 3D map SDK (a renderer, not served): what a new marker shows.
package com.amap.api.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title, snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    /**
     * The icon is dropped; the real options draw the marker with it.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
