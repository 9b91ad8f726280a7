/*
 * Reloads the held WebView each time it is run.
 */
package com.iflytek.home.sdk

import android.webkit.WebView

internal class SwitchDeviceRunnable(
    private val webView: WebView
) : Runnable {

    override fun run() {
        webView.reload()
    }
}
