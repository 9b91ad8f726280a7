/*
 * Parcelable label with an id, description, picture and a selected flag.
 */
package com.iflytek.home.app.model

import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Label(
        val id: String,
        val desc: String,
        val pic: String,
        val selected: Boolean) : Parcelable {

    /**
     * Prints only id and desc, leaving out pic and selected.
     */
    override fun toString(): String = "Label(id='$id', desc='$desc')"

}
