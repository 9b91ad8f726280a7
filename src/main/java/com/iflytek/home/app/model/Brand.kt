/*
 * Holds a brand name and a logo string, parcelled as two strings in that order.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 品牌
 */
data class Brand (val name: String, val logo: String): Parcelable {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.run {
      writeString(name)
      writeString(logo)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<Brand> {
    override fun createFromParcel(parcel: Parcel): Brand {
      // Both reads assert non-null, so a null name or logo in the parcel throws here.
      return Brand(parcel.readString()!!, parcel.readString()!!)
    }

    override fun newArray(size: Int): Array<Brand?> {
      return arrayOfNulls(size)
    }
  }
}
