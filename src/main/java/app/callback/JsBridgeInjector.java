/*
 * Contract for attaching the JavaScript bridge to a WebView, given the user id, token, training
 * mode and a listener for results.
 */
package app.callback;

import android.webkit.WebView;

import app.train.TrainMode;

public interface JsBridgeInjector {

    void injectBridge(WebView webView, String userId, String token, TrainMode trainMode, TrainListener listener);
}
