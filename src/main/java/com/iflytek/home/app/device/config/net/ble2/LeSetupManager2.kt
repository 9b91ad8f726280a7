/*
 * Runs a BLE session with one device to hand over network setup data, using the Nordic BleManager
 * request queue. Construction does all the wiring: it starts a background handler that tries a
 * keep-alive write every 5 seconds, installs callbacks that forward connection events to the
 * listener, and enqueues a connect with retries. When service discovery finds the setup service,
 * the GATT callback stores the request characteristic, switches it to no-response writes and
 * enables notifications on it. The public read and write methods all go through that stored
 * characteristic and report status -2 to their fail callback when it is absent. destroy ends the
 * keep-alive loop and its thread and detaches the listener.
 */
package com.iflytek.home.app.device.config.net.ble2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import java.util.UUID
import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.BleManagerCallbacks
import no.nordicsemi.android.ble.Request
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.callback.DataSentCallback
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.callback.MtuCallback
import no.nordicsemi.android.ble.callback.SuccessCallback
import no.nordicsemi.android.ble.data.Data

/**
 * The constructor is private, so instances come only from connectDevice, and connecting starts
 * during construction. type picks the text format that setupData sends.
 */
class LeSetupManager2 private constructor(context: Context, val device: BluetoothDevice, listener: Callback? = null, private val type: Int) : BleManager<BleManagerCallbacks>(context) {

    companion object {
        private const val TAG = "LeSetupManager2"
        private const val KEEP_ALIVE = "keep-alive"

        /**
         * With TYPE_REGULAR, setupData makes one write. With TYPE_MULTIPART, it sends a "ver 2"
         * command in 20-byte writes. Any other value makes setupData write nothing and call
         * neither callback.
         */
        const val TYPE_REGULAR = 0
        const val TYPE_MULTIPART = 1

        /**
         * Looked up during service discovery. The one characteristic under it carries the setup
         * writes, the keep-alive, reads and notifications.
         */
        internal val ZENVEMEX_SETUP_SERVICE = UUID.fromString("00001ff9-0000-1000-8000-00805f9b34fb")
        internal val ZENVEMEX_SETUP_REQUEST = UUID.fromString("00001ffa-0000-1000-8000-00805f9b34fb")

        /**
         * Returns at once while the connect request runs on the library queue. The caller keeps
         * the instance and calls destroy when done.
         */
        fun connectDevice(context: Context, device: BluetoothDevice, callback: Callback?=null, type : Int): LeSetupManager2 {
            return LeSetupManager2(context, device, callback, type)
        }
    }

    /**
     * Every forwarded connection event goes here. destroy sets it to null, which silences the
     * forwards.
     */
    private var listener: BleManagerCallbacks? = null

    /**
     * destroy writes this flag and the handler thread reads it, so volatile makes the write
     * visible there.
     */
    @Volatile
    private var isDestroyed: Boolean = false
    private var handler: Handler? = null
    /**
     * Reposts itself every 5000 ms from construction until destroy. It writes only while connected
     * with a known characteristic. Otherwise it just reschedules, so it idles before the
     * connection is ready and after a disconnect.
     */
    private val keepAliveRunnable = object : Runnable {
        override fun run() {

            if (isConnected && characteristic != null) {
                Data.opCode(2.toByte());
                val request = writeCharacteristic(this@LeSetupManager2.characteristic,
                        Data.from(KEEP_ALIVE))
                request.with(object : DataSentCallback {
                    override fun onDataSent(device: BluetoothDevice, data: Data) {
                    }
                })
                request.done(object : SuccessCallback {
                    override fun onRequestCompleted(it: BluetoothDevice) {
                    }
                })
                // Only a failure is logged. The next attempt still comes 5 seconds later.
                request.fail(object : FailCallback {
                    override fun onRequestFailed(device: BluetoothDevice, status: Int) {
                        Log.w(TAG, "SEND keep-alive failed, status: $status, ${no.nordicsemi.android.ble.error.GattError.parse(status)}")
                    }
                })

                request.enqueue()
            }


            // Checked before reposting so that a run already under way when destroy calls
            // removeCallbacks does not schedule itself again.
            if (!isDestroyed)
                handler?.postDelayed(this, 5000)

        }

    }

