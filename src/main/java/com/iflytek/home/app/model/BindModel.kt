/*
 * Describes a binding method, parsed from JSON with connect_way mapped to connectWay, and
 * parcelled as string, int, string in that fixed order.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * 绑定方式
 *
 * @property name       String  绑定方式名称
 * @property connectWay Int     绑定方式ID
 * @property desc       String? 绑定描述
 */
data class BindModel (
  val name: String,
  @SerializedName("connect_way")
  val connectWay: Int,
  var desc: String?): Parcelable {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    with(parcel) {
      writeString(name)
      // Written between the two strings, so createFromParcel must read the int second to keep the
      // positions aligned.
      writeInt(connectWay)
      writeString(desc)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<BindModel> {
    override fun createFromParcel(parcel: Parcel): BindModel {
      // Throws if the parcelled name is null.
      return BindModel(parcel.readString()!!,
          parcel.readInt(),
          parcel.readString())
    }

    override fun newArray(size: Int): Array<BindModel?> {
      return arrayOfNulls(size)
    }
  }
}
