package com.iflytek.home.app.model

import e.e.b.a.c_2

/**
 * isSelected is mutable yet part of equals and hashCode, so toggling it changes both.
 */
data class LatestRecord(
    @c_2("album_id")
    val albumId: String?,
    val business: String?,
    val count: Int,
    val id: Int,
    @c_2("image_url")
    val imageUrl: String?,
    @c_2("music_artist")
    val musicArtist: String?,
    @c_2("music_id")
    val musicId: String?,
    @c_2("music_name")
    val musicName: String?,
    @c_2("source_type")
    val sourceType: String?,
    var isSelected: Boolean
)
