/*
 * Forwards an authorization failure from the page to the result callback registered for this
 * wrapper's WebView.
 */
package com.iflytek.home.sdk

import com.google.gson.JsonParser
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction
import com.iflytek.home.sdk.webview.WebViewWrapper

internal class AuthFailedHandler(private val wrapper: WebViewWrapper) :
    BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        // If no callback is registered for this WebView, the handler returns before parsing the
        // payload.
        val authResultCallback = IFlyHome.authResultCallbackMap[wrapper.webView] ?: return
        val jsonObject = JsonParser().parse(data)
        // If the payload is not a JSON object, asJsonObject throws here.
        authResultCallback.onFailed(jsonObject.asJsonObject.toString())
    }
}
