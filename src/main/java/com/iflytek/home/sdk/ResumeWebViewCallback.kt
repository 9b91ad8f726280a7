/*
 * Shared no-op receiver that discards a String value delivered by the WebView.
 */
package com.iflytek.home.sdk

import android.webkit.ValueCallback

internal object ResumeWebViewCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
    }
}