    /**
     * Set during service discovery and cleared on disconnect and in destroy. While it is null, the
     * keep-alive skips its write and every public operation fails with -2.
     */
    private var characteristic: BluetoothGattCharacteristic? = null

    private val gattCallback: BleManager<BleManagerCallbacks>.BleManagerGattCallback = object : BleManagerGattCallback() {

        // Asks for an MTU of 517 and only logs the result. Multipart setup data still splits at 20
        // bytes whatever MTU is granted.
        override fun initialize() {
            requestMtu(517).apply {
                with(object : MtuCallback {
                    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
                        Log.d(TAG, "Mtu changed: $mtu")
                    }
                })
            }.enqueue()

        }

        // Returns true only when both the service and its characteristic are found. On false, the
        // library treats the device as unsupported and onDeviceNotSupported is forwarded.
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {

            val service = gatt.getService(ZENVEMEX_SETUP_SERVICE)
            Log.w(TAG, "Try to get service, isMatchService: ${service != null}")
            if (service != null) {
                characteristic = service.getCharacteristic(ZENVEMEX_SETUP_REQUEST)?.apply {
                    // No-response writes do not wait for an acknowledgement from the peripheral at
                    // the GATT level.
                    writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                }
                Log.w(TAG, "Try to get service, isMatchCharacteristic: ${characteristic != null}")

                // Incoming notifications are only logged as text. Nothing passes them on to the
                // listener.
                setNotificationCallback(characteristic).with(object : DataReceivedCallback {
                    override fun onDataReceived(device: BluetoothDevice, data: Data) {
                        Log.d(TAG, "NotificationCallback, data: ${if (data.value != null && data.value!!.isNotEmpty()) String(data.value!!) else null}")
                    }

                })
                enableNotifications(characteristic).apply {
                    with(object : DataSentCallback {
                        override fun onDataSent(device: BluetoothDevice, data: Data) {
                            Log.d(TAG, "enableNotifications, data: ${if (data.value != null && data.value!!.isNotEmpty()) String(data.value!!) else null}")

                        }
                    })
                    fail(object : FailCallback {
                        override fun onRequestFailed(device: BluetoothDevice, status: Int) {
                            Log.w(TAG, "enableNotifications failed: ${no.nordicsemi.android.ble.error.GattError.parse(status)}")
                        }

                    })
                }.enqueue()
                return characteristic != null
            } else {

                return false
            }

        }

