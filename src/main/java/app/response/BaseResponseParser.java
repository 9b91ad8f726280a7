/*
 * Reads the base object of a server reply into a BaseResponse.
 */
package app.response;

import org.json.JSONObject;

public class BaseResponseParser {

    public static BaseResponse parse(JSONObject json) {
        if (json == null) {
            return null;
        }

        // Returns null when the input or its base object is missing. An absent ret_code or
        // ret_desc becomes an empty string through optString.
        JSONObject baseInfo = json.optJSONObject("base");
        if (baseInfo == null) {
            return null;
        }
        BaseResponse resp = new BaseResponse();
        resp.setRetCode(baseInfo.optString("ret_code"));
        resp.setDesc(baseInfo.optString("ret_desc"));
        return resp;
    }


}
