/*
 * Gson-mapped request body naming a device, an album or media item, a source type and a business.
 * Both the album and media ids may be null.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class AlbumBody(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("album_id")
    val albumId: String?,
    @SerializedName("media_id")
    val mediaId: String?,
    @SerializedName("source_type")
    val sourceType: String,
    val business: String
)
