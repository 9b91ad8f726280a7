package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

/**
 * The answer to binding a device: the bound device's ids.
 */
data class DeviceInfo(
    @SerializedName("device_id") val deviceId: String?,
    @SerializedName("client_id") val clientId: String?
)
