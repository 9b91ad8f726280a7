/*
 * Opens a URL from the page in a new host page. The request is saved as a "url" config under a
 * fresh tag in IFlyHome.tagConfigMap, and that tag is passed to openNewPage.
 */
package com.iflytek.home.sdk

import com.iflytek.home.sdk.callback.IFlyHomeCallback
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction
import com.iflytek.home.sdk.webview.RequestConfig
import org.json.JSONObject

internal class OpenUrlHandler(private val callback: IFlyHomeCallback) :
    BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        val tag = IFlyHome.generateTag()
        val requestConfig = RequestConfig()
        val json = JSONObject(data)
        requestConfig.type = "url"
        requestConfig.url = json.optString("url")
        // Missing fields fall back to "" for url and false for sendToken.
        requestConfig.sendToken = json.optBoolean("sendToken")
        IFlyHome.tagConfigMap[tag] = requestConfig
        // For {"url":"u","noBack":1} the extra argument is {"noBack":1}; without noBack it is
        // null.
        val jsonObject: JSONObject? = if (json.has("noBack")) {
            JSONObject().apply {
                put("noBack", json.optInt("noBack"))
            }
        } else {
            null
        }

        callback.openNewPage(tag, jsonObject?.toString())
    }
}
