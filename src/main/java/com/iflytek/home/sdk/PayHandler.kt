/*
 * Pays for the trade number and pay channel sent by the page through IFlyHome.payManager, together
 * with a device id.
 */
package com.iflytek.home.sdk

import android.app.Activity
import android.net.Uri
import android.webkit.WebView
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction
import org.json.JSONObject

internal class PayHandler(private val webView: WebView, private val deviceId: String?) :
    BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        val json = JSONObject(data)
        val uri = Uri.parse(webView.url)
        val tradeNo = json.getJSONObject("trade_data")
            .getString("trade_no")
        // A null or empty deviceId falls back to the id query parameter of the current page URL,
        // so a page at ...?id=abc pays for "abc".
        val id = if (deviceId.isNullOrEmpty()) {
            uri.getQueryParameter("id")
        } else {
            deviceId
        }
        val payChannel = json.getString("pay_channel")
        // Payment needs an Activity, so nothing happens otherwise; the page is never answered in
        // either case.
        if (webView.context is Activity) {
            IFlyHome.payManager?.payOrder(webView.context as Activity, tradeNo, payChannel , id)
        }
    }
}
