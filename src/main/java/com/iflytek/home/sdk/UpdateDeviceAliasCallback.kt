/*
 * Adapts a Retrofit string Callback to the SDK's ResponseCallback, passing every response and
 * every failure straight through.
 */
package com.iflytek.home.sdk

import com.iflytek.home.sdk.callback.ResponseCallback

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateDeviceAliasCallback(
    private val callback: ResponseCallback
) : Callback<String> {

    override fun onResponse(call: Call<String>, response: Response<String>) {
        // Retrofit calls this for any HTTP status, so error codes arrive here too, without the
        // Call.
        callback.onResponse(response)
    }

    override fun onFailure(call: Call<String>, t: Throwable) {
        callback.onFailure(call, t)
    }
}
