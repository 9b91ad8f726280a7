/*
 * Models an authorization-code response parsed by Gson and made parcelable. isExpired compares the
 * server creation time plus the lifetime against the device clock. The parcel format writes each
 * nullable Int as a presence flag followed by its value.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

/**
 * 授权码响应结构体
 *
 * @property authCode   String   授权码
 * @property interval   Int      轮询时间间隔
 * @property expiresIn  Int      过期时间（秒）
 * @property createdAt  Int      返回授权码的系统时间（时间戳）
 */
data class AuthCodeResponse (
  val interval: Int?,
  @SerializedName("expires_in")
  val expiresIn: Int?,
  @SerializedName("created_at")
  val createdAt: Int?,
  @SerializedName("auth_code")
  val authCode: String?): Parcelable {

  /**
   * For example, createdAt 1000 and expiresIn 600 give 1600 seconds, which is 1,600,000 ms, so the
   * code counts as expired once the current time reaches that.
   */
  val isExpired: Boolean get() {
    if (expiresIn != null && createdAt != null) {
      return TimeUnit.SECONDS.toMillis(
          (expiresIn + createdAt).toLong()) <= System.currentTimeMillis()
    }

    // A missing lifetime or creation time counts as expired.
    return true
  }

  /**
   * Reads the fields in the exact order writeToParcel writes them; a zero flag yields null and no
   * value is read for that field.
   */
  constructor(parcel: Parcel) : this(
      parcel.run { if (readInt() != 0) readInt() else null },
      parcel.run { if (readInt() != 0) readInt() else null },
      parcel.run { if (readInt() != 0) readInt() else null },
      parcel.readString()) {
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    with(parcel) {
      interval?.let {
        writeInt(1)
        writeInt(it) } ?: writeInt(0)
      expiresIn?.let {
        writeInt(1)
        writeInt(it) } ?: writeInt(0)
      createdAt?.let {
        writeInt(1)
        writeInt(it) } ?: writeInt(0)
      writeString(authCode)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  companion object CREATOR : Parcelable.Creator<AuthCodeResponse> {
    override fun createFromParcel(parcel: Parcel): AuthCodeResponse {
      return AuthCodeResponse(parcel)
    }

    override fun newArray(size: Int): Array<AuthCodeResponse?> {
      return arrayOfNulls(size)
    }
  }
}
