/*
 * Holds a user's profile, with snake_case JSON keys mapped to properties through Gson's
 * SerializedName.
 */
package com.iflytek.home.app.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code from the constructor properties, and isVip is nullable,
 * so it can be null as well as true or false.
 */
@Parcelize
data class UserInfo(
  var nickname: String?,
  var avatar: String?,
  var gender: Int,
  var birthday: String?,
  val phone: String?,
  @SerializedName("user_id")
  val userId: String?,
  @SerializedName("vip_expired_at")
  val vipExpiredAt: String?, @SerializedName("is_vip")
  val isVip: Boolean? = false
) : Parcelable
