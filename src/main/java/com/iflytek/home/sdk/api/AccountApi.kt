package com.iflytek.home.sdk.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface AccountApi {
    /** Trades the login page's code (with the PKCE verifier) for a token. */
    @POST("/oauth/token")
    fun authorize(@Body body: RequestBody): Call<String>
}
