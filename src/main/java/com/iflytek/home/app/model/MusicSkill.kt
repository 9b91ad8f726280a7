/*
 * Holds an enable flag, some text and a redirect URL that Gson reads from the redirect_url key,
 * and flattens them into an Android Parcel and back.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MusicSkill(
    var enable: Boolean,
    var text: String?,

    @SerializedName("redirect_url")
    var redirectUrl: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            // The flag is stored as an int: 1 for true and 0 for false.
            writeInt(if (enable) 1 else 0)
            writeString(text)
            writeString(redirectUrl)
        }
    }

    companion object CREATOR : Parcelable.Creator<MusicSkill> {
        override fun createFromParcel(parcel: Parcel): MusicSkill {
            // Fields are read back in the order they were written, and any nonzero int counts as
            // true.
            return MusicSkill(parcel.readInt() != 0, parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<MusicSkill?> {
            return arrayOfNulls(size)
        }
    }
}
