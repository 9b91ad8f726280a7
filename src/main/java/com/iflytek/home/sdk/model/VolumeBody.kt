/*
 * Pairs a device ID with an Int volume, and Gson uses volume's own name as its key.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class VolumeBody(
    @SerializedName("device_id")
    val deviceId: String,
    val volume: Int
)
