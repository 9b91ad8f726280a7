/*
 * Context helpers: colors through ContextCompat, screen sizes through ScreenUtils, and a
 * permission prompt built as an AlertDialog; the top-level plain forms forward to these for
 * callers that pass the context.
 */
package com.iflytek.home.app.extensions

import android.content.Context
import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.iflytek.home.app.R
import com.iflytek.home.app.utils.ScreenUtils

fun Context.getColorFromRes(@ColorRes colorRes: Int): Int = ContextCompat.getColor(this, colorRes)

fun Context.getScreenHeight(): Int = ScreenUtils.getHeight(this)

/**
 * Plain form of getScreenHeight for callers that pass the context.
 */
@JvmName("screenHeightOf")
fun getScreenHeight(context: Context): Int = context.getScreenHeight()

fun Context.getScreenWidth(): Int = ScreenUtils.getWidth(this)

fun Context.permissionRequestDialog(message: String, onOkClickListener: () -> Unit) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(R.string.request_permission_title)
    builder.setMessage(message)
    builder.setPositiveButton(R.string.ensure) { _, _ -> onOkClickListener.invoke() }
    // A null listener means cancel only dismisses the dialog, so declining is never reported to
    // the caller.
    builder.setNegativeButton(R.string.cancel, null)
    builder.show()
}

/**
 * Plain form: callers name the message either content or requestString.
 */
fun permissionRequestDialog(context: Context, content: String = "", requestString: String = content, okListener: () -> Unit) =
    context.permissionRequestDialog(requestString, okListener)
