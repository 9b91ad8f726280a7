/*
 * Describes a bound device with a name, an image and an optional description, passed between
 * Android components as a Parcel of three strings in declaration order.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 已绑定设备
 */
data class BindDevice (
  val name: String, // 设备名称
  val image: String, // 设备图片
  var desc: String?): Parcelable { // 设备描述

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    with(parcel) {
      writeString(name)
      writeString(image)
      writeString(desc)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<BindDevice> {
    override fun createFromParcel(parcel: Parcel): BindDevice {
      // Name and image are asserted non-null on read, so only desc may be absent.
      return BindDevice(parcel.readString()!!,
          parcel.readString()!!,
          parcel.readString())
    }

    override fun newArray(size: Int): Array<BindDevice?> {
      return arrayOfNulls(size)
    }
  }
}
