/*
 * Fluent builder for a JSON object of string parameters, used to form bridge payloads.
 */
package app.response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.AppLogger;
import app.common.StringChecker;

public class JsonParamBuilder {

    private JSONObject params = new JSONObject();

    private JsonParamBuilder() {

    }

    public static JsonParamBuilder create() {
        return new JsonParamBuilder();
    }

    /**
     * One value is stored as a string and several as a JSON array in order; an empty key or no
     * values is logged and ignored. A single null value removes the key. Example: setParam("id",
     * "a", "b") stores ["a","b"].
     */
    public JsonParamBuilder setParam(String key, String... values) {
        if (StringChecker.isEmpty(key) || values == null || values.length <= 0) {
            AppLogger.log("JsonCustomParam", "setParam()| param is empty");
            return this;
        }
        Object objValue;
        if (values.length == 1) {
            objValue = values[0];
        } else {
            JSONArray array = new JSONArray();
            for (String value : values) {
                array.put(value);
            }
            objValue = array;
        }
        try {
            params.put(key, objValue);
        } catch (Exception e) {
            AppLogger.log("JsonCustomParam", "setParam()| error happed");
        }
        return this;
    }

    /**
     * Returns the builder's own object, so later setParam calls change what the caller holds.
     */
    public JSONObject getJson() {
        return params;
    }
}
