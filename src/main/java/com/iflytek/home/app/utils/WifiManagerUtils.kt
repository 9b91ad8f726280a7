package com.iflytek.home.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager

/**
 * The connected Wi-Fi network, and joining an open network (the speaker's soft AP).
 */
@SuppressLint("MissingPermission")
object WifiManagerUtils {
    private const val UNAVAILABLE_BSSID = "02:00:00:00:00:00"

    private fun wifiManager(context: Context): WifiManager =
        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    /**
     * The SSID without the quotes the system puts around it; null when not connected.
     */
    @JvmStatic
    fun getConnectedSsid(context: Context): String? {
        val info = wifiManager(context).connectionInfo ?: return null
        if (info.bssid == null || info.bssid == UNAVAILABLE_BSSID || info.supplicantState != SupplicantState.COMPLETED) {
            return null
        }
        val ssid = info.ssid ?: return null
        return if (ssid.length >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid.substring(1, ssid.length - 1) else ssid
    }

    @JvmStatic
    fun getConnectedBssid(context: Context): String? {
        if (getConnectedSsid(context) == null) return null
        return wifiManager(context).connectionInfo?.bssid
    }

    /**
     * Joins the open network ssid, adding it to the configured networks when it is not there yet.
     */
    @JvmStatic
    fun connect(context: Context, ssid: String) {
        val wm = wifiManager(context)
        val quoted = "\"" + ssid + "\""
        var networkId = wm.configuredNetworks?.firstOrNull { it.SSID == quoted }?.networkId ?: -1
        if (networkId == -1) {
            val config = WifiConfiguration()
            config.SSID = quoted
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            networkId = wm.addNetwork(config)
        }
        if (networkId != -1) {
            wm.disconnect()
            wm.enableNetwork(networkId, true)
            wm.reconnect()
        }
    }
}
