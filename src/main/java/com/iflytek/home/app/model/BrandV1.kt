/*
 * Holds a brand's name, logo and id, all nullable and mutable, parcelled as three strings in that
 * order.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 品牌
 */
data class BrandV1 (var name: String?, var logo: String?, var id: String?): Parcelable {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.run {
      writeString(name)
      writeString(logo)
      writeString(id)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<BrandV1> {
    override fun createFromParcel(parcel: Parcel): BrandV1 {
      // There are no assertions here, so null fields come back as null, unlike Brand.
      return BrandV1(parcel.readString(), parcel.readString(), parcel.readString())
    }

    override fun newArray(size: Int): Array<BrandV1?> {
      return arrayOfNulls(size)
    }
  }
}
