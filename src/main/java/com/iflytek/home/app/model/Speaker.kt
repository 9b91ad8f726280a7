/*
 * Holds a speaker's optional volume and mute state so it can be passed between Android components
 * as a Parcelable. writeToParcel and CREATOR share a fixed layout, volume pair first and then mute
 * pair, so the two must change together.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

data class Speaker(var volume: Int?, var mute: Boolean?) : Parcelable {
    // Each nullable value is preceded by a presence flag: 1 when set, 0 when null
    override fun writeToParcel(dest: Parcel, flags: Int) {
        if (volume != null) {
            dest.writeInt(1)
            dest.writeInt(volume!!)
        } else {
            dest.writeInt(0)
        }
        if (mute != null) {
            dest.writeInt(1)
            // Mute is stored as an int, 1 for true and 0 for false; reading treats any nonzero
            // value as true.
            dest.writeInt(if (mute!!) 1 else 0)
        } else {
            dest.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Speaker> {
            override fun createFromParcel(source: Parcel): Speaker {
                // Arguments are evaluated left to right, so the volume flag and value are read
                // before the mute pair, as writeToParcel wrote them.
                return Speaker(
                        if (source.readInt() == 0) null else source.readInt(),
                        if (source.readInt() == 0) null else source.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<Speaker?> {
                return arrayOfNulls(size)
            }

        }
    }
}
