package com.iflytek.home.app.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * A device kind (client) as the cloud describes it: {"client_id", "client_name", "client_image"}.
 */
@Parcelize
data class ClientInfo(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("client_name") val clientName: String?,
    @SerializedName("client_image") val clientImage: String?
) : Parcelable
