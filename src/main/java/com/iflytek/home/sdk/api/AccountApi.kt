package com.iflytek.home.sdk.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface AccountApi {
    /** Trades the login page's code (with the PKCE verifier) for a token. */
    @POST("/oauth/token")
    fun authorize(@Body body: RequestBody): Call<String>

    @DELETE("/web/account")
    fun revoke(): Call<String>

    @GET("/web/account/info")
    fun getAccountInfo(@Query("type") type: String): Call<String>
}
