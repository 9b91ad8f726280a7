// Stand-in for AMap's CameraUpdate (com.amap.api.maps, in the navi-3dmap 10.0.800 jar): the new
// target and zoom of a camera move, either left unset (null, NaN).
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
