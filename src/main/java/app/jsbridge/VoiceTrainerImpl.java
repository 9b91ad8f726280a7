/*
 * Attaches the training page to a WebView. It checks, in order, the arguments, SDK setup, network
 * and record permission, and reports the first failure to the TrainListener and stops. Once all
 * checks pass, it wires one shared TrainAudioController and a JsAbility into the WebView and loads
 * the page.
 */
package app.jsbridge;

import android.content.Context;
import android.webkit.WebView;

import app.SdkConfig;
import app.callback.JsBridgeInjector;
import app.callback.TrainListener;
import app.codec.HexUtils;
import app.codec.PermissionUtils;
import app.train.TrainMode;
import app.webview.ComponentCallback;
import app.webview.JsWebView;
import lib.util.file.FileUtils;
import lib.util.log.AppLogger;
import lib.util.net.NetworkUtils2;
import lib.util.text.StringChecker;

import java.text.MessageFormat;

public class VoiceTrainerImpl implements JsBridgeInjector {
    private JsAbilityController controller;
    private ComponentCallback jsBridge;

    @Override
    public void injectBridge(WebView webView, String userId, String token, TrainMode trainMode, TrainListener listener) {
        AppLogger.debug("VoiceTrainerImpl", "startTrain()| webView= " + webView + ", userId= " + userId
                + " trainMode= " + trainMode);
        if (webView == null || StringChecker.isEmpty(userId)
                || StringChecker.isEmpty(token) || trainMode == null) {
            TrainNotifier.notifyTrainError(listener, "600100", "param is null or empty!");
            return;
        }
        Context context = SdkConfig.getContext();
        String appId = SdkConfig.getAppId();
        if (context == null || StringChecker.isEmpty(appId)) {
            AppLogger.debug("VoiceTrainerImpl", "startTrain()| initialize not called? ");
            TrainNotifier.notifyTrainError(listener, "600100", "initialize not called?");
            return;
        }
        if (!NetworkUtils2.isNetworkAvailable()) {
            AppLogger.debug("VoiceTrainerImpl", "startTrain()| no network");
            TrainNotifier.notifyTrainError(listener, "600103", "no network");
            return;
        }
        if (!PermissionUtils.hasRecordAudioPermission(SdkConfig.getContext())) {
            AppLogger.debug("VoiceTrainerImpl", "startTrain()| no record permission");
            TrainNotifier.notifyTrainError(listener, "600108", "no record_permission");
            return;
        }
        // The controller is created once and reused by later calls, so its recorder thread and
        // directory persist; each call only swaps in a notifier for the new WebView.
        if (controller == null) {
            controller = new TrainAudioController(context);
        }
        FileUtils.prepareDir(controller.getCurrentTaskId());
        JsNotifier callback = new JsNotifier(webView);
        controller.setNotifier(callback);
        // "1" when the view is a JsWebView, else "0"; it is sent hex encoded as the callback query
        // parameter.
        String callMode = webView instanceof JsWebView ? "1" : "0";
        // appId, platform and call mode are hex encoded into the hash route's query. The host is
        // the home.host system property when set, else the default.
        String url = System.getProperty("home.host", "https://www.voicetrain.example")
                + MessageFormat.format("/trainh5/#/?appId={0}&platform={1}&callback={2}",
                HexUtils.encodeHex(appId), HexUtils.encodeHex("android"), HexUtils.encodeHex(callMode));
        JsAbility jsAbility = new JsAbility(callback, controller, listener);
        jsAbility.setInitParams(userId, token, trainMode);
        // The same JsAbility is reachable as the JavaScript interface "ysvp_sdk_js_callback" and,
        // through ComponentCallback, under "JsAbility". Both are set up before loadUrl, so they
        // exist when the page loads.
        webView.addJavascriptInterface(jsAbility, "ysvp_sdk_js_callback");
        jsBridge = new ComponentCallback(webView);
        jsBridge.register("JsAbility", new JsDispatcher(jsAbility));
        webView.loadUrl(url);
    }

    public void release() {
        // Releases recording and call monitoring only; the controller is kept for a later
        // injectBridge.
        if (controller != null) {
            controller.release();
        }
    }
}
