/*
 * Holds payment fields that Gson maps to the annotated JSON keys.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * Every field, the timestamp included, is typed String, and appid maps to appId.
 */
data class TradeData(
    @SerializedName("pay_form")
    var payForm: String,
    @SerializedName("pay_sign")
    var paySign: String,
    @SerializedName("nonce_str")
    var nonceStr: String,
    @SerializedName("appid")
    var appId: String,
    @SerializedName("prepay_id")
    var prepayId: String,
    @SerializedName("partner_id")
    var partnerId: String,
    @SerializedName("timestamp")
    var timestamp: String
)
