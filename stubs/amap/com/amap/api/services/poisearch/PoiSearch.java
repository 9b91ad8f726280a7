// Stand-in for AMap search's PoiSearch (com.amap.api.services.poisearch, search 7.9.0), whose
// servers can't be had here: a keyword search of the place table the cloud stand-in keeps
// (standin.amap.Places), within the bound when one is set, answered on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.amap.Places;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;

        public Query(String query, String category) {
            this(query, category, null);
        }

        public Query(String query, String category, String city) {
            this.queryString = query;
            this.category = category;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int range;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.range = radiusInMeters;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return range;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        Map<String, String> params = new HashMap<>();
        // This stub never sends the query's category, though AMap's PoiSearch filters by it as the
        // POI type.
        params.put("keywords", query.getQueryString());
        params.put("city", query.getCity());
        if (bound != null) {
            params.put("location", bound.getCenter().getLatitude() + "," + bound.getCenter().getLongitude());
            params.put("radius", String.valueOf(bound.getRange()));
        }
        Query asked = query;
        SearchBound askedBound = bound;
        Places.query("/places/search", params, places -> {
            ArrayList<PoiItem> items = new ArrayList<>();
            for (JSONObject place : places == null ? new ArrayList<JSONObject>() : places) {
                PoiItem item = new PoiItem(place.optString("id"),
                        new LatLonPoint(place.optDouble("lat"), place.optDouble("lng")),
                        place.optString("name"), place.optString("address"));
                item.setProvinceName(place.optString("province"));
                item.setProvinceCode(place.optString("province_code"));
                item.setCityName(place.optString("city"));
                items.add(item);
            }
            if (listener != null) {
                // The answer is one page of size 20 whatever the number of matches, with a page
                // count of 0 when empty and 1 otherwise; AMap splits its results into real pages.
                listener.onPoiSearched(PoiResult.createPagedResult(asked, askedBound, new ArrayList<>(),
                        new ArrayList<>(), 20, items.isEmpty() ? 0 : 1, items), places == null ? 1804 : 1000);
            }
        });
    }
}
