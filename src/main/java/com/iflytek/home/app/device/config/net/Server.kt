package com.iflytek.home.app.device.config.net

/**
 * The reply side of the SmartConfig exchange: what the device sends back after it has received
 * the Wi-Fi credentials.
 */
object Server {
    interface OnReceiveListener {
        fun onReceive(data: ByteArray)

        fun onError(e: Exception)

        fun onTimeout()
    }
}
