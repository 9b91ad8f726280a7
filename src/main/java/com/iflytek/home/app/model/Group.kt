package com.iflytek.home.app.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import kotlinx.android.parcel.Parcelize

/**
 * A music category: its tab abbreviation, how it is displayed, its albums, and the section that
 * lists more of them.
 */
@Parcelize
data class Group(
    val name: String?,
    val abbr: String?,
    val descriptions: ArrayList<String>,
    @SerializedName("display_mode") val displayMode: String?,
    @SerializedName("has_more") val hasMore: Boolean?,
    @SerializedName("section_id") val sectionId: String?,
    val items: ArrayList<GroupItem>?
) : Parcelable
