/*
 * Routes a named action and its JSON argument to the matching JsApi method, and reports whether
 * the name was recognized.
 */
package app.jsbridge;

import android.content.Context;

import app.ComponentCallback;
import app.component.ExecResult;
import app.component.ServiceComponent;

class JsDispatcher implements ServiceComponent {

    private JsApi api;

    JsDispatcher(JsApi jsApi) {
        api = jsApi;
    }

    /**
     * Nothing to set up, since the JsApi is supplied at construction.
     */
    @Override
    public void init(Context context, ComponentCallback callback) {
    }

    @Override
    public ExecResult invoke(String action, String jsonParams) {
        boolean result = true;
        // The constant sits on the left of equals, so a null action falls through to the error
        // result instead of throwing. Example: "stopPlay" calls api.stopPlay.
        if (BridgeConst.JS_BRIDGE.FUNCTION.GET_INIT_PARAM.equals(action)) {
            api.getInitParam(jsonParams);
        } else if (BridgeConst.JS_BRIDGE.FUNCTION.START_RECORD.equals(action)) {
            api.startRecord(jsonParams);
        } else if (BridgeConst.JS_BRIDGE.FUNCTION.STOP_RECORD.equals(action)) {
            api.stopRecord(jsonParams);
        } else if (BridgeConst.JS_BRIDGE.FUNCTION.PLAY_AUDIO.equals(action)) {
            api.playAudio(jsonParams);
        } else if (BridgeConst.JS_BRIDGE.FUNCTION.STOP_PLAY.equals(action)) {
            api.stopPlay(jsonParams);
        } else if (BridgeConst.JS_BRIDGE.FUNCTION.UPLOAD_FILE.equals(action)) {
            api.uploadFile(jsonParams);
        } else if (BridgeConst.JS_BRIDGE.FUNCTION.TRAIN_FINISH.equals(action)) {
            api.trainFinish(jsonParams);
        } else if (BridgeConst.JS_BRIDGE.FUNCTION.TRAIN_ERROR.equals(action)) {
            api.trainError(jsonParams);
        } else if (BridgeConst.JS_BRIDGE.FUNCTION.PAGE_FINISH.equals(action)) {
            api.pageFinish(jsonParams);
        } else {
            result = false;
        }
        // OK means only that the action was routed; a handler that drops bad JSON still yields OK.
        // An unknown name yields Error with "action not match".
        return result ? new ExecResult("OK", "handled") : new ExecResult("Error", "action not match");
    }
}
