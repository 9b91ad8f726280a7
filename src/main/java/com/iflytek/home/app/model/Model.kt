package com.iflytek.home.app.model

import android.os.Parcelable

import e.e.b.a.c_2
import kotlinx.android.parcel.Parcelize

/**
 * connectWayDesc is the only mutable property, and changing it alters equals and hashCode.
 */
@Parcelize
data class Model(
        val name: String, @c_2("connect_way") val connectWay: Int, val desc: String,
        @c_2("checkbox_hint") val checkBoxHint: String,
        @c_2("wifi_prefix") val wifiPrefix: String?,
        @c_2("bind_image") val bindImage: String,
        @c_2("bind_hint") val bindHint: String,
        var connectWayDesc: String?) : Parcelable {

    /**
     * Prints all eight constructor properties in declaration order.
     */
    override fun toString(): String =
            "Model(name=$name, connectWay=$connectWay, desc=$desc, checkBoxHint=$checkBoxHint, " +
                    "wifiPrefix=$wifiPrefix, bindImage=$bindImage, bindHint=$bindHint, connectWayDesc=$connectWayDesc)"

}
