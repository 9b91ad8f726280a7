/*
 * Starts audio capture for the page when recording is allowed, and answers with a status object:
 * {"status":1} when recording started and {"status":0} otherwise.
 */
package com.iflytek.home.sdk

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import com.google.gson.JsonObject
import com.iflytek.home.sdk.record.Recorder
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction

internal class StartRecordHandler(private val webView: WebView, private val webViewTag: String) :
    BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        val status = JsonObject()
        var code = 0

        // 在6.0以下版本或录音权限已经允许时开始录音
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || webView.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        ) {
            code = 1
            // 新建录音实例并开始录音
            IFlyHome.recorder = Recorder(webViewTag)
            IFlyHome.recorder?.addDataCallback(IFlyHome.recordDataCallback)
            IFlyHome.recorder?.startRecording()
        }
        status.addProperty("status", code)
        function.onCallBack(status.toString())
    }

}
