/*
 * Declares Retrofit endpoints for automation plans: action types and their items, and plan
 * creation, checking, deletion, detail and listing. Each returns the raw body as a String, and
 * request bodies come in prebuilt.
 */
package com.iflytek.home.sdk.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The automation plans ("ifttts") of the signed-in user.
 */
interface IftttsApi {
    @GET("/web/ifttts/action_types")
    fun getPlanActionType(@Query("exec_type") execType: String, @Query("action_type") actionType: String): Call<String>

    @POST("/web/ifttts/action_types/items")
    fun getPlanMoreItem(
        @Query("exec_type") execType: String,
        @Query("action_type") actionType: String,
        @Query("iot_id") iotId: String,
        @Body body: RequestBody
    ): Call<String>

    /**
     * The token goes as a query parameter alongside the body.
     */
    @POST("/web/ifttts/plans")
    fun addTrainingPlan(@Query("token") token: String, @Body body: RequestBody): Call<String>

    /**
     * Checking and deletion post a body instead of a path value, unlike getPlanDetail.
     */
    @POST("/web/ifttts/plans/check")
    fun checkPlanValid(@Body body: RequestBody): Call<String>

    @POST("/web/ifttts/plans/delete")
    fun deletePlan(@Body body: RequestBody): Call<String>

    @GET("/web/ifttts/plans/{token}")
    fun getPlanDetail(@Path("token") token: String): Call<String>

    @GET("/web/ifttts/plans")
    fun getTrainingPlanList(): Call<String>

    /**
     * Same path as getPlanActionType, but without the action_type query parameter.
     */
    @GET("/web/ifttts/action_types")
    fun getPlanActionTypes(@Query("exec_type") execType: String): Call<String>
}
