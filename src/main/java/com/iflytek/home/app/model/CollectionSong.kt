package com.iflytek.home.app.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * One collected song or album of a collection tag. id is the song id (the album's id in the album
 * list), albumId the album it belongs to.
 */
@Parcelize
data class CollectionSong(
    val id: String,
    val name: String?,
    val artist: String?,
    @SerializedName("music_img") val musicImg: String?,
    @SerializedName("source_type") val sourceType: String?,
    val available: Boolean,
    val business: String?,
    @SerializedName("album_id") val albumId: String?,
    @SerializedName("error_reason") val errorReason: String?
) : Parcelable
