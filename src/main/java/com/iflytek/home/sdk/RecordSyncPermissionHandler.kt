/*
 * Only makes sure audio recording is allowed, showing a permission dialog with a sync-related
 * message when it is not.
 */
package com.iflytek.home.sdk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import com.iflytek.home.sdk.extensions.permissionRequestDialog
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction

internal class RecordSyncPermissionHandler(
    private val webView: WebView
) : BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        // 判断SDK版本是否在Android系统原生开放的6.0以上版本，
        // 在6.0以上版本，多出了权限动态申请的步骤，在6.0以下版本，只需在Manifest中声明权限即可。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && webView.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) { // 申请录音权限
            val context = webView.context
            // When permission is already granted, or the context is not an Activity, the call does
            // nothing, and the bridge function is never answered.
            if (context is Activity) {
                context.permissionRequestDialog("请求打开录音权限，用于同步您个人的留言语音", RecordSyncPermissionAction(context))
            }
        }
    }
}
