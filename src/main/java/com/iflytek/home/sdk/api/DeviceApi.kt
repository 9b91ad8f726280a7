/*
 * Declares the Retrofit endpoints for the user's devices and for client device and auth codes;
 * IFlyHome calls each through deviceApi and relays the raw String body. Path values fill the
 * braces, and absolute paths resolve against the host of the client's base URL.
 */
package com.iflytek.home.sdk.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface DeviceApi {
    @GET("/web/user_devices")
    fun getUserDevices(): Call<String>

    @GET("/web/user_devices/{device_id}")
    fun getDeviceDetail(@Path("device_id") deviceId: String): Call<String>

    /**
     * The full settings go here; the alias alone has its own path below.
     */
    @PUT("/web/user_devices/{device_id}")
    fun updateDeviceInfo(@Path("device_id") deviceId: String, @Body body: RequestBody): Call<String>

    @PUT("/web/user_devices/{device_id}/alias")
    fun updateDeviceAlias(@Path("device_id") deviceId: String, @Body body: RequestBody): Call<String>

    @DELETE("/web/user_devices/{device_id}")
    fun deleteUserDevice(@Path("device_id") deviceId: String): Call<String>

    /** command: reboot, restore_factory or reset_network. */
    @POST("/web/user_devices/{device_id}/{command}")
    fun command(@Path("device_id") deviceId: String, @Path("command") command: String): Call<String>

    @GET("/web/clients/{client_id}")
    fun getClientInfo(@Path("client_id") clientId: String): Call<String>

    /**
     * Both ids go in the query, and this POST has no body.
     */
    @POST("/web/device_codes")
    fun getDeviceCode(@Query("client_id") clientId: String, @Query("device_id") deviceId: String): Call<String>

    @GET("/web/device_codes/{device_code}")
    fun getDeviceConfirm(@Path("device_code") deviceCode: String): Call<String>

    /**
     * A null deviceId leaves the device_id query parameter out.
     */
    @POST("/web/auth_codes")
    fun getClientAuthCode(@Query("client_id") clientId: String, @Query("device_id") deviceId: String?): Call<String>

    @GET("/web/auth_codes/{auth_code}")
    fun checkAuthCodeState(@Path("auth_code") authCode: String): Call<String>
}
