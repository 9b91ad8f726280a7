/*
 * Stops the current recorder if there is one, and always answers {"status":1}, even when no
 * recording was running.
 */
package com.iflytek.home.sdk

import com.google.gson.JsonObject
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction

internal class StopRecordHandler :
    BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        val status = JsonObject()
        status.addProperty("status", 1)

        IFlyHome.recorder?.stopRecording()
        function.onCallBack(status.toString())
    }
}
