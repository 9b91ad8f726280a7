/*
 * Parcelable holder of a logo and client id; Gson maps the JSON key client_id onto clientId.
 */
package com.iflytek.home.app.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Infrared(var logo: String?, @SerializedName("client_id") var clientId: String?) : Parcelable
