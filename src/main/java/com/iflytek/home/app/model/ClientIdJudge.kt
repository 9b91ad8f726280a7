/*
 * Gson-mapped answer on whether a client id may be set manually and which connection way applies,
 * parcelled as two ints.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class ClientIdJudge (
  // 是否可以手动设置 client_id
  @SerializedName("can_set_client")
  val canSetClient: Boolean,

  // 连接方式
  @SerializedName("connect_way")
  val connectWay: Int): Parcelable {

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // The Boolean is stored as 1 or 0, and reading treats any nonzero value as true.
    parcel.writeInt(if (canSetClient) 1 else 0)
    parcel.writeInt(connectWay)
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<ClientIdJudge> {
    override fun createFromParcel(parcel: Parcel): ClientIdJudge {
      // Reads in the same order as writeToParcel: flag first, then connectWay.
      return ClientIdJudge(parcel.readInt() != 0, parcel.readInt())
    }

    override fun newArray(size: Int): Array<ClientIdJudge?> {
      return arrayOfNulls(size)
    }
  }
}
