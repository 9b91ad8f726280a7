/*
 * Opens the "liu_sheng" recording page once audio recording is allowed, and otherwise shows a
 * permission dialog first.
 */
package com.iflytek.home.sdk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import com.iflytek.home.sdk.callback.IFlyHomeCallback
import com.iflytek.home.sdk.extensions.permissionRequestDialog
import com.iflytek.home.sdk.webview.BridgeHandler
import com.iflytek.home.sdk.webview.CallBackFunction
import com.iflytek.home.sdk.webview.RequestConfig

internal class RecordPermissionHandler(
    private val webView: WebView,
    private val callback: IFlyHomeCallback
) : BridgeHandler {
    override fun handler(data: String, function: CallBackFunction) {
        // 判断SDK版本是否在Android系统原生开放的6.0以上版本，
        // 在6.0以上版本，多出了权限动态申请的步骤，在6.0以下版本，只需在Manifest中声明权限即可。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && webView.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        ) { // 申请录音权限
            val context = webView.context
            // On a context that is not an Activity, no dialog is shown. In either case the page
            // gets no reply, and nothing opens until a later call finds the permission granted.
            if (context is Activity) {
                context.permissionRequestDialog("请求打开录音权限，获取录音用于定制您个人的音库", RecordPermissionAction(context))
            }
        } else {
            // 权限已经允许
            val tag = IFlyHome.generateTag()
            val requestConfig = RequestConfig()
            requestConfig.type = "liu_sheng"
            // The raw payload and the bridge callback are kept in the config instead of being
            // answered here; the config is then reached through the tag handed to openNewPage.
            requestConfig.data = data
            requestConfig.function = function
            IFlyHome.tagConfigMap[tag] = requestConfig
            callback.openNewPage(tag)
        }
    }
}
