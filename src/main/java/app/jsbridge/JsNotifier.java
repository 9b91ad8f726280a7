/*
 * Sends native events to the page by running global JavaScript callbacks in the WebView. Each
 * notify method logs the event, builds a JSON object with the request id and event fields, and
 * passes it to callJs. callJs wraps the object in a javascript: URL and posts it to the main
 * thread, where LoadUrlTask loads it. File paths, URLs and the token are hex-encoded before
 * sending, matching the decoding JsAbility applies to inbound calls. Only the posted task touches
 * the WebView, so the notify methods can be called from any thread.
 */
package app.jsbridge;

import android.webkit.WebView;

import org.json.JSONObject;

import app.SdkConfig;
import app.codec.HexUtils;
import app.common.AppLogger;
import app.common.NetworkUtils2;
import app.common.ThreadUtils;
import app.response.JsonParamBuilder;
import app.train.TrainMode;

class JsNotifier {

    /**
     * Package-visible so that LoadUrlTask can reach it.
     */
    final WebView webView;

    public JsNotifier(WebView webView) {
        this.webView = webView;
    }

    /**
     * Example: method notifyPlayEnd with {"id":"7"} becomes
     * javascript:notifyPlayEnd("{\"id\":\"7\"}"), so the page receives a string it must parse. A
     * null object becomes an empty quoted string.
     */
    private void callJs(String method, JSONObject jsonParams) {
        // The params are handed to the page as one quoted JS string literal
        String scriptJs = "javascript:" + method + "(" + JSONObject.quote(jsonParams != null ? jsonParams.toString() : "") + ")";
        // WebView must be driven from the UI thread, so the script runs through the main handler
        // rather than on the caller's thread. Posted scripts run in posting order.
        ThreadUtils.getMainHandler().post(new LoadUrlTask(this, scriptJs));
    }

