/*
 * Opens a URL sent by the page in an external app through a chooser, using the Context held by
 * IFlyHome.softReference, then replies to the page with an empty JSON object.
 */
package com.iflytek.home.sdk

import android.content.Intent
import android.net.Uri
import com.google.gson.JsonParser
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction

internal class OpenExternalHandler : BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        val parse = JsonParser().parse(data)
        val url = parse.asJsonObject["url"].asString
        // If the reference is unset or has been cleared, nothing opens and the page gets no reply.
        IFlyHome.softReference
            ?.get()
            ?.apply {
                val intent = Intent()
                intent.action = "android.intent.action.VIEW"
                val viewUri = Uri.parse(url)
                intent.data = viewUri
                val chooser = Intent.createChooser(intent, "从浏览器打开")
                // Android needs this flag to start an activity when the held Context is not an
                // Activity.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this@apply.startActivity(chooser)
                function.onCallBack("{}")
            }
    }
}
