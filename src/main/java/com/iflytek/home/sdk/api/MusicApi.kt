package com.iflytek.home.sdk.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path

interface MusicApi {
    @GET("/web/music/control/{device_id}/state")
    fun getMusicControlState(@Path("device_id") deviceId: String): Call<String>

    @POST("/web/music/control/playlist")
    fun playPlaylist(@Body body: RequestBody): Call<String>

    @POST("/web/music/collections")
    fun musicCollected(@Body body: RequestBody): Call<String>

    @HTTP(method = "DELETE", path = "/web/music/collections", hasBody = true)
    fun deleteCollected(@Body body: RequestBody): Call<String>
}
