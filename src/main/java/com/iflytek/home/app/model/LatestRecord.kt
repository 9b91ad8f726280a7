/*
 * Gson-mapped record of a music item with album, artist, name, image, source and a count, where
 * snake_case JSON keys are bound to camelCase fields.
 */
package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

data class LatestRecord(
    @SerializedName("album_id")
    val albumId: String?,
    val business: String?,
    val count: Int,
    val id: Int,
    @SerializedName("image_url")
    val imageUrl: String?,
    @SerializedName("music_artist")
    val musicArtist: String?,
    @SerializedName("music_id")
    val musicId: String?,
    @SerializedName("music_name")
    val musicName: String?,
    @SerializedName("source_type")
    val sourceType: String?,
    var isSelected: Boolean
)
