/*
 * Holds a playlist or album as parsed by Gson, with its songs in items and snake_case JSON keys
 * mapped onto camelCase properties.
 */
package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class SongList(
    val name: String,
    val image: String?,
    var liked: Boolean?,
    @SerializedName("can_like") val canLike: Boolean?,
    val artist: String?,
    @SerializedName("content_source") val contentSource: String?,
    @SerializedName("from") val from: String?,
    @SerializedName("from_type") val fromType: String?,
    val items: ArrayList<Song>?
)
