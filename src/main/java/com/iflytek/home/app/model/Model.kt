/*
 * Parcelable description of a device model: its name, connection way as a number, a description,
 * checkbox and bind hints, an optional Wi-Fi prefix and a bind image, with snake_case JSON keys
 * mapped through @SerializedName.
 */
package com.iflytek.home.app.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Model(
        val name: String, @SerializedName("connect_way") val connectWay: Int, val desc: String,
        @SerializedName("checkbox_hint") val checkBoxHint: String,
        @SerializedName("wifi_prefix") val wifiPrefix: String?,
        @SerializedName("bind_image") val bindImage: String,
        @SerializedName("bind_hint") val bindHint: String,
        var connectWayDesc: String?) : Parcelable {

    /**
     * Lists all eight fields, including the nullable ones.
     */
    override fun toString(): String =
            "Model(name=$name, connectWay=$connectWay, desc=$desc, checkBoxHint=$checkBoxHint, " +
                    "wifiPrefix=$wifiPrefix, bindImage=$bindImage, bindHint=$bindHint, connectWayDesc=$connectWayDesc)"

}
