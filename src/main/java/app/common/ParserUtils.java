package app.common;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ParserUtils {
    private ParserUtils() {
    }

    /**
     * The objects of the array json[key], each parsed by parser; entries that are not objects are
     * skipped. Empty when json is null or has no such array.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> parseList(JSONObject json, String key, ResultParser parser) {
        List<T> list = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray(key);
        if (array == null || parser == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add((T) parser.parseData(item));
            }
        }
        return list;
    }
}