        // After a disconnect, writes fail with -2 until a new discovery sets the characteristic
        // again.
        override fun onDeviceDisconnected() {
            characteristic = null
        }

    }

    init {
        this.listener = listener

        // Each instance starts its own thread. The first keep-alive runs right away, before the
        // connect has finished, so it only reschedules.
        handler = HandlerThread("").apply {
            start()
        }.let { Handler(it.looper) }.apply {
            post(keepAliveRunnable)
        }

        // These forwards use the listener field, so they stop once destroy clears it. The connect
        // failure hook reaches onDeviceConnectFailed only when that listener is a Callback.
        setGattCallbacks(object : BleManagerCallbacks {

            override fun onBonded(device: BluetoothDevice) {
                Log.d(TAG, "onBonded")
                this@LeSetupManager2.listener?.onBonded(device)

            }

            override fun onBondingFailed(device: BluetoothDevice) {
                Log.d(TAG, "onBondingFailed")
                this@LeSetupManager2.listener?.onBondingFailed(device)
            }

            override fun onBondingRequired(device: BluetoothDevice) {
                Log.d(TAG, "onBondingRequired")
                this@LeSetupManager2.listener?.onBondingRequired(device)
            }

            override fun onDeviceConnected(device: BluetoothDevice) {
                Log.d(TAG, "onDeviceConnected")
                this@LeSetupManager2.listener?.onDeviceConnected(device)
            }

            override fun onDeviceConnecting(device: BluetoothDevice) {
                Log.d(TAG, "onDeviceConnecting")
                this@LeSetupManager2.listener?.onDeviceConnecting(device)
            }

            override fun onDeviceDisconnected(device: BluetoothDevice) {
                Log.d(TAG, "onDeviceDisconnected")
                this@LeSetupManager2.listener?.onDeviceDisconnected(device)
            }

            override fun onDeviceDisconnecting(device: BluetoothDevice) {
                Log.d(TAG, "onDeviceDisconnecting")
                this@LeSetupManager2.listener?.onDeviceDisconnecting(device)
            }

            override fun onDeviceNotSupported(device: BluetoothDevice) {
                Log.d(TAG, "onDeviceNotSupported")
                this@LeSetupManager2.listener?.onDeviceNotSupported(device)
            }

            override fun onDeviceReady(device: BluetoothDevice) {
                Log.d(TAG, "onDeviceReady")
                this@LeSetupManager2.listener?.onDeviceReady(device)
            }

            override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
                Log.d(TAG, "onError, message: $message, errorCode: $errorCode")
                this@LeSetupManager2.listener?.onError(device, message, errorCode)
            }

            override fun onLinkLossOccurred(device: BluetoothDevice) {
                Log.d(TAG, "onLinkLossOccurred")
                this@LeSetupManager2.listener?.onLinkLossOccurred(device)
            }

            override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
                Log.d(TAG, "onServicesDiscovered, optionalServicesFound: $optionalServicesFound")
                this@LeSetupManager2.listener?.onServicesDiscovered(device, optionalServicesFound)
            }

        })


        Log.d(TAG, "Try to connect device{name=${this.device.name} address=${this.device.address}}")
        val connect = connect(this.device)
        // Retries the connect up to 10 times, 200 ms apart, before the fail callback runs.
        connect.retry(10, 200)
        connect.done(object : SuccessCallback{
            override fun onRequestCompleted(it: BluetoothDevice) {
                Log.d(TAG, "connect success")
            }

        })

        // Runs once the retries are used up, with the last GATT status.
        connect.fail(object : FailCallback {
            override fun onRequestFailed(device: BluetoothDevice, status: Int) {
                Log.d(TAG, "BLE connect failed, status: $status, ${no.nordicsemi.android.ble.error.GattError.parse(status)}")
                (this@LeSetupManager2.listener as? Callback)?.onDeviceConnectFailed(device, status)
            }

        })

        connect.enqueue()

    }


    /**
     * Stops the keep-alive loop, ends its thread through quitSafely, and drops the listener and
     * characteristic so later operations fail with -2. It enqueues no BLE request itself.
     */
    fun destroy() {
        isDestroyed = true
        listener = null
        characteristic = null
        handler?.removeCallbacks(keepAliveRunnable)
        handler?.looper?.quitSafely()
    }

    /**
     * The library asks for this; the same callback object is returned every time.
     */
    override fun getGattCallback(): BleManager<BleManagerCallbacks>.BleManagerGattCallback {
        return gattCallback
    }

    /**
     * Enqueues a read and returns at once. The value arrives later through with, while a missing
     * characteristic calls fail right away with -2. Both callbacks default to no-ops.
     */
    fun readDeviceIdSync(with: DataReceivedCallback = DataReceivedCallback { _, _ ->  },
                         fail: FailCallback = FailCallback { _, _ ->  }) {

        characteristic?.let {
            readCharacteristic(it).apply {
                with(with)
                fail(fail)
            }.enqueue()
        } ?: run {
            fail.onRequestFailed(device, -2)
        }
    }

    /**
     * Returns the library request without enqueuing it, so the caller decides when it runs.
     */
    fun refreshBleDeviceCache(): Request {
        return refreshDeviceCache()
    }

    /**
     * Writes the text "disconnect" to the characteristic as an ordinary queued write. The
     * callbacks see only whether the write went out.
     */
    fun sendDisconnect(with : DataSentCallback= DataSentCallback{ _, _ ->  },
                       fail: FailCallback = FailCallback { _, _ -> }) {
        characteristic?.let {
            writeCharacteristic(it, Data.from("disconnect")).apply {
                with(with)
                fail(fail)
            }.enqueue()
        } ?: run {
            fail.onRequestFailed(device, -2)
        }

    }

    /**
     * Builds a text command from the arguments, and a null password becomes empty. For example,
     * with TYPE_REGULAR, ssid "home", no password and code "42", one write carries "id home\npwd
     * \ncode 42".
     */
    fun setupData(ssid: String,
                  password: String?,
                  code: String,
                  with: DataSentCallback = DataSentCallback { _, _ ->},
                  fail: FailCallback = FailCallback { _, _ ->}) {
        characteristic?.let {
            when(type) {
                TYPE_REGULAR -> {
                    "id $ssid\npwd ${password ?: ""}\ncode $code".let { command ->
                        writeCharacteristic(it, Data.from(command)).apply {
                            with(with)
                            fail(fail)
                        }
                    }.enqueue()

                }
                TYPE_MULTIPART  -> {
                    // trimIndent strips the shared indent and the blank first and last lines. That
                    // leaves five newline-separated lines, from "ver 2" to "end", with no trailing
                    // newline.
                    val command = """
                        ver 2
                        id $ssid
                        pwd ${password ?: ""}
                        code $code
                        end
                    """.trimIndent()

                    // Send the command in chunks of 20 bytes
                    val bytes = command.toByteArray()
                    // Integer division of the last index by 20 gives the last chunk index. A
                    // 40-byte command gives (39)/20 = 1, so indices 0..1 and two full chunks, with
                    // no empty third write.
                    IntRange(0, (bytes.size - 1) / 20).forEach { index ->
                        val partCommand = bytes.copyOfRange(index * 20, minOf((index + 1) * 20, bytes.size))

                        // Each chunk is its own write, and with and fail fire once per chunk. For
                        // example, a 45-byte command gives indices 0..2 and chunks of 20, 20
                        // and 5.
                        writeCharacteristic(it, Data(partCommand)).apply {
                            with(with)
                            fail(fail)
                        }.enqueue()
                    }
                }
            }
        }?:run{
            // -2 marks a missing characteristic, the same code the read and disconnect methods
            // use.
            fail.onRequestFailed(this.device, -2)
        }
    }

    /**
     * All hooks are empty and open, so a subclass overrides only what it needs. It adds
     * onDeviceConnectFailed, which plain BleManagerCallbacks lacks.
     */
    open class Callback : BleManagerCallbacks {

        override fun onBonded(device: BluetoothDevice) {
        }

        override fun onBondingFailed(device: BluetoothDevice) {
        }

        override fun onBondingRequired(device: BluetoothDevice) {
        }

        override fun onDeviceConnected(device: BluetoothDevice) {
        }

        override fun onDeviceConnecting(device: BluetoothDevice) {
        }

        override fun onDeviceDisconnected(device: BluetoothDevice) {
        }

        override fun onDeviceDisconnecting(device: BluetoothDevice) {
        }

        override fun onDeviceNotSupported(device: BluetoothDevice) {
        }

        override fun onDeviceReady(device: BluetoothDevice) {
        }

        /**
         * Gets the status from the connect fail callback after all retries have failed.
         */
        open fun onDeviceConnectFailed(device: BluetoothDevice, status: Int) {
        }

        override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
        }

        override fun onLinkLossOccurred(device: BluetoothDevice) {
        }

        override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
        }

    }

}
