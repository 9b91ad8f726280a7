/*
 * Parcelable message with a code and text, plus an optional image, redirect URL and button text,
 * the last two read from snake_case JSON keys.
 */
package com.iflytek.home.app.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Message(
        val code: String, val message: String,
        var image:String?, @SerializedName("redirect_url") var redirectUrl: String?,
        @SerializedName("button_text") var buttonText:  String?) : Parcelable {

    /**
     * Lists all five fields by name.
     */
    override fun toString(): String =
            "Message(code=$code, message=$message, image=$image, redirectUrl=$redirectUrl, buttonText=$buttonText)"

}
