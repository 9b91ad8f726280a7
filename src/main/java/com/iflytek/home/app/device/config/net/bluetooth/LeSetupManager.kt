/*
 * Drives a one-shot Bluetooth LE provisioning exchange with a device and reports the outcome
 * through a Listener on the main thread. Creating an instance starts the GATT connection; the
 * connect callback clears the service cache and schedules service discovery, discovery looks up
 * the setup characteristic and requests a larger MTU, and the MTU reply triggers onConnected. The
 * caller then calls one of the setup overloads, which writes a JSON request; the completed write
 * triggers a read of the same characteristic, whose text is mapped to a listener result. The
 * shared disconnected flag marks intentional teardowns so that they are not reported as
 * ERROR_DISCONNECTED.
 */
package com.iflytek.home.app.device.config.net.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * 讯飞语音 蓝牙配网管理
 */
class LeSetupManager private constructor(context: Context, val device: BluetoothDevice, private val listener: Listener) {

    companion object {
        private const val TAG = "LeSetupManager"
        private val ZENVEMEX_SETUP_SERVICE = UUID.fromString("75899ea3-f284-4151-aa39-a6f1883c0e31")
        private val ZENVEMEX_SETUP_REQUEST = UUID.fromString("f602f872-a215-4c6b-9ca7-40b3d4ae7c50")
        /**
         * Requested after discovery; the onMtuChanged reply, whatever MTU or status it carries, is
         * what leads to onConnected.
         */
        private const val SETUP_REQUEST_MTU = 500

        /**
         * The constructor starts connecting at once, so the returned manager is already in
         * progress.
         */
        fun connect(context: Context, device: BluetoothDevice, listener: Listener): LeSetupManager {
            return LeSetupManager(context, device, listener)
        }

        const val ERROR_DEVICE_NOT_SUPPORTED = 1
        const val ERROR_WIFI_AUTH_FAILED = 2
        const val ERROR_SETUP_FAILED = 3
        const val ERROR_DISCONNECTED = 4
    }

    /**
     * Set on connect and cleared on disconnect; setup and handleConnected treat null as a lost
     * link.
     */
    var gatt: BluetoothGatt? = null
    /**
     * True once this class disconnects on purpose, which suppresses the ERROR_DISCONNECTED report
     * when the disconnect callback arrives.
     */
    private var disconnected = false
    private val gson = Gson()
    /**
     * GATT callbacks arrive on a binder thread, so listener calls and delayed work are posted to
     * the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())

    interface Listener {
        fun onConnected()
        fun onPrompt(prompt: String)
        fun onSetupDone()
        fun onSetupFailed(code: Int)
    }


    init {
        connect(context)
    }

    private fun connect(context: Context) {
        device.connectGatt(context, false, object : BluetoothGattCallback() {

            override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                Log.d(TAG, "Got device response")
                // The flag is set before disconnecting so the STATE_DISCONNECTED callback does not
                // also report a failure.
                disconnected = true
                gatt.disconnect()
                handler.post {
                    handleSetupResult(characteristic.value)
                }
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                gatt.readCharacteristic(characteristic)
            }

            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.d(TAG, "Device connected")
                    // Once the flag is set, any later connection is torn down immediately instead
                    // of restarting the exchange.
                    if (disconnected) {
                        gatt.disconnect()
                        return
                    }
                    this@LeSetupManager.gatt = gatt
                    refreshDeviceCache(gatt)
                    // Discovery runs one second later on the main looper, after the cache refresh;
                    // cancel removes it if still pending.
                    handler.postDelayed({
                        gatt.discoverServices()
                    }, 1000L)
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.d(TAG, "Device disconnected")
                    // Clearing the reference makes later setup or handleConnected calls report
                    // ERROR_DISCONNECTED.
                    this@LeSetupManager.gatt = null
                    gatt.close()
                    handler.post {
                        if (!disconnected) {
                            listener.onSetupFailed(ERROR_DISCONNECTED)
                        }
                    }
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                Log.d(TAG, "Set MTU")
                handler.post {
                    handleConnected()
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                Log.d(TAG, "Discovered services")
                // If the characteristic is missing, the flag stops the disconnect callback from
                // sending a second failure after ERROR_DEVICE_NOT_SUPPORTED.
                if (getCharacteristic(gatt) != null) {
                    gatt.requestMtu(SETUP_REQUEST_MTU)
                } else {
                    disconnected = true
                    gatt.disconnect()
                    handler.post {
                        listener.onSetupFailed(ERROR_DEVICE_NOT_SUPPORTED)
                    }
                }
            }

        })
    }

    private fun getCharacteristic(gatt: BluetoothGatt): BluetoothGattCharacteristic? {
        gatt.services.forEach {
            Log.d(TAG, "uuid: ${it.uuid}")
        }
        return gatt.getService(ZENVEMEX_SETUP_SERVICE)?.getCharacteristic(ZENVEMEX_SETUP_REQUEST)
    }

    private fun handleConnected() {
        if (gatt == null) {
            listener.onSetupFailed(ERROR_DISCONNECTED)
            return
        }
        // Disconnecting here without setting the flag means the listener is told
        // ERROR_DISCONNECTED through the state callback.
        if (getCharacteristic(gatt!!) == null) {
            gatt!!.disconnect()
            return
        }
        listener.onConnected()
    }

    /**
     * The response is decoded as UTF-8 and matched exactly; for example "wifi_failed" yields
     * onSetupFailed(2), "noop" and "wifi_done" both yield onSetupDone, and any other text goes to
     * onPrompt.
     */
    private fun handleSetupResult(result: ByteArray?) {
        if (result == null) {
            listener.onSetupFailed(ERROR_DISCONNECTED)
            Log.d(TAG, "result is null")
            return
        }
        Log.d(TAG, "result is ${result.toString(Charsets.UTF_8)}")
        when (val responseString = result.toString(Charsets.UTF_8)) {
            "noop" -> {
                listener.onSetupDone()
            }
            "wifi_done" -> {
                listener.onSetupDone()
            }
            "wifi_failed" -> listener.onSetupFailed(ERROR_WIFI_AUTH_FAILED)
            "setup_failed" -> listener.onSetupFailed(ERROR_SETUP_FAILED)
            else -> listener.onPrompt(responseString)
        }

    }

