/*
 * Gson-mapped body with nullable device, media and group ids; musicId serializes as media_id.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class GroupBody(
    @SerializedName("device_id") var deviceId: String?,
    @SerializedName("media_id") var musicId: String?,
    @SerializedName("group_id") var groupId: String?
)
