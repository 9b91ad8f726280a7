/*
 * Turns a login result reported by the page into onLoginFailed on the login callback stored under
 * this wrapper's tag.
 */
package com.iflytek.home.sdk

import com.google.gson.JsonParser
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction
import com.iflytek.home.sdk.webview.WebViewWrapper

internal class LoginResultHandler(private val wrapper: WebViewWrapper) : BridgeHandler {

    override fun handler(data: String, function: CallBackFunction) {
        // A wrapper without a tag has no login callback to report to, so the handler returns at
        // once.
        val tag = wrapper.tag ?: return
        val loginCallback = IFlyHome.tagLoginCallbackMap[tag]
        val jsonObject = JsonParser().parse(data)
        // Type 0 gives code 1 with no error; any other type, such as 3, gives code 2 with a config
        // error.
        when (jsonObject.asJsonObject["type"].asInt) {
            0 -> {
                loginCallback?.onLoginFailed(1, null)
            }
            else -> {
                loginCallback?.onLoginFailed(2, Throwable("Config not right."))
            }
        }
    }
}
