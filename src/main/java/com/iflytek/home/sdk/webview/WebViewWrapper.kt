/*
 * Connects one WebView to named native handlers. The constructor turns on JavaScript, exposes this
 * object to the page under BRIDGE_NAME and installs its own WebViewClient. Any client set earlier
 * on the view is replaced, and the optional client gets only the callbacks forwarded to it.
 * Handlers should be registered before the page calls them: a call to an unknown name is dropped
 * and its callback never fires.
 */
package com.iflytek.home.sdk.webview

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.iflytek.home.sdk.callback.AuthorizeCallback
import org.json.JSONObject

/**
 * The bridge between a page and its handlers. The page calls
 * `IFlyHomeBridge.callHandler(name, data, callbackId)`; a handler's reply goes back to
 * `IFlyHomeJs.onCallback(callbackId, data)`, and send() calls `IFlyHomeJs.onMessage(data)`.
 * The redirect to sdkapp://authorize ends a login page: it goes to authorizeCallback.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
class WebViewWrapper(
    val webView: WebView,
    val tag: String?,
    private val client: WebViewClient?,
    private val authorizeCallback: AuthorizeCallback
) : WebViewJavascriptBridge {

    companion object {
        const val BRIDGE_NAME = "IFlyHomeBridge"
        const val AUTHORIZE_URL = "sdkapp://authorize"
    }

    /**
     * Written by registerHandler and read on the UI thread when a page call runs; registering a
     * name again replaces the earlier handler.
     */
    private val handlers = HashMap<String, BridgeHandler>()

    init {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, BRIDGE_NAME)
        webView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // A prefix match, so the redirect still matches with a query string appended;
                // returning true stops the WebView from loading the custom scheme.
                if (url.startsWith(AUTHORIZE_URL)) {
                    authorizeCallback.onAuthorizeUrlCall(tag, url)
                    return true
                }
                // With no client, false lets the WebView load the URL itself.
                return client?.shouldOverrideUrlLoading(view, url) ?: false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                client?.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                client?.onPageFinished(view, url)
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                client?.onReceivedError(view, errorCode, description, failingUrl)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                client?.onReceivedError(view, request, error)
            }
        }
    }

    fun registerHandler(name: String, handler: BridgeHandler) {
        handlers[name] = handler
    }

    @JavascriptInterface
    fun callHandler(name: String, data: String?, callbackId: String?) {
        // JavascriptInterface methods run on a background thread, so the handler and the reply's
        // evaluateJavascript are moved to the UI thread.
        webView.post {
            handlers[name]?.handler(data ?: "", object : CallBackFunction {
                override fun onCallBack(data: String) {
                    if (callbackId != null) {
                        // JSONObject.quote turns both values into JavaScript string literals, so a
                        // reply such as a"b is written as "a\"b" and cannot end the literal early.
                        evaluate("IFlyHomeJs.onCallback(${JSONObject.quote(callbackId)}, ${JSONObject.quote(data)})", null)
                    }
                }
            })
        }
    }

    override fun send(data: String) {
        evaluate("IFlyHomeJs.onMessage(${JSONObject.quote(data)})", null)
    }

    override fun send(data: String, responseCallback: CallBackFunction) {
        evaluate("IFlyHomeJs.onMessage(${JSONObject.quote(data)})", responseCallback)
    }

    private fun evaluate(script: String, function: CallBackFunction?) {
        // The guard makes the script do nothing, instead of throwing a ReferenceError, when the
        // page has not defined IFlyHomeJs; a null result reaches the callback as an empty string.
        webView.evaluateJavascript("window.IFlyHomeJs && $script") { value -> function?.onCallBack(value ?: "") }
    }
}
