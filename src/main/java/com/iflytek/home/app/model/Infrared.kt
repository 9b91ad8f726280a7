package com.iflytek.home.app.model

import android.os.Parcelable

import e.e.b.a.c_2
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes both constructor properties to the parcel, and either may be null.
 */
@Parcelize
data class Infrared(var logo: String?, @c_2("client_id") var clientId: String?) : Parcelable
