package com.iflytek.home.sdk.webview

/**
 * Handles one named call from a page; the reply goes back through function.
 */
interface BridgeHandler {
    fun handler(data: String, function: CallBackFunction)
}
