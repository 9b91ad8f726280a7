/*
 * Gson-mapped body with required, non-null device_id and media_id values.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class PlaylistBody(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("media_id") val mediaId: String
)
