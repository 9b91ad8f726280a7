/*
 * Receives one reply string, such as a handler's answer or a script's result.
 */
package com.iflytek.home.sdk.webview

interface CallBackFunction {
    fun onCallBack(data: String)
}
