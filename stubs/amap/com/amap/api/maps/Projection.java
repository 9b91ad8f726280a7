// Stand-in for AMap's Projection (com.amap.api.maps, in the navi-3dmap 10.0.800 jar): screen
// points to coordinates in Web Mercator (256-pixel tiles) around the camera of the AMap stand-in.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;

public class Projection {
    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int pixelX;
    private final int pixelY;

    Projection(LatLng target, float zoom, int pixelX, int pixelY) {
        worldSize = 256 * Math.pow(2, zoom);
        centreX = (target.longitude + 180) / 360 * worldSize;
        double sin = Math.sin(Math.toRadians(target.latitude));
        centreY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        this.pixelX = pixelX;
        this.pixelY = pixelY;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centreX + point.x - pixelX;
        double y = centreY + point.y - pixelY;
        double lng = x / worldSize * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(lat, lng);
    }
}
