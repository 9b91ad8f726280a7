/*
 * Delegates both results of a Retrofit String request to the wrapped ResponseCallback, with no
 * processing in between.
 */
package com.iflytek.home.sdk

import com.iflytek.home.sdk.callback.ResponseCallback

import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback

internal class GetClientInfoCallback(private val callback: ResponseCallback) : Callback<String> {
    override fun onFailure(call: Call<String>, t: Throwable) {
        callback.onFailure(call, t)
    }

    /**
     * The Response is forwarded without a status check, so non-2xx replies arrive here too.
     */
    override fun onResponse(call: Call<String>, response: Response<String>) {
        callback.onResponse(response)
    }

}
