/*
 * HTTP request that authenticates uploads through headers and reads the reply as JSON.
 * buildHeaders stamps the app id, token, timestamp and package info, plus a signature computed
 * over the body with the secret key and that same timestamp. processResponse hands back the raw
 * bytes, and parseResponse decodes them as UTF-8 into a JSONObject. The timestamp is fixed at
 * construction, so every header set this object builds carries the same time value.
 */
package app.upload;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.SdkConfig;
import app.codec.SignUtils;
import app.common.AppLogger;
import app.common.HttpRequest;
import app.common.NetworkUtils2;
import app.common.ResponseCallback;

public class FileUploadRequest extends HttpRequest {

    private String appId;

    private String secretKey;

    private String token;

    private long timestamp;

    public FileUploadRequest(String appId, String secretKey, String token, long timestamp) {
        this.appId = appId;
        this.secretKey = secretKey;
        this.token = token;
        this.timestamp = timestamp;
    }

    /**
     * Builds the X-Pkg-Info value as pkgname=<package>;pkgsign=<md5 signature>, so SdkConfig's
     * context must be available.
     */
    private String buildPkgInfo() {
        return "pkgname=" + SdkConfig.getContext().getPackageName() +
                ";pkgsign=" + NetworkUtils2.getSignature(SdkConfig.getContext(), "md5");
    }

    @Override
    protected String getRequestName() {
        return "FileUploadRequest";
    }

    @Override
    protected Map<String, String> buildHeaders(String url, byte[] body, ResponseCallback callback) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-App-Info", "appid=" + appId + ";portal=android");
        headers.put("X-Token", token);
        headers.put("X-Cur-Time", String.valueOf(timestamp));
        headers.put("X-Pkg-Info", buildPkgInfo());
        // X-Sign is computed with the same timestamp sent in X-Cur-Time; a null secret key or body
        // gives an empty signature.
        headers.put("X-Sign", SignUtils.computeSign(secretKey, timestamp, body));
        return headers;
    }

    /**
     * Casts the raw result, so it must be a byte[]; the array is returned as received.
     */
    @Override
    protected byte[] processResponse(Object result, ResponseCallback callback) {
        byte[] res = (byte[]) result;
        preprocessBytes(res, callback);
        return res;
    }

    @Override
    protected Object parseResponse(byte[] resBytes, ResponseCallback callback) throws UnsupportedEncodingException, JSONException {
        Object resObj = parseJson(resBytes, callback);
        return resObj;
    }

    /**
     * Hook for subclasses; here it returns its input unchanged.
     */
    protected byte[] preprocessBytes(byte[] bytes, ResponseCallback callback) {
        return bytes;
    }

    /**
     * Throws JSONException when the body is not a JSON object rather than returning null. The
     * parsed reply is logged only in debug mode.
     */
    protected JSONObject parseJson(byte[] resBytes, ResponseCallback callback) throws UnsupportedEncodingException, JSONException {
        String newResStr = new String(resBytes, "utf-8");
        JSONObject json = new JSONObject(newResStr);
        if (AppLogger.isDebug()) {
            AppLogger.log(getRequestName(), "result = " + json);
        }
        return json;
    }
}
