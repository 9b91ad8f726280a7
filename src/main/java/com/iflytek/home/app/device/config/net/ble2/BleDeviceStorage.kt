/*
 * Keeps a process-wide registry of scanned Bluetooth devices, each paired with a client id. A
 * device enters the set only once the client info for its id is cached, and it is fetched first if
 * needed. Every addition notifies all registered callbacks with the live set, and clear notifies
 * them of removal. requestingDeviceInfos stops duplicate fetches while a request for the same
 * device is still pending.
 */
package com.iflytek.home.app.device.config.net.ble2

import android.bluetooth.BluetoothDevice
import com.google.gson.Gson
import com.iflytek.home.app.model.ClientInfo
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import retrofit2.Call
import retrofit2.Response

object BleDeviceStorage {

    /**
     * Data-class equality compares both fields, so the same device reported with another clientId
     * is a separate entry.
     */
    data class DeviceInfo(val device: BluetoothDevice, val clientId: String)

    interface Callback {
        fun onDeviceScanned(deviceInfos: HashSet<DeviceInfo>)
        fun onDeviceCleared()
    }

    /**
     * Returns the live set, not a copy, which is the same instance callbacks receive.
     */
    val deviceInfos: HashSet<DeviceInfo> get() = deviceInfoSet

    private val deviceInfoSet = HashSet<DeviceInfo>()

    /**
     * Filled only by addDevice fetches. getClientInfo reads it but never writes to it.
     */
    private val clientInfoCache = HashMap<String, ClientInfo>()

    private val callbacks = HashSet<Callback>()

    private val requestingDeviceInfos = HashSet<DeviceInfo>()

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    /**
     * For example, device A with id "x" is first seen: there is no cache entry, so a fetch runs. A
     * repeat sighting meanwhile is ignored. On success A is added and callbacks fire, and a later
     * device B with "x" is added at once from the cache.
     */
    fun addDevice(device: BluetoothDevice, clientId: String) {
        val deviceInfo = DeviceInfo(device, clientId)
        var added = false
        requestingDeviceInfos.forEach {
            if (it == deviceInfo) {
                added = true
            }
        }
        if (added) {
            return
        }
        // A device that is already stored returns here without notifying callbacks again.
        deviceInfoSet.forEach {
            if (it == deviceInfo) {
                added = true
            }
        }
        if (added) {
            return
        }
        if (clientInfoCache[clientId] != null) {
            val added = deviceInfoSet.contains(deviceInfo)
            if (!added) {
                deviceInfoSet.add(deviceInfo)
            }
            callbacks.forEach {
                it.onDeviceScanned(deviceInfoSet)
            }
        } else {
            requestingDeviceInfos.add(deviceInfo)
            IFlyHome.getClientInfo(clientId, object : ResponseCallback {
                override fun onResponse(response: Response<String>) {
                    if (response.isSuccessful) {
                        val clientInfo = Gson().fromJson(response.body(), ClientInfo::class.java)
                        clientInfoCache[clientId] = clientInfo
                        deviceInfoSet.add(deviceInfo)
                        callbacks.forEach {
                            it.onDeviceScanned(deviceInfoSet)
                        }
                    }
                    // The device is dropped from pending on any response or failure, so the next
                    // sighting after a failure retries the fetch.
                    requestingDeviceInfos.remove(deviceInfo)
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    requestingDeviceInfos.remove(deviceInfo)
                }
            })
        }
    }

    /**
     * Only the device set is emptied. The cache and pending requests remain, so a request still in
     * flight can add its device back afterwards.
     */
    fun clear(notifyCallbacks: Boolean = true) {
        deviceInfoSet.clear()
        if (notifyCallbacks) {
            callbacks.forEach {
                it.onDeviceCleared()
            }
        }
    }

    /**
     * On a cache hit, onReceived runs synchronously. Otherwise the fetched result is not cached,
     * and onReceived is never called on failure or on an unsuccessful response.
     */
    fun getClientInfo(clientId: String, onReceived: (clientInfo: ClientInfo) -> Unit) {
        clientInfoCache[clientId]?.also(onReceived) ?: IFlyHome.getClientInfo(
            clientId,
            object : ResponseCallback {
                override fun onResponse(response: Response<String>) {
                    if (response.isSuccessful) {
                        val clientInfo = Gson().fromJson(response.body(), ClientInfo::class.java)
                        onReceived(clientInfo)
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                }
            })
    }

    fun removeCallback(callback: Callback) {
        callbacks.remove(callback)
    }
}
