/*
 * Repeatedly sends a Bluetooth pairing message on a background thread while the user confirms the
 * connection. The message is built from the "mac" address in the launching intent and the phone's
 * Wi-Fi IP. onCreate starts the SendThread and then registers a Wi-Fi state receiver. If Wi-Fi is
 * found off at start, or is turned off later, the thread stops and a dialog appears whose
 * dismissal finishes the activity. onDestroy stops the thread and unregisters the receiver,
 * matching what onCreate set up.
 */
package com.iflytek.home.app.device.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.device.config.net.SmartConfigClient
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.WifiUtils
import com.iflytek.home.app.view.CircleCheckBox

@ParallaxBack
class SendAddressActivity : AppCompatActivity() {
    /**
     * Holds the running sender so that stopSmartConfigClient can reach it; it stays null when no
     * address was given.
     */
    private var sendThread: SendThread? = null
    private var macAddress: String? = null
    private var product: Product? = null
    private var name: String? = null

    private fun startHomeActivity() {
        // The device state is synced only when a product exists and has a non-empty clientId, but
        // the navigation below happens either way.
        product?.clientId?.takeIf { it.isNotEmpty() }?.also { clientId ->
            DevicesStorage.get(this)
                .syncDeviceState(this, clientId)
        }
        Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP removes the activities stacked above an existing MainActivity, so this
            // screen does not stay on the back stack.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(this)
        }
    }


    private fun startSmartConfigClient() {
        // Without an address the dialog shown in onCreate closes the activity
        val address = macAddress ?: return
        // The arguments fill SendThread's ssid, password and ip in that order, so the address
        // travels in the password slot.
        sendThread = SendThread("bt:pair", address, WifiUtils.getIp(this))
        sendThread?.start()
    }

    internal fun stopSmartConfigClient() {
        sendThread?.stopRun()
    }

    /**
     * Sends about once every 100 ms until stopRun is called, and each failed send is logged
     * without ending the loop.
     */
    inner class SendThread(
        private val ssid: String,
        private val password: String,
        val ip: Int
    ) : Thread() {

        private var mStopRun: Boolean = false

        override fun run() {
            while (!mStopRun) {
                try {
                    // An interrupt from stopRun arrives here as an exception and is caught, so the
                    // loop then checks the stop flag and ends without waiting out the delay.
                    sleep(100)
                    val info = "$ssid $password $ip"
                    print(info)
                    SmartConfigClient.send(ssid, password, ip)

                } catch (e: Exception) {
                    Log.e(
                        localClassName, "Exception when send smart config info"
                    )
                }

            }
        }

        fun stopRun() {
            mStopRun = true
            interrupt()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_send_address)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // A null or empty address shows the error dialog, but the setup below still runs until
        // that dialog is dismissed.
        macAddress = intent?.extras?.getString("mac")
        if (macAddress.isNullOrEmpty()) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.tips)
            builder.setMessage("错误的蓝牙设备地址")
            builder.setOnDismissListener { this@SendAddressActivity.finish() }
            builder.setPositiveButton(android.R.string.yes, null)
            builder.show()
        }

        product = intent?.getParcelableExtra<Product>("product")
        name = intent?.extras?.getString("name")

        if (!name.isNullOrEmpty()) {
            findViewById<TextView>(R.id.device_name)
                .apply {
                    text = name
                }
        }
        findViewById<Button>(R.id.done).setOnClickListener {
            DevicesStorage.get(this).updateDevices()
            startHomeActivity()
            Toast.makeText(this, "蓝牙已连接", Toast.LENGTH_SHORT).show()
        }

        // The done button stays enabled only while the box is ticked, so the user must confirm
        // before finishing.
        findViewById<CircleCheckBox>(R.id.connect_success).setOnCheckedChangeListener { _, isChecked ->
            findViewById<Button>(R.id.done).isEnabled = isChecked
            }
        //网络监听
        startSmartConfigClient()
        // Sending has already started at this point, so the Wi-Fi-off branch below must stop the
        // thread it just started.
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        registerReceiver(receiver, filter)
        val manager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val enabled = manager.isWifiEnabled
        if (!enabled) {
            stopSmartConfigClient()
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.tips)
            builder.setMessage(R.string.please_turn_on_wifi)
            builder.setOnDismissListener { this@SendAddressActivity.finish() }
            builder.setPositiveButton(android.R.string.yes, null)
            builder.show()
        }
    }

    /**
     * This is a field so that the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && !intent.action.isNullOrEmpty()) {
                when (intent.action) {
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        // A missing state extra defaults to WIFI_STATE_DISABLED, so it is handled
                        // the same way as Wi-Fi being switched off.
                        val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
                        if (state == WifiManager.WIFI_STATE_DISABLED) {
                            stopSmartConfigClient()
                            val builder = AlertDialog.Builder(this@SendAddressActivity)
                            builder.setTitle(R.string.tips)
                            builder.setMessage(R.string.please_turn_on_wifi)
                            builder.setOnDismissListener { this@SendAddressActivity.finish() }
                            builder.setPositiveButton(android.R.string.yes, null)
                            builder.show()
                        }
                    }
                }
            }

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping here ends the sender however the activity closes, whether by back button,
        // dialog or navigation home.
        stopSmartConfigClient()
        unregisterReceiver(receiver)

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's home item acts like the back button, and the super call still runs
        // afterwards.
        if (item != null && item.itemId == android.R.id.home) {
            this.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
