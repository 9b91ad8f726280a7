/*
 * One Retrofit call: it POSTs a payment body the caller builds and gets raw text back.
 */
package com.iflytek.home.sdk.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface TradeApi {
    @POST("/web/trade/pay")
    fun pay(@Body body: RequestBody): Call<String>
}
