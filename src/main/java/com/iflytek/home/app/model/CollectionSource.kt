package com.iflytek.home.app.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * A third-party source of collected songs; its sourceType names it when the whole source is
 * unliked.
 */
@Parcelize
data class CollectionSource(
    @SerializedName("source_type") val sourceType: String
) : Parcelable
