/*
 * Both checks read the active network from ConnectivityManager and answer false when the service
 * or an active network is missing.
 */
package com.iflytek.home.app.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * Whether a network is connected, and whether it is Wi-Fi.
 */
class NetworkUtils {
    companion object {
        @JvmStatic
        fun isAvailable(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return cm?.activeNetworkInfo?.isConnected == true
        }

        @JvmStatic
        fun isWifi(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val info = cm?.activeNetworkInfo ?: return false
            // Wi-Fi means connected and of type TYPE_WIFI, so a connected mobile network gives
            // false.
            return info.isConnected && info.type == ConnectivityManager.TYPE_WIFI
        }
    }
}
