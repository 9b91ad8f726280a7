// Stand-in for AMap search's GeocodeSearch (com.amap.api.services.geocoder, search 7.9.0), whose
// servers can't be had here: reverse geocoding answers with the place of the cloud stand-in's
// place table (standin.amap.Places) nearest the point, on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import standin.amap.Places;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        Map<String, String> params = new HashMap<>();
        // This stub uses only the query's point; the AMap search SDK also applies the query's
        // radius and coordinate type.
        params.put("location", query.getPoint().getLatitude() + "," + query.getPoint().getLongitude());
        Places.query("/places/regeo", params, places -> {
            RegeocodeAddress address = new RegeocodeAddress();
            if (places != null && !places.isEmpty()) {
                JSONObject place = places.get(0);
                address.setFormatAddress(place.optString("address"));
                address.setProvince(place.optString("province"));
                address.setCity(place.optString("city"));
                address.setTownship(place.optString("township"));
                address.setBuilding(place.optString("building"));
            }
            if (listener != null) {
                listener.onRegeocodeSearched(new RegeocodeResult(query, address), places == null ? 1804 : 1000);
            }
        });
    }
}
