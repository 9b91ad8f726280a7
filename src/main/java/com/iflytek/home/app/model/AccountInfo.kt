package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

/**
 * 账号信息
 */
data class AccountInfo (
  @SerializedName("bind_url")
  val bindUrl: String?, // 绑定链接
  @SerializedName("bind_type")
  val bindType: String?, // 绑定类型
  @SerializedName("bind_phone")
  val bindPhone: String? // 绑定手机号
)
