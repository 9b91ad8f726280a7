// Stand-in for AMap's map controller (com.amap.api.maps.AMap, in the navi-3dmap 10.0.800 jar),
// whose native renderer can't run under Robolectric: it keeps the camera (target and zoom) and the
// markers, pans the camera as a finger drags the map and tells the touch listener of every touch.
package com.amap.api.maps;

import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private OnMapTouchListener touchListener;
    private float lastX;
    private float lastY;
    LatLng target = new LatLng(39.90923, 116.397428);
    float zoom = 10;

    AMap(View view) {
        this.view = view;
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Projection getProjection() {
        return new Projection(target, zoom, view.getWidth() / 2, view.getHeight() / 2);
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) target = update.target;
        if (!Float.isNaN(update.zoom)) zoom = update.zoom;
    }

    void touch(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // The map follows the finger: the new centre is the point that lay where the drag began.
            android.graphics.Point from = new android.graphics.Point(
                    Math.round(view.getWidth() / 2f - (event.getX() - lastX)),
                    Math.round(view.getHeight() / 2f - (event.getY() - lastY)));
            target = getProjection().fromScreenLocation(from);
        }
        lastX = event.getX();
        lastY = event.getY();
        if (touchListener != null) {
            touchListener.onTouch(event);
        }
    }
}
