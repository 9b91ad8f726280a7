package com.iflytek.home.app.api

import com.iflytek.home.app.model.LatestVersion
import com.iflytek.home.app.model.VersionBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface UpdateApi {

    /**
     * Body: {"version_number": ..., "platform": "android"}; answers need_update, is_force and
     * download_link.
     */
    @POST("/web/app/latest_version")
    fun getLatestVersion(@Body body: VersionBody): Call<LatestVersion>
}
