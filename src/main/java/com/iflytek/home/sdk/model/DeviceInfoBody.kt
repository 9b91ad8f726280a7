/*
 * Gson-mapped body for one device, where deviceId is the only required field and the other
 * settings may be null.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class DeviceInfoBody(
    @SerializedName("device_id") var deviceId: String,
    var alias: String?, //别名
    @SerializedName("children_mode") var childrenMode: Boolean?, //儿童模式
    @SerializedName("continous_mode") var continousMode: Boolean?, //连续音乐模式
    var zone: String? //时区
)
