/*
 * enableImmersiveBar gives an activity a transparent status bar, with the content laid out beneath
 * it and dark icons on it.
 */
package com.iflytek.home.app.utils

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

/**
 * Transparent status bar drawn over the content, with dark status bar icons.
 */
object ImmersionBarUtils {

    @JvmStatic
    fun getStatusBarTransparentColor(): Int = Color.TRANSPARENT

    @JvmStatic
    fun setLightStatusBar(window: Window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}

fun enableImmersiveBar(activity: Activity) {
    val window = activity.window
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    // Without DRAWS_SYSTEM_BAR_BACKGROUNDS, and with the translucent flag still set, the
    // transparent statusBarColor below has no effect.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    // Assigns rather than ORs, which drops any earlier flags. The light flag is added afterwards,
    // so it is kept.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    window.statusBarColor = ImmersionBarUtils.getStatusBarTransparentColor()
    ImmersionBarUtils.setLightStatusBar(window)
}
