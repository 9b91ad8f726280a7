/*
 * Retrofit interface for the device-binding endpoints; HomeApplication.createApi can build it, and
 * each method returns an unexecuted Call.
 */
package com.iflytek.home.app.api

import com.iflytek.home.app.model.ClientIdJudge
import com.iflytek.home.app.model.DeviceTag
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.model.ProductItem
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.util.ArrayList

interface DeviceApi {

    @GET("/bind_devices")
    fun getDevices(): Call<Array<Product>>

    @GET("/bind_devices/{client_id}")
    fun getDevice(@Path("client_id") clientId: String): Call<Product>

    @GET("/devices/{client_id}/info")
    fun getClientIdJudge(@Path("client_id") clientId: String): Call<ClientIdJudge>

    @GET("/web/bind_devices/tags")
    fun getDeviceTags(): Call<ArrayList<DeviceTag>>

    @GET("/web/bind_devices/search")
    fun searchDevices(@Query("keyword") keyword: String): Call<ArrayList<Product>>

    /**
     * Same path as getDeviceTags, differing only in its tag, page and size query parameters and
     * its ProductItem result; the size default of 30 applies only to Kotlin callers.
     */
    @GET("/web/bind_devices/tags")
    fun getTagDetail(@Query("tag") tag: String, @Query("page") page: Int, @Query("size") size: Int = 30): Call<ProductItem>

    /**
     * The body is sent as given, so the caller chooses its content and media type.
     */
    @POST("/web/bind_devices/sync_state")
    fun syncDeviceState(@Body body: RequestBody): Call<Message>
}
