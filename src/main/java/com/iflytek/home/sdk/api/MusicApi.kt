/*
 * Retrofit declarations for the music web API: browsing groups, sections, lists, albums and
 * search, driving a device's playback, and managing collections, playback records and voice
 * settings. Every method returns an unexecuted Call<String> holding the raw response text, so the
 * caller runs it and parses the result. Braced path segments are filled from @Path arguments, and
 * a @Query argument that is null is left out of the URL.
 */
package com.iflytek.home.sdk.api

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths start with a slash, so Retrofit resolves them from the host of the base URL and drops any
 * path the base URL has.
 */
interface MusicApi {
    /**
     * A null groupId sends the request with no group_id filter.
     */
    @GET("/web/music/groups")
    fun getMusicGroups(@Query("group_id") groupId: String?): Call<String>

    @GET("/web/music/sections/{section_id}")
    fun getGroupSection(@Path("section_id") sectionId: String, @Query("device_id") deviceId: String): Call<String>

    @GET("/web/music/lists/{id}/songs")
    fun getSongs(@Path("id") id: String, @Query("page") page: Int, @Query("limit") limit: Int): Call<String>

    /**
     * sourceType and business are left out of the query when null; page and page_size pick the
     * slice.
     */
    @GET("/web/music/albums/{album_id}")
    fun getAlbum(
        @Path("album_id") albumId: String,
        @Query("device_id") deviceId: String,
        @Query("source_type") sourceType: String?,
        @Query("business") business: String?,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int
    ): Call<String>

    /**
     * A null deviceId searches without a device_id parameter.
     */
    @GET("/web/music/search")
    fun searchMusic(
        @Query("device_id") deviceId: String?,
        @Query("keyword") keyword: String,
        @Query("page") page: Int,
        @Query("limit") limit: Int
    ): Call<String>

    @GET("/web/music/control/{device_id}/playlist")
    fun getPlayList(@Path("device_id") deviceId: String): Call<String>

    @GET("/web/music/control/{device_id}/state")
    fun getMusicControlState(@Path("device_id") deviceId: String): Call<String>

    /** kind: song, group, collection, record, album or playlist; the body names what to play. */
    @POST("/web/music/control/play/{kind}")
    fun play(@Path("kind") kind: String, @Body body: RequestBody): Call<String>

    /** command: stop, resume, next or previous. */
    @POST("/web/music/control/{device_id}/{command}")
    fun control(@Path("device_id") deviceId: String, @Path("command") command: String): Call<String>

    @PUT("/web/music/control/volume")
    fun setVolume(@Body body: RequestBody): Call<String>

    @GET("/web/music/collections/tags")
    fun getCollectionTags(): Call<String>

    @GET("/web/music/collections")
    fun getSongCollection(@Query("device_id") deviceId: String, @Query("tag_id") tagId: Int): Call<String>

    @POST("/web/music/collections/sync")
    fun asyncCollection(): Call<String>

    @POST("/web/music/collections")
    fun musicCollected(@Body body: RequestBody): Call<String>

    @HTTP(method = "DELETE", path = "/web/music/collections", hasBody = true)
    fun deleteCollected(@Body body: RequestBody): Call<String>

    /**
     * There is no hasBody here: the source type in the path is all the request carries.
     */
    @HTTP(method = "DELETE", path = "/web/music/collections/sources/{source_type}")
    fun unlikeSource(@Path("source_type") sourceType: String): Call<String>

    @GET("/web/music/records/tags")
    fun getRecordTags(): Call<String>

    @GET("/web/music/records")
    fun loadPlaybackRecord(@Query("device_id") deviceId: String, @Query("tag_id") tagId: Int, @Query("page") page: Int): Call<String>

    @HTTP(method = "DELETE", path = "/web/music/records", hasBody = true)
    fun deleteRecord(@Body body: RequestBody): Call<String>

    @GET("/web/voices")
    fun getTransformVoices(): Call<String>

    @PUT("/web/voices/device")
    fun changeLiuShengVoice(@Body body: RequestBody): Call<String>
}
