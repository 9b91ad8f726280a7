/*
 * Mutable wrapper holding a numeric code, a flag, a TradeData payload and a description.
 */
package com.iflytek.home.sdk.model

data class Trade(
    var code: Int,
    var flag: Boolean,
    var data: TradeData,
    var desc: String
)
