/*
 * Wraps closePage on the host callback as a no-argument function object.
 */
package com.iflytek.home.sdk

import com.iflytek.home.sdk.callback.IFlyHomeCallback

internal class ClosePageAction(private val callback: IFlyHomeCallback) : () -> Unit {
    override fun invoke() {
        callback.closePage()
    }
}
