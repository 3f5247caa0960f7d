// Stand-in for the AMap 3D map SDK (a renderer, not served): a camera move (target and zoom; null or NaN keeps the current one).
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
