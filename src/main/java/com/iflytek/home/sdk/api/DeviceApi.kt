package com.iflytek.home.sdk.api

import retrofit2.Call
import retrofit2.http.GET

interface DeviceApi {
    @GET("/web/user_devices")
    fun getUserDevices(): Call<String>
}
