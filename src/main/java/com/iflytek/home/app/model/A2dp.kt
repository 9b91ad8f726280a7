/*
 * Carries one string field across Android Parcels, writing it as a single string and reading it
 * back from the same position.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

data class A2dp (var prefix: String): Parcelable {
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		with(parcel) {
			writeString(prefix)
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<A2dp> {
		override fun createFromParcel(parcel: Parcel): A2dp {
			// Throws if the parcelled string is null.
			return A2dp(parcel.readString()!!)
		}

		override fun newArray(size: Int): Array<A2dp?> {
			return arrayOfNulls(size)
		}
	}
}
