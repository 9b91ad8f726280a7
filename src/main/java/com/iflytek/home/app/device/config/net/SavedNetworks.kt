package com.iflytek.home.app.device.config.net

import android.content.Context

/**
 * Wi-Fi names and passwords the user entered during setup, kept for autofill. An open network is
 * saved with an empty password.
 */
object SavedNetworks {
    private const val PREFS_NAME = "saved_networks"

    data class Network(val ssid: String, val password: String)

    fun save(context: Context, network: Network) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(network.ssid, network.password)
                .apply()
    }

    /**
     * Null when the network was never saved, "" when it was saved as an open network.
     */
    fun getNetworkPassword(context: Context, ssid: String): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(ssid, null)
    }
}
