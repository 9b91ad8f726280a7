/*
 * Carries a trade number, pay channel and device ID, which Gson maps to snake_case keys.
 */
package com.iflytek.home.sdk.model

import com.google.gson.annotations.SerializedName

data class TradeBody(
    @SerializedName("trade_no")
    var tradeNo: String,
    @SerializedName("pay_channel")
    var payChannel: String,
    @SerializedName("device_id")
    var deviceId: String
)
