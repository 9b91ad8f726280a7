package com.iflytek.home.app.api

import com.iflytek.home.app.model.DeviceInfo
import com.iflytek.home.app.model.UserInfo
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface UserApi {

    @GET("/web/user/info")
    fun getUserInfo(): Call<UserInfo>

    /**
     * Body: JSON {nickname?, gender?, birthday?}; only the fields given change.
     */
    @PUT("/web/user/info")
    fun putUserInfo(@Body body: RequestBody): Call<UserInfo>

    /**
     * Body: JSON {"device_id": id, "code": binding code}.
     */
    @POST("/web/user/bind_device")
    fun bindDevice(@Body body: RequestBody): Call<DeviceInfo>
}
