/*
 * Groups an optional speaker, player state (Gson key music_player) and song, and writes each one
 * to a Parcel behind a presence marker so that nulls survive the round trip. createFromParcel
 * reads the markers and nested objects in the same order that writeToParcel writes them, so the
 * two must change together.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class MusicState(

    var speaker: Speaker?,

    @SerializedName("music_player")
    var playState: PlayState?,

    var music: Song?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            // Each nested value is preceded by 1 when it is present or 0 when it is null, so a
            // null speaker writes only the single 0.
            if (speaker != null) {
                writeInt(1)
                speaker!!.writeToParcel(parcel, 0)
            } else {
                writeInt(0)
            }

            if (playState != null) {
                writeInt(1)
                playState!!.writeToParcel(parcel, 0)
            } else {
                writeInt(0)
            }

            if (music != null) {
                writeInt(1)
                music!!.writeToParcel(parcel, 0)
            } else {
                writeInt(0)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<MusicState> {
        override fun createFromParcel(parcel: Parcel): MusicState {
            // Each argument reads its marker first and only then the nested object, so the order
            // speaker, playState, music must stay as it is.
            return MusicState(
                if (parcel.readInt() != 0) Speaker.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) PlayState.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) Song.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<MusicState?> {
            return arrayOfNulls(size)
        }
    }
}
