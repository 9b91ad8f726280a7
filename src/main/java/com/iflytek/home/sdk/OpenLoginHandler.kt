/*
 * Starts the login flow when the page asks, and sends each new page the flow opens to the host
 * callback.
 */
package com.iflytek.home.sdk

import com.iflytek.home.sdk.callback.IFlyHomeCallback
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction

internal class OpenLoginHandler(private val callback: IFlyHomeCallback) :
    BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        IFlyHome.openLogin(object : IFlyHomeLoginCallback {
            override fun openNewPage(tag: String): Boolean {
                // Returning true reports that the page was handled.
                callback.openNewPage(tag)
                return true
            }

            // Login failure and success are both ignored here, and the bridge function is never
            // answered.
            override fun onLoginFailed(code: Int, error: Throwable?) {
            }

            override fun onLoginSuccess() {
            }
        })
    }
}
