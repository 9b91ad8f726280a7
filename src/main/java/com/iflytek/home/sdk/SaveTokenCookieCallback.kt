/*
 * No-op receiver that ignores the boolean result of an asynchronous cookie operation.
 */
package com.iflytek.home.sdk

import android.webkit.ValueCallback

internal object SaveTokenCookieCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
    }
}
