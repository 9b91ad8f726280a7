package com.iflytek.home.app.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * An album of a music category, or a banner (then url is the page it opens).
 */
@Parcelize
data class GroupItem(
    val id: String,
    val name: String?,
    val image: String?,
    val description: String?,
    val from: String?,
    val url: String?,
    @SerializedName("category_name") val categoryName: String?
) : Parcelable
