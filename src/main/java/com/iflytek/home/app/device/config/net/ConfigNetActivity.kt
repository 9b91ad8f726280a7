/*
 * Broadcasts the Wi-Fi name and password to a device on a background thread and listens for the
 * device's replies, then finishes setting up the device. onCreate reads the network and product
 * extras and starts both the listener and the SendThread loop. Replies come back as JSON through
 * onReceive: "verify" opens a web view whose result is handled in onActivityResult, and "bind"
 * posts the device id and code to UserApi.bindDevice. stopSmartConfigClient is the one shutdown
 * path. It clears the capVerify flag and stops the sender and listener, and it runs on timeout,
 * error, Wi-Fi loss, dialog dismissal, a bind reply and onDestroy.
 */
package com.iflytek.home.app.device.config.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.R
import com.iflytek.home.app.api.UserApi
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.model.DeviceInfo
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.WifiUtils
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.ProgressDialog

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlin.text.Charsets

import java.net.HttpURLConnection

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback

/**
 * The activity passes itself to SmartConfigClient.startListen, so its onReceive, onError and
 * onTimeout handle the listener's results.
 */
class ConfigNetActivity : AppCompatActivity(), Server.OnReceiveListener {
    private lateinit var wifi: String
    private lateinit var password: String
    private var product: Product? = null
    private var progressDialog: ProgressDialog? = null
    private var sendThread: SendThread? = null
    /**
     * True once a verify reply has opened the web view. Further verify replies are ignored until
     * stopSmartConfigClient resets it to false.
     */
    private var capVerify = false

