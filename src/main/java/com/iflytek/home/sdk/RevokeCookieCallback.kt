/*
 * No-op receiver for the asynchronous result of cookie removal; the boolean outcome is ignored.
 */
package com.iflytek.home.sdk

import android.webkit.ValueCallback

internal object RevokeCookieCallback : ValueCallback<Boolean> {
    override fun onReceiveValue(value: Boolean?) {
    }
}
