package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

/**
 * 绑定参数
 */
data class BindingParam (
  // 设备ID
  @SerializedName("device_id")
  val deviceId: String,
  // 安全码
  @SerializedName("code")
  val bindingCode: String
)
