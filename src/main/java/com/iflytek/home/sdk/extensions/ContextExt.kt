package com.iflytek.home.sdk.extensions

import android.app.AlertDialog
import android.content.Context

/**
 * Shows a confirm dialog on the receiver. onOkClickListener runs only when the confirm button is
 * pressed.
 */
fun Context.permissionRequestDialog(message: String, onOkClickListener: () -> Unit) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle("权限申请")
    builder.setMessage(message)
    builder.setPositiveButton("确定") { _, _ -> onOkClickListener.invoke() }
    // Cancel has no listener, so it only closes the dialog and never calls onOkClickListener.
    builder.setNegativeButton("取消", null)
    builder.show()
}
