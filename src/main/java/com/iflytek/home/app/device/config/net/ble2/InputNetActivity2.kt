/*
 * Collects a Wi-Fi name and password for Bluetooth network setup of a device and hands them to
 * BleService. onCreate wires the inputs, asks BleService for the device id and registers a
 * receiver for DEVICE_ID_FOUND and Bluetooth state changes. The next button needs clientId and
 * deviceId, fetches a device code through IFlyHome.getDeviceCode, then startNext and
 * sendDataToNextStep save the network, send a SETUP action with code, SSID and password, and open
 * DeviceConnectingActivity. selectedSsid and passwordHadEdited together let one delete press wipe
 * a password autofilled from SavedNetworks. onDestroy sends DISCONNECT and unregisters the
 * receiver registered in onCreate.
 */
package com.iflytek.home.app.device.config.net.ble2

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity

import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.device.config.net.SavedNetworks
import com.iflytek.home.app.device.config.net.WifiListActivity
import com.iflytek.home.app.device.help.HelpActivity
import com.iflytek.home.app.model.ClientInfo
import com.iflytek.home.app.utils.KeyboardUtils
import com.iflytek.home.app.utils.WifiUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.widget.HigAlert
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback

import com.google.gson.JsonParser

import retrofit2.Call
import retrofit2.Response

import org.json.JSONException
import org.json.JSONObject

@ParallaxBack
class InputNetActivity2 : AppCompatActivity() {

    /**
     * SSID whose password was last autofilled from SavedNetworks; the delete-key listener compares
     * the typed name against it before clearing the whole password.
     */
    private var selectedSsid: String? = null
    /**
     * Set to true by the password text watcher when the text differs from the saved password;
     * reset to false only on the autofill paths.
     */
    private var passwordHadEdited = false

    /**
     * clientId and clientImage come from the client_info extra, deviceId from the device_id extra
     * or a DEVICE_ID_FOUND broadcast, and deviceCode from a successful getDeviceCode response.
     */
    private var clientId: String? = null
    private var deviceId: String? = null
    private var deviceCode: String? = null
    private var clientImage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets content draw behind the status bar; on API 23 and later the light-status-bar flag
        // is added so the status icons draw dark.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_input_net_2)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this, hideBackButton = false)

        findViewById<Button>(R.id.btn_problem).setOnClickListener {
            val intent = Intent(this, HelpActivity::class.java)
            intent.putExtra("clientId", clientId)
            intent.putExtra("connectWay", 5)
            startActivity(intent)
        }

