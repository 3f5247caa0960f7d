// Stand-in for the AMap 3D map SDK (a renderer, not served): a marker icon.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
}
