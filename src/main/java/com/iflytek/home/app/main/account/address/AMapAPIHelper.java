/*
 * Lazily created singleton that wraps two asynchronous AMap search services: reverse geocoding of
 * a coordinate into an address, and keyword search for points of interest. Each call builds a
 * fresh search object, attaches the caller's listener and starts the request, so results arrive
 * only through that listener. The POI overloads all lead to the six-argument searchPOI, which adds
 * a city filter and a circular bound only when those arguments are given. The helper also keeps a
 * city code for callers to store and read.
 */
package com.iflytek.home.app.main.account.address;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;

public class AMapAPIHelper {
    /**
     * Created on the first getInstance call and then shared for the life of the process.
     */
    private static AMapAPIHelper instance;

    /**
     * Kept only for callers through the getter and setter; no search here reads it.
     */
    private String cityCode;

    private AMapAPIHelper() {
    }

    public static AMapAPIHelper getInstance() {
        if (instance == null) instance = new AMapAPIHelper();
        return instance;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void getLocationInfo(Context context, double lat, double lng, GeocodeSearch.OnGeocodeSearchListener onGeocodeSearchListener) {
        // Reverse-geocodes within 200 meters of the point in AMap's own coordinate system; the
        // listener receives the result asynchronously.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lng), 200, "autonavi");
        GeocodeSearch geocoderSearch = new GeocodeSearch(context);
        geocoderSearch.setOnGeocodeSearchListener(onGeocodeSearchListener);
        geocoderSearch.getFromLocationAsyn(query);
    }

    public void getLocationInfo(Context context, Location location, GeocodeSearch.OnGeocodeSearchListener onGeocodeSearchListener) {
        // Builds the same query as the coordinate overload, taking latitude and longitude from an
        // android.location.Location.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(location.getLatitude(), location.getLongitude()), 200, "autonavi");
        GeocodeSearch geocoderSearch = new GeocodeSearch(context);
        geocoderSearch.setOnGeocodeSearchListener(onGeocodeSearchListener);
        geocoderSearch.getFromLocationAsyn(query);
    }

    public void searchPOI(Context context, String keyword, LatLonPoint point, int radius, PoiSearch.OnPoiSearchListener onPoiSearchListener) {
        // Searches with no city restriction.
        searchPOI(context, keyword, point, radius, null, onPoiSearchListener);
    }

    public void searchPOI(Context context, String keyword, LatLonPoint point, int radius, String city, PoiSearch.OnPoiSearchListener onPoiSearchListener) {
        PoiSearch.Query query;
        // An empty or null city builds a query with no city; the empty second argument leaves the
        // POI category unfiltered.
        if (TextUtils.isEmpty(city))
            query = new PoiSearch.Query(keyword, "");
        else
            query = new PoiSearch.Query(keyword, "", city);

        // A new PoiSearch is made on each call, so concurrent searches each report to their own
        // listener.
        PoiSearch poiSearch = new PoiSearch(context, query);
        // A bound needs both a point and a positive radius; with radius 0 or a null point the
        // search runs unbounded.
        if (radius > 0 && point != null) { // limit the search to the given radius around the point
            poiSearch.setBound(new PoiSearch.SearchBound(point, radius));
        }
        poiSearch.setOnPoiSearchListener(onPoiSearchListener);
        poiSearch.searchPOIAsyn();
    }

    public void searchPOI(Context context, String keyword, String city, PoiSearch.OnPoiSearchListener onPoiSearchListener) {
        // Searches within a city with no bound: the null point and radius 0 make the bound step
        // skip.
        searchPOI(context, keyword, null, 0, city, onPoiSearchListener);
    }


    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    /**
     * No-op listener, so callers can subclass it and override only the callback they need.
     */
    public static class SimpleSearchListener implements PoiSearch.OnPoiSearchListener {
        @Override
        public void onPoiSearched(PoiResult poiResult, int i) {
        }

        @Override
        public void onPoiItemSearched(PoiItem poiItem, int i) {
        }
    }
}
