/*
 * Receives bridge calls from the web page, parses each JSON argument and passes the work on. Media
 * and upload requests go to the controller, training outcomes go to the listener through
 * TrainNotifier, and init requests are answered through the notifier. Hex-encoded fields are
 * decoded before use. The user id, token and mode stored by setInitParams are the only mutable
 * state, and they are read only when the page asks for init params. Any call whose argument is
 * empty or not a JSON object is logged and dropped without a reply.
 */
package app.jsbridge;

import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import java.util.List;

import app.callback.TrainListener;
import app.codec.HexUtils;
import app.common.AppLogger;
import app.common.FileUtils;
import app.common.ParserUtils;
import app.common.StringChecker;
import app.train.TrainMode;
import app.train.TrainTask;
import app.upload.TrainResultParser;

class JsAbility implements JsApi {

    private final JsNotifier notifier;

    /**
     * Performs recording, playback and upload, and supplies the current task id that trainFinish
     * uses.
     */
    private final JsAbilityController recorder;

    private final TrainListener trainListener;

    private String userId;

    private String token;

    private TrainMode trainMode;

    JsAbility(JsNotifier notifier, JsAbilityController controller, TrainListener listener) {
        this.notifier = notifier;
        recorder = controller;
        trainListener = listener;
    }

    /**
     * Returns null for empty input or malformed JSON, so each caller needs only one null check. A
     * parse error is logged, not thrown.
     */
    private JSONObject parseJson(String jsonParams) {
        if (StringChecker.isEmpty(jsonParams)) {
            return null;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(jsonParams);
        } catch (Exception e) {
            AppLogger.log("JsAbility", "getJsonObject()| error happened", e);
        }
        return json;
    }

    /**
     * Must run before the page calls getInitParam; otherwise nulls are passed on, which JsNotifier
     * replaces with defaults.
     */
    void setInitParams(String userId, String token, TrainMode mode) {
        this.userId = userId;
        this.token = token;
        this.trainMode = mode;
    }

    /**
     * Called on WebView's JavaScript bridge thread, not the main thread. It replies through
     * notifyInitParam with the page's request id, and a missing id becomes an empty string through
     * optString.
     */
    @Override
    @JavascriptInterface
    public void getInitParam(final String jsonParams) {
        AppLogger.log("JsAbility", "getInitParam()| jsonParams= " + jsonParams);
        JSONObject json = parseJson(jsonParams);
        if (json == null) {
            return;
        }
        String id = json.optString(BridgeConst.JS_BRIDGE.PARAM.ID);
        notifier.notifyInitParam(id, userId, token, trainMode);
    }

    /**
     * Ignores its argument, so it works even without valid JSON.
     */
    @Override
    @JavascriptInterface
    public void pageFinish(String jsonParams) {
        AppLogger.log("JsAbility", "pageFinish()| jsonParams= " + jsonParams);
        TrainNotifier.notifyPageFinish(trainListener);
    }

    /**
     * The page sends the path hex-encoded. If decoding fails, the controller receives null as the
     * path.
     */
    @Override
    @JavascriptInterface
    public void playAudio(String jsonParams) {
        AppLogger.log("JsAbility", "playAudio()| jsonParams= " + jsonParams);
        JSONObject json = parseJson(jsonParams);
        if (json == null) {
            return;
        }
        String id = json.optString(BridgeConst.JS_BRIDGE.PARAM.ID);
        String filePath = json.optString(BridgeConst.JS_BRIDGE.PARAM.FILE_PATH);
        String filePathRes = HexUtils.decodeHex(filePath);
        recorder.playAudio(id, filePathRes);
    }

    /**
     * Only the request id is read and passed to the controller; the same holds for stopPlay and
     * stopRecord.
     */
    @Override
    @JavascriptInterface
    public void startRecord(String jsonParams) {
        AppLogger.log("JsAbility", "startRecord()| jsonParams= " + jsonParams);
        JSONObject json = parseJson(jsonParams);
        if (json == null) {
            return;
        }
        String id = json.optString(BridgeConst.JS_BRIDGE.PARAM.ID);
        recorder.startRecord(id);
    }

    @Override
    @JavascriptInterface
    public void stopPlay(String jsonParams) {
        AppLogger.log("JsAbility", "stopPlay()| jsonParams= " + jsonParams);
        JSONObject json = parseJson(jsonParams);
        if (json == null) {
            return;
        }
        String id = json.optString(BridgeConst.JS_BRIDGE.PARAM.ID);
        recorder.stopPlay(id);
    }

    @Override
    @JavascriptInterface
    public void stopRecord(String jsonParams) {
        AppLogger.log("JsAbility", "stopRecord()| jsonParams= " + jsonParams);
        JSONObject json = parseJson(jsonParams);
        if (json == null) {
            return;
        }
        String id = json.optString(BridgeConst.JS_BRIDGE.PARAM.ID);
        recorder.stopRecord(id);
    }

    /**
     * Forwards the page's error code and description to the listener; missing fields arrive as
     * empty strings from optString.
     */
    @Override
    @JavascriptInterface
    public void trainError(String jsonParams) {
        AppLogger.log("JsAbility", "trainError()| jsonParams= " + jsonParams);
        JSONObject json = parseJson(jsonParams);
        if (json == null) {
            return;
        }
        json.optString(BridgeConst.JS_BRIDGE.PARAM.ID);
        String errorCode = json.optString(BridgeConst.JS_BRIDGE.PARAM.ERROR_CODE);
        String errorDesc = json.optString(BridgeConst.JS_BRIDGE.PARAM.ERROR_DESC);
        TrainNotifier.notifyTrainError(trainListener, errorCode, errorDesc);
    }

    @Override
    @JavascriptInterface
    public void trainFinish(String jsonParams) {
        AppLogger.log("JsAbility", "trainFinish()| jsonParams= " + jsonParams);
        JSONObject json = parseJson(jsonParams);
        if (json == null) {
            return;
        }
        json.optString(BridgeConst.JS_BRIDGE.PARAM.ID);
        // Deletes the file named by the controller's current task id before reporting. Each
        // element of the taskIds array is then mapped to a TrainTask by the shared
        // TrainResultParser.
        FileUtils.deleteFile(recorder.getCurrentTaskId());
        List<TrainTask> taskList = ParserUtils.parseList(json, "taskIds", TrainResultParser.instance);
        TrainNotifier.notifyTrainFinish(trainListener, taskList);
    }

    /**
     * The token and file path arrive hex-encoded and are decoded, while compressCode is passed on
     * as sent. The local token shadows the init token field.
     */
    @Override
    @JavascriptInterface
    public void uploadFile(String jsonParams) {
        AppLogger.log("JsAbility", "uploadFile()| jsonParams= " + jsonParams);
        JSONObject json = parseJson(jsonParams);
        if (json == null) {
            return;
        }
        String id = json.optString(BridgeConst.JS_BRIDGE.PARAM.ID);
        String token = json.optString(BridgeConst.JS_BRIDGE.PARAM.TOKEN);
        String filePath = json.optString(BridgeConst.JS_BRIDGE.PARAM.FILE_PATH);
        String compressCode = json.optString(BridgeConst.JS_BRIDGE.PARAM.COMPRESS_CODE);
        String tokenRes = HexUtils.decodeHex(token);
        String filePathRes = HexUtils.decodeHex(filePath);
        recorder.uploadFile(id, tokenRes, filePathRes, compressCode);
    }
}
