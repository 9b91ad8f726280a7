/*
 * A bound Android service that runs Bluetooth LE network setup of a device through LeSetupManager,
 * taking commands as start intents and reporting progress as broadcasts. ACTION_CONNECT opens a
 * connection, ACTION_SEND_WIFI sends Wi-Fi credentials, and ACTION_SEND_CLIENT_ID passes a client
 * id to setup. The listener turns connect, prompt, done and failure callbacks into broadcasts.
 * Credentials that arrive with no GATT are cached under the sendWifi flag, a reconnect to the
 * remembered device starts, and onConnected sends them. Unbinding or destroying closes the GATT
 * and drops the manager, but the remembered device is kept for later reconnects.
 */
package com.iflytek.home.app.device.config.net.bluetooth

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.text.TextUtils
import android.util.Log

class BluetoothLeService : Service() {

    private var mBluetoothManager: BluetoothManager? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mBluetoothGatt: BluetoothGatt? = null
    private var leSetupManager: LeSetupManager? = null
    /**
     * Set only when credentials arrive with no GATT, and consumed once by the next onConnected.
     */
    private var sendWifi = false
    private var cacheSSID: String? = null
    private var cachePassword: String? = null
    private val mBinder = LocalBinder()
    /**
     * Device of the latest successful connection, cleared on every setup failure; without it a
     * pending ACTION_SEND_WIFI has nothing to reconnect to.
     */
    private var mConnectDevice: BluetoothDevice? = null

    private val listener: LeSetupManager.Listener = object : LeSetupManager.Listener {
        override fun onConnected() {
            mConnectDevice = leSetupManager?.device
            if (sendWifi) {
                sendWifi = false
                // Credentials go out only if both SSID and password are non-empty, but the flag
                // and cache are cleared either way, so stale values are never sent on a later
                // connect.
                if (!cacheSSID.isNullOrEmpty() && !cachePassword.isNullOrEmpty()) {
                    writeWifiInfo(cacheSSID!!, cachePassword!!)
                }
                cacheSSID = null
                cachePassword = null
            }
            val intent = Intent(ACTION_BLUETOOTH_CONNECT_STATE_CHANGED)
            intent.putExtra(EXTRA_STATE, STATE_CONNECTED)
            // The device is put as a Parcelable, so receivers read it back with the same
            // EXTRA_DEVICE key.
            intent.putExtra(EXTRA_DEVICE, mConnectDevice)
            sendBroadcast(intent)
        }

        override fun onPrompt(verificationUri: String) {
            val intent = Intent()
            intent.action = ACTION_BLUETOOTH_GET_PROMPT_URL
            intent.putExtra(EXTRA_URL, verificationUri)
            sendBroadcast(intent)
        }

        override fun onSetupDone() {
            val intent = Intent()
            intent.action = ACTION_SETUP_DONE
            sendBroadcast(intent)
        }

        override fun onSetupFailed(errorCode: Int) {
            // Error code 4 means the connection to the device was lost
            if (errorCode == 4) {
                val intent = Intent(ACTION_BLUETOOTH_CONNECT_STATE_CHANGED)
                intent.putExtra(EXTRA_STATE, STATE_DISCONNECTED)
                intent.putExtra(EXTRA_DEVICE, mConnectDevice)
                sendBroadcast(intent)
            }
            // This broadcast goes out for every code, including 4, so a lost connection gives
            // receivers both a DISCONNECTED state and the error code.
            val intent = Intent()
            intent.action = ACTION_SETUP_FAILED_REASON
            intent.putExtra(EXTRA_ERROR_CODE, errorCode)
            sendBroadcast(intent)
            // Cleared after both broadcasts so the disconnect intent above still carries the
            // device.
            mConnectDevice = null
        }
    }

    /**
     * Lets in-process clients that bind get the service instance directly.
     */
    inner class LocalBinder : Binder() {
        internal val service: BluetoothLeService
            get() = this@BluetoothLeService
    }

    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    override fun onUnbind(intent: Intent): Boolean {
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  Here,
        // close() is
        // invoked when the UI is disconnected from the Service.
        close()
        return super.onUnbind(intent)
    }

    override fun onCreate() {
        super.onCreate();
        initialize();
    }

    override fun onDestroy() {
        super.onDestroy()
        close()
    }

