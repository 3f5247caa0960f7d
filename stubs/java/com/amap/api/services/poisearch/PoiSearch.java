// Stand-in for the AMap search SDK's POI keyword search (not served): searches the POI file named by the system property
// amap.pois (default stubs/amap/pois.json) by keyword and city, a page at a time; the result reaches the listener on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;
import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PoiSearch {
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        new Thread() {
            @Override
            public void run() {
                PoiResult result = null;
                int code = 1000;
                try {
                    result = search();
                } catch (Exception e) {
                    code = 1900;
                }
                final PoiResult r = result;
                final int c = code;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onPoiSearched(r, c);
                    }
                });
            }
        }.start();
    }

    private PoiResult search() throws IOException {
        Poi[] all;
        Reader in = new InputStreamReader(new FileInputStream(System.getProperty("amap.pois", "stubs/amap/pois.json")), "UTF-8");
        try {
            all = new Gson().fromJson(in, Poi[].class);
        } finally {
            in.close();
        }
        ArrayList<PoiItem> found = new ArrayList<PoiItem>();
        Map<String, SuggestionCity> elsewhere = new LinkedHashMap<String, SuggestionCity>();
        for (Poi p : all) {
            if (!p.name.contains(query.keyword) && !p.address.contains(query.keyword)) continue;
            if (query.city.isEmpty() || p.city.startsWith(query.city) || query.city.equals(p.citycode) || query.city.equals(p.adcode)) {
                found.add(new PoiItem(new LatLonPoint(p.lat, p.lon), p.name, p.address));
            } else {
                elsewhere.put(p.city, new SuggestionCity(p.city, p.citycode, p.adcode));
            }
        }
        int from = Math.min(query.pageNum * query.pageSize, found.size());
        ArrayList<PoiItem> page = new ArrayList<PoiItem>(found.subList(from, Math.min(from + query.pageSize, found.size())));
        ArrayList<SuggestionCity> cities = new ArrayList<SuggestionCity>();
        if (found.isEmpty()) cities.addAll(elsewhere.values());
        return new PoiResult(query, page, cities);
    }

    private static class Poi {
        String name, address, city, citycode, adcode;
        double lat, lon;
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword, city;
        private int pageSize = 20, pageNum;

        /**
         * The category is dropped here; the real query also narrows the search to those POI types.
         */
        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }
}
