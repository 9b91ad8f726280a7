/*
 * A single shared ValueCallback that receives a nullable Boolean and discards it.
 */
package com.iflytek.home.sdk

import android.webkit.ValueCallback

internal object UpdateCookieCallback : ValueCallback<Boolean?> {

    override fun onReceiveValue(value: Boolean?) {
    }
}
