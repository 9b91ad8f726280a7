/*
 * Request body that Gson serializes to JSON, renaming fields such as type and musicId to like_type
 * and media_ids.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * All seven fields are nullable.
 */
data class CollectionBody (
    @SerializedName("like_type") val type: String?,
    @SerializedName("media_id") val id: String?,
    @SerializedName("source_type") val sourceType: String?,
    val business: String?,
    @SerializedName("tag_id") val tagId: Int?,
    @SerializedName("album_id") val albumId: String?,
    @SerializedName("media_ids") val musicId: List<String?>?
)