        findViewById<ImageButton>(R.id.wifi_list).setOnClickListener {
            // The picked network comes back through onActivityResult under REQUEST_WIFI_CODE.
            startActivityForResult(Intent(this, WifiListActivity::class.java), REQUEST_WIFI_CODE)
        }
        // The IME "next" action moves focus to the password field; any other action returns false
        // so default handling still runs.
        findViewById<EditText>(R.id.wifi_name).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                findViewById<EditText>(R.id.wifi_password).requestFocus()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        findViewById<EditText>(R.id.wifi_name).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
                // Keeps the next button enabled only while the name field has text, so the setText
                // calls in onResume and onActivityResult also toggle it.
                findViewById<Button>(R.id.next).isEnabled = !(sequence == null || sequence.isEmpty())
            }
        })

        // The Done action hides the keyboard and then presses the next button, running the same
        // checks as a tap.
        findViewById<EditText>(R.id.wifi_password).setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                applicationContext
                        .getSystemService(Context.INPUT_METHOD_SERVICE)
                        ?.let { it as? InputMethodManager }
                        ?.hideSoftInputFromWindow(findViewById<EditText>(R.id.wifi_password).windowToken, 0)
                findViewById<Button>(R.id.next).performClick()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        // On gaining focus, the password is looked up for the typed name: a non-empty saved
        // password is filled with the cursor at its end, while an empty saved entry clears the
        // field and returns early. passwordHadEdited is reset after setText because the text
        // watcher runs during setText and could otherwise leave the flag set.
        findViewById<EditText>(R.id.wifi_password).setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val savedPassword = SavedNetworks.getNetworkPassword(this, findViewById<EditText>(R.id.wifi_name).text.toString())
                if (savedPassword != null) {
                    if (savedPassword.isNotEmpty()) {
                        selectedSsid = findViewById<EditText>(R.id.wifi_name).text.toString()
                        findViewById<EditText>(R.id.wifi_password).setText(savedPassword)
                        findViewById<EditText>(R.id.wifi_password).setSelection(savedPassword.length)
                    } else {
                        findViewById<EditText>(R.id.wifi_password).setText("")
                        return@setOnFocusChangeListener
                    }
                    passwordHadEdited = false
                }
            }
        }

        // A delete press with the cursor at the end and no selection clears the whole password and
        // consumes the key, but only while the name still equals selectedSsid and nothing was
        // typed. For example, an autofilled "abc123" becomes "" instead of "abc12"; once the user
        // types, deletes act normally.
        findViewById<EditText>(R.id.wifi_password).setOnKeyListener { _, keyCode, event ->
            if (KeyEvent.KEYCODE_DEL == keyCode) {
                val text = findViewById<EditText>(R.id.wifi_password).text.toString()
                if (text.isNotEmpty()
                        && findViewById<EditText>(R.id.wifi_password).selectionStart == findViewById<EditText>(R.id.wifi_password).selectionEnd
                        && findViewById<EditText>(R.id.wifi_password).selectionEnd == text.length) {
                    Log.d(TAG, "compare text: $selectedSsid")
                    if (findViewById<EditText>(R.id.wifi_name).text.toString() == selectedSsid
                            && !passwordHadEdited) {
                        findViewById<EditText>(R.id.wifi_password).setText("")
                        return@setOnKeyListener true
                    }
                }
            }
            return@setOnKeyListener false
        }

        findViewById<EditText>(R.id.wifi_password).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
            }

            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Marks the password as edited when no non-empty saved password exists for the current
            // name, or when the text no longer matches it. Refilling the exact saved value leaves
            // the flag unchanged.
            override fun onTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
                val savedPassword = SavedNetworks.getNetworkPassword(this@InputNetActivity2, findViewById<EditText>(R.id.wifi_name).text.toString())
                if (savedPassword == null
                        || savedPassword.isEmpty()
                        || sequence?.toString() != savedPassword) {
                    passwordHadEdited = true
                }
            }

        })

        // The activity must be started with a client_info extra; assigning a missing one to this
        // non-null type throws.
        val clientInfo: ClientInfo = intent.getParcelableExtra("client_info")
        clientId = clientInfo.clientId
        clientImage = clientInfo.clientImage
        deviceId = intent.getStringExtra("device_id")
        // With no clientId the press only shows a toast. With no deviceId it sets
        // requestingDeviceId and asks BleService again, and the broadcast receiver continues the
        // flow. Otherwise the device code is fetched here.
        findViewById<Button>(R.id.next).setOnClickListener {
            if (clientId == null
                    || clientId?.isEmpty() == true) {
                toast("设备信息不完善，请稍候重试")
                return@setOnClickListener
            }

            if (deviceId == null
                    || deviceId?.isEmpty() == true) {
                requestingDeviceId = true
                val intent = Intent(this@InputNetActivity2, BleService::class.java)
                intent.action = "com.iflytek.home.app.device.config.net.ble2.action.REQUEST_DEVICE_ID"
                startService(intent)
                return@setOnClickListener
            }

            IFlyHome.getDeviceCode(clientId!!, deviceId!!, object : ResponseCallback {
                override fun onResponse(it: Response<String>) {
                    try {
                        if (it.isSuccessful) {
                            // Reads device_code from the JSON body; startNext may still stop to
                            // confirm an empty password.
                            deviceCode = JsonParser().parse(it.body()).asJsonObject.get("device_code").asString
                            startNext()
                        } else {
                            // An error body that is not valid JSON becomes an empty object, so
                            // optString yields empty message and title. The failure screen opens
                            // only when an error body exists, but the DISCONNECT action and the
                            // toast happen in either case.
                            it.errorBody()?.string()?.let {
                                val json = try { JSONObject(it) } catch (e: JSONException) { JSONObject() }

                                val intent = Intent(this@InputNetActivity2, NetConfigFailedActivity::class.java).apply {
                                    putExtra("message"                , json.optString("message"))
                                    putExtra("title"                , json.optString("title"))
                                    putExtra("clientId"             , clientId)
                                }
                                startActivity(intent)
                            }

                            val intent = Intent(this@InputNetActivity2, BleService::class.java)
                            intent.action = "com.iflytek.home.app.device.config.net.ble2.action.DISCONNECT"
                            startService(intent)
                            toast("添加失败\n设备连接时出现错误")
                        }
                    } catch (e: Exception) {
                        throw e
                    }
                }

                // A transport failure only shows a toast; the Bluetooth link is left as it is.
                override fun onFailure(call: Call<String>, error: Throwable) {
                    toast("无法验证设备，请稍候重试")
                }

            })
        }

        // Asks for the device id as soon as the screen opens, so the receiver can cache deviceCode
        // before the user presses next.
        Intent(this, BleService::class.java).run {
            action = "com.iflytek.home.app.device.config.net.ble2.action.REQUEST_DEVICE_ID"
            startService(this)
        }

        IntentFilter().run {
            addAction("com.iflytek.home.app.device.config.net.ble2.action.DEVICE_ID_FOUND")
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            registerReceiver(receiver, this)
        }
    }

    /**
     * finish() only schedules destruction, so the views are still readable for the rest of this
     * method. The typed network is saved first, so later visits can autofill its password.
     */
    private fun sendDataToNextStep() {
        finish()

        SavedNetworks.save(
                this,
                SavedNetworks.Network(findViewById<EditText>(R.id.wifi_name).text.toString(),
                        findViewById<EditText>(R.id.wifi_password).text.toString()))

        val intent = Intent(this, BleService::class.java)
        intent.action = "com.iflytek.home.app.device.config.net.ble2.action.SETUP"
        intent.putExtra("extra_device_code", deviceCode)
        intent.putExtra("extra_ssid", findViewById<EditText>(R.id.wifi_name).text.toString())
        intent.putExtra("extra_password", findViewById<EditText>(R.id.wifi_password).text.toString())
        this@InputNetActivity2.startService(intent)
        val connectingIntent = Intent(this, DeviceConnectingActivity::class.java)
        connectingIntent.putExtra("device_code", deviceCode)
        connectingIntent.putExtra("client_image", clientImage)
        connectingIntent.putExtra("clientId", clientId)
        startActivity(connectingIntent)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A network is applied only when the list returns RESULT_CANCELED with an
        // extra_scan_result; other results pass straight to super.
        if (requestCode == REQUEST_WIFI_CODE && resultCode == Activity.RESULT_CANCELED) {
            val scanResult: ScanResult? = (data?.getParcelableExtra("extra_scan_result"))
            if(scanResult is ScanResult){
                scanResult?.let {
                    findViewById<EditText>(R.id.wifi_name).setText(scanResult.SSID)
                    selectedSsid = scanResult.SSID

                    // With a saved entry, focus moves to the toolbar and the edited flag is reset,
                    // so the keyboard stays closed. Without one, the keyboard opens on the
                    // password field after 250 ms.
                    val savedPassword = SavedNetworks.getNetworkPassword(this, scanResult.SSID)
                    if (savedPassword != null) {
                        if (savedPassword.isNotEmpty()) {
                            findViewById<EditText>(R.id.wifi_password).setText(savedPassword)
                            findViewById<EditText>(R.id.wifi_password).setSelection(savedPassword.length)
                        } else {
                            findViewById<EditText>(R.id.wifi_password).setText("")
                        }

                        findViewById<HigToolbar>(R.id.toolbar).requestFocus()
                        passwordHadEdited = false
                    } else {
                        findViewById<EditText>(R.id.wifi_password).postDelayed({
                            KeyboardUtils.openKeyboard(findViewById<EditText>(R.id.wifi_password))
                        }, 250)
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Reacts to Bluetooth being turned off and to the device id reported by BleService.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // Int.MIN_VALUE as the default means a missing state extra never matches
                    // STATE_OFF.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE) == BluetoothAdapter.STATE_OFF) {
                        // While visible, the user confirms an alert before the screen closes; in
                        // the background it closes at once.
                        if (isShown) {
                            HigAlert.Builder(this@InputNetActivity2)
                                    .setTitle(R.string.please_keep_bluetoot_on_during_configuring_net)
                                    .addButton(R.string.ensure) { alert ->
                                        alert.dismiss()
                                        finish()
                                    }
                                    .show()
                        } else {
                            finish()
                        }
                    }
                }
                "com.iflytek.home.app.device.config.net.ble2.action.DEVICE_ID_FOUND" -> {
                    // clientId must be set by now, because the non-null assertions below throw
                    // otherwise.
                    deviceId = intent.getStringExtra("extra_device_id")
                    IFlyHome.getDeviceCode(clientId!!, deviceId!!, object : ResponseCallback {
                        override fun onResponse(it: Response<String>) {
                            if (it.isSuccessful) {
                                deviceCode = JsonParser().parse(it.body()).asJsonObject.get("device_code").asString

                                // Without a pending next press the code is only cached, so a later
                                // press takes the direct getDeviceCode path instead of asking
                                // BleService again.
                                if (requestingDeviceId) {
                                    startNext()
                                }
                            } else if (requestingDeviceId) {
                                toast("无法验证设备，请稍候重试")
                            }
                        }

                        override fun onFailure(call: Call<String>, error: Throwable) {
                            if (requestingDeviceId) {
                                toast("无法验证设备，请稍候重试")
                            }
                        }

                    })
                }
            }
        }
    }

    /**
     * Pairs with onCreate: the receiver registered there is unregistered here, and BleService is
     * told to drop the device link.
     */
    override fun onDestroy() {
        super.onDestroy()

        Intent(this, BleService::class.java).run {
            action = "com.iflytek.home.app.device.config.net.ble2.action.DISCONNECT"
            startService(this)
        }

        unregisterReceiver(receiver)
    }

    /**
     * True between onResume and onPause; the Bluetooth-off handler uses it to choose between
     * showing an alert and finishing silently.
     */
    private var isShown: Boolean = false

    /**
     * Set by the next button when deviceId is missing, so the receiver proceeds to startNext and
     * shows error toasts only after a user press.
     */
    internal var requestingDeviceId = false

    override fun onPause() {
        super.onPause()
        isShown = false
    }

    /**
     * Autofill runs only while the name field is empty, so a name typed before pausing is kept.
     * The current SSID from WifiUtils fills the name. When there is none, the keyboard opens on
     * the name after 250 ms and next is disabled. A saved password is filled, the edited flag is
     * reset and focus goes to the toolbar. With no saved entry, the keyboard opens on the
     * password.
     */
    override fun onResume() {
        super.onResume()
        if (findViewById<EditText>(R.id.wifi_name).text.isEmpty()) {
            WifiUtils.getSSID(this).run {
                findViewById<EditText>(R.id.wifi_name).setText(this)
                selectedSsid = this
                if (this == null
                        || this.isEmpty()) {
                    findViewById<EditText>(R.id.wifi_name).postDelayed({
                        KeyboardUtils.openKeyboard(findViewById<EditText>(R.id.wifi_name))
                    }, 250)

                    findViewById<Button>(R.id.next).isEnabled = false
                } else {
                    val savedPassword = SavedNetworks.getNetworkPassword(this@InputNetActivity2, findViewById<EditText>(R.id.wifi_name).text.toString())
                    if (savedPassword != null) {
                        if (savedPassword.isNotEmpty()) {
                            findViewById<EditText>(R.id.wifi_password).setText(savedPassword)
                            findViewById<EditText>(R.id.wifi_password).setSelection(savedPassword.length)
                        }

                        passwordHadEdited = false

                        findViewById<HigToolbar>(R.id.toolbar).requestFocus()
                    } else {
                        findViewById<EditText>(R.id.wifi_password).postDelayed({
                            KeyboardUtils.openKeyboard(findViewById<EditText>(R.id.wifi_password))
                        }, 250)
                    }
                }
            }
        }
        isShown = true
    }

    /**
     * An empty password asks for confirmation first. Cancel dismisses the alert, and the
     * no-password button goes on to sendDataToNextStep with an empty password. A non-empty
     * password proceeds at once.
     */
    internal fun startNext() {
        if (findViewById<EditText>(R.id.wifi_password).text.isEmpty()) {
            HigAlert.Builder(this)
                    .setTitle(R.string.you_had_not_input_password)
                    .setMessage(R.string.please_make_sure_network_is_no_password)
                    .addButton(R.string.cancel) { alert ->
                        alert.dismiss()
                    }
                    .addButton(R.string.wifi_no_password) {
                        this.sendDataToNextStep()
                    }
                    .show()
        } else {
            this.sendDataToNextStep()
        }
    }

    companion object {
        private const val TAG = "InputNet"
        /**
         * Request code for WifiListActivity, matched in onActivityResult.
         */
        const val REQUEST_WIFI_CODE = 10001
    }
}
