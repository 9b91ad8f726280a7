/*
 * Reads current Wi-Fi state from the platform WifiManager and ConnectivityManager: the raw IP, the
 * network name, and whether the active network is connected Wi-Fi. Each call fetches the service
 * anew, and nothing is shared between calls.
 */
package com.iflytek.home.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

@SuppressLint("MissingPermission")
object WifiUtils {
    /**
     * This is the BSSID the platform reports when the real one is withheld, and getSSID treats it
     * as absent.
     */
    private const val UNAVAILABLE_BSSID = "02:00:00:00:00:00"

    fun getIp(context: Context): Int {
        // Below API 24 the service comes from the application context.
        val c = if (Build.VERSION.SDK_INT < 24) context.applicationContext else context
        val wm = c.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wi: WifiInfo = wm.connectionInfo
        // The address comes back as a packed integer, not a dotted string.
        return wi.ipAddress
    }

    fun getSSID(context: Context): String? {
        val c = if (Build.VERSION.SDK_INT < 24) context.applicationContext else context
        val wm = c.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wi: WifiInfo = wm.connectionInfo
        // A name is returned only with a real BSSID and a supplicant state other than
        // DISCONNECTED.
        return if (wi.bssid != null && wi.bssid != UNAVAILABLE_BSSID && wi.supplicantState != SupplicantState.DISCONNECTED) {
            // Drop the quotes the system puts around the SSID
            wi.ssid.substring(1, wi.ssid.length - 1)
        } else {
            null
        }
    }

    fun isConnected(context: Context): Boolean {
        val c = if (android.os.Build.VERSION.SDK_INT < 24) context.applicationContext else context
        val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo: NetworkInfo? = cm.activeNetworkInfo
        // Mobile data or no active network gives false.
        return if (netInfo != null && netInfo.type == ConnectivityManager.TYPE_WIFI) {
            netInfo.isConnected
        } else {
            false
        }
    }
}
