/*
 * Turns server error bodies into user feedback: showMessage uses a toast and showSnackbar a
 * Snackbar, both parsing the body as Message and showing its text, and on code "1003" refreshing
 * the device list through DevicesStorage.updateDevices. If parsing or display throws, the raw body
 * is shown instead unless it is empty. handleTokenExpired clears the stored tokens and, unless
 * SplashActivity is current, closes activities and restarts at SplashActivity.
 */
package com.iflytek.home.app.utils

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.View

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.iflytek.home.app.LifecycleController
import com.iflytek.home.app.main.SplashActivity
import com.iflytek.home.app.model.Message

class ErrorResponse {
    companion object {
        const val INVALID_BIND_CODE = "1003"

        fun showMessage(context: Context, errBody: String?) {
            try {
                // Gson returns null for a null or empty body, so reading message.message throws,
                // and the catch then shows nothing because the body is empty.
                val message = Gson().fromJson(errBody, Message::class.java)
                context.toast(message.message)
                if (TextUtils.equals(message.code, INVALID_BIND_CODE)) {
                    //设备被替换，更新设备列表
                    DevicesStorage.get(context).updateDevices()
                }
            } catch (e: Exception) {
                if (!TextUtils.isEmpty(errBody)) {
                    context.toast(errBody!!)
                }
            }
        }

        /**
         * 通过Snackbar提示错误信息
         */
        fun showSnackbar(view: View, errBody: String?) {
            try {
                val message = Gson().fromJson(errBody, Message::class.java)
                Snackbar.make(view, message.message, Snackbar.LENGTH_SHORT).show()
                if (TextUtils.equals(message.code, INVALID_BIND_CODE)) {
                    //设备被替换，更新设备列表
                    DevicesStorage.get(view.context).updateDevices()
                }
            } catch (e: Exception) {
                if (!errBody.isNullOrEmpty()) {
                    Snackbar.make(view, errBody, Snackbar.LENGTH_SHORT).show()
                }
            }
        }

        fun handleTokenExpired() {
            // With no current activity, the tokens are left in place.
            val context = LifecycleController.get().currentActivity ?: return
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = pref.edit()
            // 删除token
            editor.remove("accessToken")
            editor.remove("refreshToken")
            editor.remove("expiresIn")
            editor.apply()
            // When already on SplashActivity only the tokens are cleared, with no toast or
            // navigation.
            if (LifecycleController.get().currentActivity !is SplashActivity) {
                // 结束栈中所有页面
                LifecycleController.get().exitApp()
                context.toast("token 已过期，请重新登录")
                val intent = Intent(context, SplashActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(intent)
            }
        }
    }

}
