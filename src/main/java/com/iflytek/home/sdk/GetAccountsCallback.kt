package com.iflytek.home.sdk

import com.iflytek.home.sdk.callback.ResponseCallback

import n.J
import n.b_2
import n.d_2

/**
 * Relays both outcomes to callback; onResponse drops the call and passes only the response.
 */
internal class GetAccountsCallback(private val callback: ResponseCallback) : d_2<String> {
    override fun onFailure(call: b_2<String>, t: Throwable) {
        callback.onFailure(call, t)
    }

    override fun onResponse(call: b_2<String>, response: J<String>) {
        callback.onResponse(response)
    }

}
