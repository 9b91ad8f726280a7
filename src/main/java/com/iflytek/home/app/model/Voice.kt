/*
 * Describes one voice entry read from JSON, with snake_case keys mapped through SerializedName.
 */
package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

/**
 * Among these fields only voiceId is nullable.
 */
data class Voice(
  @SerializedName("voice_name")
  val voiceName: String,
  @SerializedName("voice_id")
  val voiceId: String?,
  @SerializedName("train_ret")
  val trainRet: Int,
  @SerializedName("listen_url")
  val listenUrl: String,
  val vcn: String
)
