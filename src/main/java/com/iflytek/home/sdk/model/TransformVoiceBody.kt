/*
 * Pairs a required device ID with a nullable voice ID for Gson.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class TransformVoiceBody(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("voice_id")
    val voiceId: String?
)
