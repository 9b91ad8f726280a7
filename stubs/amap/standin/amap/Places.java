// Part of the AMap stand-in (stubs/amap): AMap's search and location servers can't be had here,
// so the stand-in's PoiSearch, GeocodeSearch and AMapLocationClient ask the place table that the
// cloud stand-in keeps, at the host named by the system property "home.host" (/places/search,
// /places/regeo). Without the property, or when the host doesn't answer, no place is found.
package standin.amap;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class Places {
    private static final OkHttpClient client = new OkHttpClient();
    private static final Handler main = new Handler(Looper.getMainLooper());

    private Places() {
    }

    /**
     * Asks the place table off the main thread; the places of the answer ("places"), or null when
     * there was no answer, go to the callback on the main thread.
     */
    public static void query(String path, Map<String, String> params, Consumer<List<JSONObject>> callback) {
        String host = System.getProperty("home.host");
        new Thread(() -> {
            List<JSONObject> places = null;
            HttpUrl url = host == null ? null : HttpUrl.parse(host + path);
            if (url != null) {
                HttpUrl.Builder builder = url.newBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (param.getValue() != null) builder.addQueryParameter(param.getKey(), param.getValue());
                }
                try (Response response = client.newCall(new Request.Builder().url(builder.build()).build()).execute()) {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONArray array = new JSONObject(response.body().string()).getJSONArray("places");
                        places = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) places.add(array.getJSONObject(i));
                    }
                } catch (Exception e) {
                    places = null;
                }
            }
            List<JSONObject> answer = places;
            main.post(() -> callback.accept(answer));
        }).start();
    }
}