    // Stops the smart config and asks the user to turn Wi-Fi back on when it gets disabled
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null or empty action ends the callback early, so the when below only sees real
            // action strings.
            if (intent?.action.isNullOrEmpty()) return
            when (intent?.action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    // If the state extra is missing, the default makes it count as disabled, which
                    // stops sending and shows the dialog.
                    val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
                    when (state) {
                        WifiManager.WIFI_STATE_DISABLED -> {
                            stopSmartConfigClient()
                            val builder = AlertDialog.Builder(this@ConfigNetActivity)
                            builder.setTitle(R.string.tips)
                            builder.setMessage(R.string.please_turn_on_wifi)
                            builder.setOnDismissListener(DialogInterface.OnDismissListener {
                                finish()
                            })
                            builder.setPositiveButton(android.R.string.yes, null)
                            builder.show()
                        }
                    }
                }
            }
        }
    }

    private fun dismissProgressDialog() {
        progressDialog?.dismiss()
    }

    /**
     * The dialog takes its text from the "message" argument. Dismissing it for any reason also
     * stops sending and listening.
     */
    private fun showProgressDialog(message: String) {
        progressDialog = ProgressDialog()
        progressDialog?.arguments = Bundle()
        progressDialog?.arguments?.putString("message", message)
        progressDialog?.show(supportFragmentManager, "Progress")
        progressDialog?.setOnDismissListener {
            stopSmartConfigClient()
        }
    }

    private fun startAddDeviceActivity() {
        val intent = Intent(this, AddDeviceActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun startHomeActivity() {
        // The device state is synced only when the product carries a non-empty clientId. The home
        // screen opens either way.
        val clientId = product?.clientId
        if (!clientId.isNullOrEmpty()) {
            DevicesStorage.get(this).syncDeviceState(this, clientId!!)
        }
        val intent = Intent(this, MainActivity::class.java)
        // Assigning flags replaces any existing flags, while startAddDeviceActivity adds to them.
        // Both rely on CLEAR_TOP to drop the activities above the target.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    private fun startSmartConfigClient() {
        SmartConfigClient.startListen(this)
        // The SSID is sent with a "wifi:" prefix, so a network named HomeNet goes out as
        // "wifi:HomeNet".
        val ssid = "wifi:$wifi"
        val ip = WifiUtils.getIp(this)
        sendThread = SendThread(ssid, password, ip)
        sendThread?.start()
    }

    private fun startWebView(url: String, token: String) {
        val intent = Intent(this, SDKWebViewActivity::class.java)
        intent.putExtra("url", url)
        intent.putExtra("show_play_icon", false)
        intent.putExtra("from_bottom", true)
        // Request code 1001 is the one onActivityResult matches. The token argument is not put
        // into the intent.
        startActivityForResult(intent, 1001)
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
    }

    internal fun stopSmartConfigClient() {
        // Clearing the flag first lets a later verify reply open the web view again.
        capVerify = false
        sendThread?.stopRun()
        SmartConfigClient.stopListen()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1001) {
            when (resultCode) {
                // Result 1 saves the device and goes home, 10003 or 10004 return to the add-device
                // screen, and any other result, including a cancel, goes back.
                1 -> {
                    DevicesStorage.get(this).updateDeviceAndSetItemId()
                    startHomeActivity()
                }
                10003,
                10004 -> {
                    startAddDeviceActivity()
                }
                else -> {
                    onBackPressed()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 23 and up, the status bar is given dark icons by adding the light flag to the
        // existing visibility bits.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_config_net)
        wifi = intent.getStringExtra("wifi")
        // A missing password becomes an empty string rather than null.
        password = intent.getStringExtra("password") ?: ""
        product = intent.getParcelableExtra("product")
        findViewById<TextView>(R.id.name).text = wifi
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        }

        // Sending starts right away. The Wi-Fi check below stops it again if Wi-Fi is already off,
        // and the receiver covers Wi-Fi being turned off later.
        startSmartConfigClient()

        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        registerReceiver(receiver, intentFilter)

        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            stopSmartConfigClient()
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.tips)
            builder.setMessage(R.string.please_turn_on_wifi)
            builder.setOnDismissListener(DialogInterface.OnDismissListener {
                // Closing the dialog in any way ends the activity, since setup cannot go on
                // without Wi-Fi.
                finish()
            })
            builder.setPositiveButton(android.R.string.yes, null)
            builder.show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sending is stopped before the receiver registered in onCreate is unregistered.
        stopSmartConfigClient()
        unregisterReceiver(receiver)
    }

    override fun onError(e: Exception) {
        Log.w(ConfigNetActivity::class.java.simpleName, "Error ${e.message}")
        stopSmartConfigClient()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each message is UTF-8 JSON with a "command" field. Unknown commands are ignored, and a parse
     * failure or missing field is caught below and shown in an error dialog. For example,
     * {"command":"bind","payload":{"device_id":"d1","binding_code":"c1"}} sends the body
     * {"device_id":"d1","code":"c1"}.
     */
    override fun onReceive(data: ByteArray) {
        val dataString = String(data, Charsets.UTF_8)
        try {
            val root = JsonParser().parse(dataString)
            val obj = root.asJsonObject
            when (obj.get("command").asString) {
                "verify" -> {
                    if (capVerify) {
                        return
                    }
                    // A payload without a uri gives null, and the reply is ignored, leaving
                    // capVerify false.
                    val uri = obj.get("payload").asJsonObject.get("uri")?.asString
                    if (uri.isNullOrEmpty()) {
                        return
                    }
                    // Without a stored accessToken, the user is asked to log in and the flag stays
                    // false, so a later verify reply can try again.
                    val token = PreferenceManager.getDefaultSharedPreferences(this).getString("accessToken", null)
                    if (token.isNullOrEmpty()) {
                        runOnUiThread {
                            val builder = AlertDialog.Builder(this)
                            builder.setTitle(R.string.tips)
                            builder.setMessage(R.string.please_login_at_first)
                            builder.setPositiveButton(android.R.string.yes, null)
                            builder.show()
                        }
                        return
                    }
                    // The flag is set before the web view opens, so repeated verify replies from
                    // the device don't open a second one.
                    capVerify = true
                    startWebView(uri!!, token!!)
                }
                "bind" -> {
                    val payload = obj.get("payload").asJsonObject
                    val id = payload.get("device_id").asString
                    val code = payload.get("binding_code").asString

                    // If createApi returns null, no request is made, but the client is still
                    // stopped below.
                    val api = HomeApplication.from(this).createApi(UserApi::class.java)
                    val params = JsonObject()
                    params.addProperty("device_id", id)
                    params.addProperty("code", code)
                    val requestBody = params.toString().toRequestBody("application/json".toMediaTypeOrNull())
                    val call = api?.bindDevice(requestBody)
                    call?.enqueue(object : Callback<DeviceInfo> {
                        override fun onFailure(call: Call<DeviceInfo>?, t: Throwable?) {
                            dismissProgressDialog()
                            val builder = AlertDialog.Builder(this@ConfigNetActivity)
                            builder.setTitle(R.string.add_device_failed)
                            builder.setMessage(R.string.add_device_failed_message)
                            builder.setPositiveButton(android.R.string.yes, null)
                            builder.show()
                        }

                        override fun onResponse(call: Call<DeviceInfo>?, response: Response<DeviceInfo>?) {
                            dismissProgressDialog()
                            response?.run {
                                // Only HTTP 200 counts as success. Any other code, such as 400,
                                // shows the same failure dialog as a network error.
                                if (code() == HttpURLConnection.HTTP_OK) {
                                    startHomeActivity()
                                    Toast.makeText(this@ConfigNetActivity, R.string.add_device_success, Toast.LENGTH_SHORT).show()
                                } else {
                                    val builder = AlertDialog.Builder(this@ConfigNetActivity)
                                    builder.setTitle(R.string.add_device_failed)
                                    builder.setMessage(R.string.add_device_failed_message)
                                    builder.setPositiveButton(android.R.string.yes, null)
                                    builder.show()
                                }
                            }
                        }
                    })
                    // Sending stops as soon as the bind request is queued, without waiting for its
                    // result.
                    stopSmartConfigClient()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            runOnUiThread {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Error")
                builder.setMessage(e.message)
                builder.setPositiveButton(android.R.string.yes, null)
                builder.show()
            }
        }

    }

    override fun onTimeout() {
        Log.w(ConfigNetActivity::class.java.simpleName, "Timeout")
        stopSmartConfigClient()
    }

    /**
     * Gives empty bodies for all three TextWatcher methods, so a subclass overrides only the ones
     * it needs.
     */
    open class BaseTextWatcher : TextWatcher {
        override fun afterTextChanged(s: Editable?) {

        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    /**
     * Calls SmartConfigClient.send over and over with the same SSID, password and IP until stopRun
     * is called.
     */
    inner class SendThread(private val ssid: String, private val password: String, val ip: Int) : Thread() {
        /**
         * Volatile so that a stop flag written on another thread is seen by this loop.
         */
        @Volatile
        private var mStopRun: Boolean = false

        override fun run() {
            // An exception from send is logged, and the loop goes on to the next send.
            while (!mStopRun) {
                try {
                    System.out.print("$ssid $ip")
                    SmartConfigClient.send(ssid, password, ip)
                } catch (e: Exception) {
                    Log.e(localClassName, "Exception when send smart config info")
                }
            }
        }

        fun stopRun() {
            mStopRun = true
            // The flag ends the loop after the current send. The interrupt also wakes the thread
            // if send is blocked in an interruptible call.
            interrupt()
        }
    }
}