    /**
     * Commands arrive as start intents; unknown actions fall through and are ignored, and the
     * result is always the superclass default.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null || TextUtils.isEmpty(intent.action)) {
            return super.onStartCommand(intent, flags, startId)
        }
        when (intent.action) {
            ACTION_CONNECT -> {
                val device = intent.getParcelableExtra<BluetoothDevice>(EXTRA_DEVICE)
                connect(device)
            }
            ACTION_SEND_WIFI -> {
                val ssid = intent.getStringExtra(EXTRA_SSID)
                val password = intent.getStringExtra(EXTRA_PASSWORD)
                // No GATT means no live connection, so the credentials are cached and sent by
                // onConnected once a reconnect succeeds.
                if (leSetupManager?.gatt == null) {
                    sendWifi = true
                    cacheSSID = ssid
                    cachePassword = password
                    // With no remembered device no reconnect starts, and the credentials wait in
                    // the cache until some later connect.
                    mConnectDevice?.apply {
                        connect(this)
                    }
                } else {
                    writeWifiInfo(ssid, password)
                }
            }
            ACTION_SEND_CLIENT_ID -> {
                val clientId = intent.getStringExtra(EXTRA_CLIENT_ID)
                // Without a manager, no connect has happened or close dropped it, and the client
                // id is silently discarded.
                leSetupManager?.setup(clientId);
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Looks up the system BluetoothManager and its adapter; failures are only logged and reported
     * through the Boolean.
     */
    private fun initialize(): Boolean {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.")
                return false
            }
        }

        mBluetoothAdapter = mBluetoothManager!!.adapter
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.")
            return false
        }

        return true
    }

    /**
     * Connects to the Bluetooth LE device through [LeSetupManager].
     *
     * @param device The device to connect.
     *
     * @return Always true. The connection result is reported through [listener].
     */
    private fun connect(device: BluetoothDevice): Boolean {
        // The new manager replaces any earlier one, so later writes and close act on the latest
        // connection.
        leSetupManager = LeSetupManager.connect(
                this, device, listener)
        return true
    }

    /**
     * Does nothing when no manager exists and still returns true, so the result says nothing about
     * delivery.
     */
    private fun writeWifiInfo(ssid: String, password: String): Boolean {
        leSetupManager?.setup(ssid, password)
        return true
    }

    private fun close() {
        // A manager with no GATT yet is left in place, since close returns early and only clears
        // state after a GATT exists.
        mBluetoothGatt = leSetupManager?.gatt
        if (mBluetoothGatt == null) {
            return
        }
        // ACTION_SEND_WIFI then reconnects to mConnectDevice instead of using the closed GATT.
        leSetupManager = null
        mBluetoothGatt!!.close()
        mBluetoothGatt = null
    }

    companion object {

        private val TAG = BluetoothLeService::class.java.simpleName

        const val ACTION_CONNECT = "com.iflytek.home.app.device.config.net.bluetooth.action.CONNECT"
        const val ACTION_SEND_WIFI = "com.iflytek.home.app.device.config.net.bluetooth.action.SEND_WIFI"
        const val ACTION_SEND_CLIENT_ID = "com.iflytek.home.app.device.config.net.bluetooth.action.SEND_CLIENT_ID"
        const val ACTION_BLUETOOTH_CONNECT_STATE_CHANGED = "com.iflytek.home.app.device.config.net.bluetooth.action.BLUETOOTH_CONNECT_STATE_CHANGED"
        const val ACTION_SETUP_FAILED_REASON = "com.iflytek.home.app.device.config.net.bluetooth.action.SETUP_FAILED_REASON"
        const val ACTION_BLUETOOTH_GET_PROMPT_URL = "com.iflytek.home.app.device.config.net.bluetooth.action.BLUETOOTH_GET_PROMPT_URL"

        const val ACTION_SETUP_DONE = "com.iflytek.home.app.device.config.net.bluetooth.action.SETUP_DONE"

        /**
         * Key for the connect state broadcast, whose value is one of the two STATE constants
         * below.
         */
        const val EXTRA_STATE = "state"
        const val STATE_CONNECTED = "CONNECTED"
        const val STATE_DISCONNECTED = "DISCONNECTED"

        const val EXTRA_DEVICE = "device"
        const val EXTRA_SSID = "ssid"
        const val EXTRA_PASSWORD = "password"
        const val EXTRA_CLIENT_ID = "clientId"
        const val EXTRA_ERROR_CODE = "error_code"
        const val EXTRA_URL = "url"
    }
}