    void notifyRecordBegin(String id) {
        AppLogger.log("JSNotifier", "notifyRecordBegin()| id= " + id);
        JsonParamBuilder builder = JsonParamBuilder.create();
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ID, id);
        callJs(BridgeConst.JS_BRIDGE.CALLBACK.NOTIFY_RECORD_BEGIN, builder.getJson());
    }

    /**
     * The path is hex-encoded. If encoding yields null, the filePath key is left out, because
     * putting a null value removes the key in org.json.
     */
    void notifyRecordEnd(String id, String filePath) {
        AppLogger.log("JSNotifier", "notifyRecordEnd()| id= " + id + " filePath= " + filePath);
        JsonParamBuilder builder = JsonParamBuilder.create();
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ID, id);
        String filePathRes = HexUtils.encodeHex(filePath);
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.FILE_PATH, filePathRes);
        callJs(BridgeConst.JS_BRIDGE.CALLBACK.NOTIFY_RECORD_END, builder.getJson());
    }

    /**
     * Error events for recording, playback and upload all share this shape: id, errorCode and
     * errorDesc.
     */
    void notifyRecordError(String id, String errorCode, String errorDesc) {
        AppLogger.log("JSNotifier", "notifyRecordError()| id= " + id + " errorCode= " + errorCode + " errorDesc= " + errorDesc);
        JsonParamBuilder builder = JsonParamBuilder.create();
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ID, id);
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ERROR_CODE, errorCode);
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ERROR_DESC, errorDesc);
        callJs(BridgeConst.JS_BRIDGE.CALLBACK.NOTIFY_RECORD_ERROR, builder.getJson());
    }

    /**
     * A null user id or token becomes empty and a null mode becomes PERSON_VOICE, so
     * trainMode.getValue() is never called on null. The token is hex-encoded; the user id is not.
     */
    void notifyInitParam(final String id, String userId, String token, TrainMode trainMode) {
        AppLogger.log("JSNotifier", "notifyInitParam()| id= " + id + " userId= " + userId + " trainMode= " + trainMode);
        if (userId == null) {
            userId = "";
        }
        if (token == null) {
            token = "";
        }
        if (trainMode == null) {
            trainMode = TrainMode.PERSON_VOICE;
        }
        JsonParamBuilder builder = JsonParamBuilder.create();
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ID, id);
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.APP_ID, SdkConfig.getAppId());
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.APP_KEY, SdkConfig.getAppKey());
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.USER_ID, userId);
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.TOKEN, HexUtils.encodeHex(token));
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.TRAIN_MODE, trainMode.getValue());
        // SdkConfig's context is dereferenced here, so it must be available before the page
        // requests init params.
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.PKG_NAME, SdkConfig.getContext().getPackageName());
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.PKG_SIGN, NetworkUtils2.getSignature(SdkConfig.getContext(), "md5"));
        callJs(BridgeConst.JS_BRIDGE.CALLBACK.NOTIFY_INIT_PARAM, builder.getJson());
    }

    /**
     * Begin, end and interrupted events carry only the id.
     */
    void notifyPlayBegin(final String id) {
        AppLogger.log("JSNotifier", "notifyPlayBegin()| id= " + id);
        JsonParamBuilder builder = JsonParamBuilder.create();
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ID, id);
        callJs(BridgeConst.JS_BRIDGE.CALLBACK.NOTIFY_PLAY_BEGIN, builder.getJson());
    }

    /**
     * The uploaded file URL is hex-encoded in the same way as file paths.
     */
    void notifyUploadSuccess(final String id, String fileUrl) {
        AppLogger.log("JSNotifier", "notifyUploadSuccess()| id= " + id + " fileUrl= " + fileUrl);
        JsonParamBuilder builder = JsonParamBuilder.create();
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ID, id);
        String urlRes = HexUtils.encodeHex(fileUrl);
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.FILE_URL, urlRes);
        callJs(BridgeConst.JS_BRIDGE.CALLBACK.NOTIFY_UPLOAD_SUCCESS, builder.getJson());
    }

    void notifyPlayError(final String id, String errorCode, String errorDesc) {
        AppLogger.log("JSNotifier", "notifyPlayError()| id= " + id + " errorCode= " + errorCode + " errorDesc= " + errorDesc);
        JsonParamBuilder builder = JsonParamBuilder.create();
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ID, id);
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ERROR_CODE, errorCode);
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ERROR_DESC, errorDesc);
        callJs(BridgeConst.JS_BRIDGE.CALLBACK.NOTIFY_PLAY_ERROR, builder.getJson());
    }

    void notifyPlayEnd(String id) {
        AppLogger.log("JSNotifier", "notifyPlayEnd()| id= " + id);
        JsonParamBuilder builder = JsonParamBuilder.create();
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ID, id);
        callJs(BridgeConst.JS_BRIDGE.CALLBACK.NOTIFY_PLAY_END, builder.getJson());
    }

    void notifyUploadError(final String id, String errorCode, String errorDesc) {
        AppLogger.log("JSNotifier", "notifyUploadError()| id= " + id + " errorCode= " + errorCode + " errorDesc= " + errorDesc);
        JsonParamBuilder builder = JsonParamBuilder.create();
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ID, id);
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ERROR_CODE, errorCode);
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ERROR_DESC, errorDesc);
        callJs(BridgeConst.JS_BRIDGE.CALLBACK.NOTIFY_UPLOAD_ERROR, builder.getJson());
    }

    void notifyPlayInterrupted(final String id) {
        AppLogger.log("JSNotifier", "notifyPlayInterrupted()| id= " + id);
        JsonParamBuilder builder = JsonParamBuilder.create();
        builder.setParam(BridgeConst.JS_BRIDGE.PARAM.ID, id);
        callJs(BridgeConst.JS_BRIDGE.CALLBACK.NOTIFY_PLAY_INTERRUPTED, builder.getJson());
    }
}
