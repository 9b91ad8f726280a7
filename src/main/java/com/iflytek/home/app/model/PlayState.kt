/*
 * Wraps a nullable playing flag and stores it in a Parcel as one or two ints.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

data class PlayState(val playing: Boolean?) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            // Encodings: null writes 0, true writes 1 then 1, and false writes 1 then 0.
            playing.also {
                if (it != null){
                    writeInt(1)
                    writeInt(if (it) 1 else 0)
                } else {
                    writeInt(0)
                }
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<PlayState> {
        override fun createFromParcel(parcel: Parcel): PlayState {
            // The first int is a presence marker, and a second int is read as the flag only when
            // the marker is nonzero.
            return PlayState(if (parcel.readInt() != 0) parcel.readInt() != 0 else null)
        }

        override fun newArray(size: Int): Array<PlayState?> {
            return arrayOfNulls(size)
        }
    }
}