    /**
     * Calls the refresh method by reflection; any exception, including a missing method, is logged
     * and gives false, and the caller ignores the result.
     */
    private fun refreshDeviceCache(gatt: BluetoothGatt): Boolean {
        // Clears the cached GATT services through the hidden refresh() method
        try {
            val refresh = gatt.javaClass.getMethod("refresh")
            return refresh.invoke(gatt) as Boolean
        } catch (e: Exception) {
            Log.w("RefreshFailed", "An exception occured while refreshing device")
            e.printStackTrace()
        }
        return false
    }

    @SuppressLint("MissingPermission")
    fun cancel() {
        disconnected = true
        gatt?.disconnect()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Gson serializes these fields under their property names or their SerializedName values; with
     * a default Gson, null fields are left out of the JSON.
     */
    class ConfigRequest {
        internal var ssid: String? = null
        internal var password: String? = null
        internal var clientId: String? = null

        internal var reauth = false

        @SerializedName("__factory_919cahdkckw1_api_server")
        internal var apiServer: String? = null

        @SerializedName("__factory_o9nnnvakk03j_ivs_server")
        internal var ivsServer: String? = null
    }

    @SuppressLint("MissingPermission")
    fun setup(request: ConfigRequest) {
        if (gatt == null) {
            listener.onSetupFailed(ERROR_DISCONNECTED)
            return
        }
        // Every request is sent with reauth set to true, whatever value the caller put in it.
        request.reauth = true
        val characteristic = getCharacteristic(gatt!!)
        if (characteristic == null) {
            gatt!!.disconnect()
            return
        }
        // The request goes through Gson, is parsed back into a JsonObject so extra properties can
        // be added, and its string form becomes the characteristic value.
        characteristic.setValue(JsonParser().parse(gson.toJson(request)).asJsonObject.also { data ->
            if (!TextUtils.isEmpty("")) {
                data.addProperty("", "product")
            }
        }.toString())
        // Completion of this write triggers onCharacteristicWrite, which reads the same
        // characteristic to get the device's response.
        gatt!!.writeCharacteristic(characteristic)
    }

    @SuppressLint("MissingPermission")
    fun setup(clientId: String) {
        // Sends only clientId, so the JSON carries no Wi-Fi credentials.
        setup(ConfigRequest().apply {
            this.clientId = clientId
            this.reauth = true
        })
    }

    fun setup(ssid: String, password: String) {
        // Sends only the Wi-Fi credentials, with no clientId.
        setup(ConfigRequest().apply {
            this.ssid = ssid
            this.password = password
        })
    }

    fun setup(ssid: String, password: String, clientId: String, reauth: Boolean) {
        setup(ConfigRequest().apply {
            this.ssid = ssid
            this.password = password
            this.clientId = clientId
            this.reauth = reauth
        })
    }

}
