/*
 * Pairs a device ID and a music ID, both nullable, for Gson.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class UnlikeBody(
    @SerializedName("device_id")
    var deviceId: String?,
    @SerializedName("music_id")
    var musicId: String?
)
