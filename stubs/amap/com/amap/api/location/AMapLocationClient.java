// Stand-in for AMap's location client (com.amap.api.location, in the navi-3dmap 10.0.800 jar),
// whose positioning servers can't be had here. Like AMap 10 it refuses to be built before the
// privacy calls (updatePrivacyShow, updatePrivacyAgree), which it keeps in the app's own
// preferences. The fix comes from the platform's GPS provider (a test sets it through the
// LocationManager); its address, province, city and building come from the nearest place of the
// cloud stand-in's place table (standin.amap.Places). Fixes reach the listener on the main thread.
package com.amap.api.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import standin.amap.Places;

@SuppressLint("MissingPermission")
public class AMapLocationClient {
    private static final String PRIVACY = "amap_privacy";

    private final LocationManager locationManager;
    private final LocationListener gps = this::locate;
    private AMapLocationListener listener;
    private long interval = 2000;
    private boolean started;

    public AMapLocationClient(Context context) throws Exception {
        SharedPreferences privacy = context.getSharedPreferences(PRIVACY, Context.MODE_PRIVATE);
        if (!privacy.getBoolean("shown", false) || !privacy.getBoolean("agreed", false)) {
            throw new Exception("the privacy terms are not shown and agreed (updatePrivacyShow, updatePrivacyAgree)");
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        context.getSharedPreferences(PRIVACY, Context.MODE_PRIVATE).edit().putBoolean("shown", isContains && isShow).apply();
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        context.getSharedPreferences(PRIVACY, Context.MODE_PRIVATE).edit().putBoolean("agreed", isAgree).apply();
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        interval = option.getInterval();
    }

    public void startLocation() {
        started = true;
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0f, gps, Looper.getMainLooper());
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            locate(last);
        }
    }

    public void stopLocation() {
        started = false;
        locationManager.removeUpdates(gps);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void locate(Location fix) {
        Map<String, String> params = new HashMap<>();
        params.put("location", fix.getLatitude() + "," + fix.getLongitude());
        Places.query("/places/regeo", params, places -> {
            if (!started || listener == null) return;
            AMapLocation location = new AMapLocation(fix);
            if (places != null && !places.isEmpty()) {
                JSONObject place = places.get(0);
                location.setAddress(place.optString("address"));
                location.setDescription(place.optString("name"));
                location.setProvince(place.optString("province"));
                location.setCity(place.optString("city"));
                location.setBuildingId(place.optString("building"));
            }
            listener.onLocationChanged(location);
        });
    }
}
