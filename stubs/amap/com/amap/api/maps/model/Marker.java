// Stand-in for AMap's Marker (com.amap.api.maps.model, in the navi-3dmap 10.0.800 jar): a marker
// of the AMap stand-in, placed at a coordinate or pinned to a screen pixel.
package com.amap.api.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private int pixelX = -1;
    private int pixelY = -1;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void setPositionByPixels(int x, int y) {
        pixelX = x;
        pixelY = y;
    }
}
