/*
 * Collects the Wi-Fi name and password to hand to the access-point pairing flow, then launches
 * WaitDeviceApActivity with them. onResume pre-fills the name from the current connection, and the
 * wifi_list button fills it from a picked scan result via onActivityResult. Either way, a password
 * saved in SavedNetworks for that name is filled in. passwordHadEdited and selectedSsid, shared by
 * the focus, key and text listeners, record whether the shown password is an untouched saved one,
 * so a single delete can wipe it. The product extra received in onCreate is passed on to the next
 * screen and to help.
 */
package com.iflytek.home.app.device.config.net.ap

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.google.android.material.textfield.TextInputLayout
import com.iflytek.home.app.R
import com.iflytek.home.app.device.config.net.SavedNetworks
import com.iflytek.home.app.device.config.net.WifiListActivity
import com.iflytek.home.app.device.help.HelpActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.KeyboardUtils
import com.iflytek.home.app.utils.WifiManagerUtils
import com.iflytek.home.app.utils.WifiUtils
import com.iflytek.home.app.utils.enableImmersiveBar
import com.iflytek.home.app.widget.HigToolbar

@ParallaxBack
class InputWifiMessageActivity : AppCompatActivity() {
    /**
     * Read from the launching intent's "product" extra and forwarded unchanged to
     * WaitDeviceApActivity and HelpActivity.
     */
    private var product: Product? = null

    private lateinit var nextButton: Button
    private lateinit var wifiName: EditText
    private lateinit var wifiPassword: EditText
    /**
     * False while the password field shows a saved password the user has not changed; set back to
     * false each time a saved password is auto-filled.
     */
    private var passwordHadEdited: Boolean = false
    /**
     * The name the current auto-filled password belongs to; the delete-key shortcut only applies
     * while the name field still equals it.
     */
    private var selectedSsid: String? = null

    /**
     * Part of the next button's enable rule in the name watcher; the receiver resets it to false.
     */
    private var isConnecting = false
    /**
     * Maintained by onResume/onPause so the receiver only touches views and shows toasts while the
     * screen is in front.
     */
    private var isActivityVisible = false
    private var isFirstIn = true
    private lateinit var connectingContent: LinearLayout

    private fun goToNextStep() {
        // Accepted lengths are 0, 5 or 8 and up; for example, 6 or 7 characters are rejected with
        // a toast and nothing is saved or launched.
        val pwd = wifiPassword.text.toString()
        // 非空密码须为 5 位或至少 8 位
        if (pwd.isNotEmpty()
            && pwd.length != 5
            && pwd.length < 8) {
            Toast.makeText(this, "WiFi 密码长度不正确", Toast.LENGTH_SHORT).show()
            return
        }
        val ssid = wifiName.text.toString()
        // A BSSID is only known for the network the phone is on, so it is sent only when the typed
        // name matches the connected SSID.
        val bssid =  if (ssid == WifiManagerUtils.getConnectedSsid(this)) {
            WifiManagerUtils.getConnectedBssid(this)
        } else {
            null
        }
        // The pair is saved before navigating, so coming back or reopening the screen can
        // auto-fill this password for the same name.
        SavedNetworks.save(this,
            SavedNetworks.Network(findViewById<EditText>(R.id.wifi_name).text.toString(),
            findViewById<EditText>(R.id.wifi_password).text.toString()))
        var intent  = Intent(this, WaitDeviceApActivity::class.java)
        intent.putExtra("wifi_name", ssid)
        intent.putExtra("wifi_password", pwd)
        if (!bssid.isNullOrEmpty()) {
            intent.putExtra("bssid", bssid)
        }
        intent.putExtra("product", product)
        startActivity(intent)
    }

    /**
     * Restores the next button after a connection attempt: an authentication error always toasts a
     * failure, and a CONNECTED event toasts one only when the connected SSID differs from the
     * typed name.
     */
    private val connectionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Ignores events while the button is disabled or while isFirstIn is set.
            if (!nextButton.isEnabled || isFirstIn) {
                return
            }
            isConnecting = false
            val current = WifiManagerUtils.getConnectedSsid(this@InputWifiMessageActivity)
            when (intent?.action) {
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION -> {
                    // Defaults to -1 when the extra is absent, which never equals
                    // ERROR_AUTHENTICATING.
                    val error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                    if (error == WifiManager.ERROR_AUTHENTICATING) {
                        if (isActivityVisible) {
                            nextButton.alpha = 1f
                            connectingContent.visibility = View.GONE
                            nextButton.text = getString(R.string.next_step)

                            Toast.makeText(this@InputWifiMessageActivity, R.string.wifi_connect_failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    val network: NetworkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO)
                    if (network.detailedState == NetworkInfo.DetailedState.CONNECTED) {
                        if (isActivityVisible) {
                            connectingContent.visibility = View.GONE
                            nextButton.text = getString(R.string.next_step)
                            nextButton.alpha = 1f

                            // TextUtils.equals compares the String with the Editable by
                            // characters, so the same text in different CharSequence types still
                            // counts as a match.
                            if (!TextUtils.equals(current, wifiName.text)) {
                                Toast.makeText(this@InputWifiMessageActivity, R.string.wifi_connect_failed, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }

                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker's result is read only under RESULT_CANCELED; other result codes leave the
        // fields untouched.
        if (requestCode == REQUEST_WIFI_CODE  && resultCode == Activity.RESULT_CANCELED) {
            val scanResult = data?.getParcelableExtra("extra_scan_result") as? ScanResult
            if (scanResult != null) {
                wifiName.setText(scanResult.SSID)

                // A null result means no saved entry, so the keyboard is opened for typing. An
                // empty saved password clears the field. A non-empty one is filled with the cursor
                // at its end.
                val password = SavedNetworks.getNetworkPassword(this, scanResult.SSID)
                if (password != null) {
                    if (password.isNotEmpty()) {
                        wifiPassword.setText(password)
                        wifiPassword.setSelection(password.length)
                    } else {
                        wifiPassword.setText("")
                    }
                    // Moves focus off the password field so the filled value is not immediately
                    // under edit.
                    findViewById<HigToolbar>(R.id.toolbar).requestFocus()
                } else {
                    val activity = this
                    // The keyboard is opened 250 ms later through the field's message queue rather
                    // than synchronously.
                    wifiPassword.postDelayed( object : Runnable{
                        override fun run() {
                            KeyboardUtils.openKeyboard(activity.findViewById<EditText>(R.id.wifi_password))
                        }
                    } , 250)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableImmersiveBar(this)
        setContentView(R.layout.activity_input_wifi_message)
        connectingContent = findViewById(R.id.connecting_content)

        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this@InputWifiMessageActivity,
            hideBackButton = false)

        nextButton = findViewById(R.id.next)
        // Starts disabled; only the name watcher re-enables it.
        nextButton.isEnabled = false
        nextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                goToNextStep()
            }
        })

        wifiName = findViewById(R.id.wifi_name)
        wifiPassword = findViewById(R.id.wifi_password)
        findViewById<ImageButton>(R.id.wifi_list).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@InputWifiMessageActivity, WifiListActivity::class.java)
                startActivityForResult(intent, REQUEST_WIFI_CODE)
            }
        })

        // Reads the same toolbar id as the call above.
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this@InputWifiMessageActivity,
            hideBackButton = false)
        product = intent.getParcelableExtra("product")
        findViewById<EditText>(R.id.wifi_name).addTextChangedListener(object: BaseTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
               if (s.isNullOrEmpty()) {
                   findViewById<TextInputLayout>(R.id.til_wifi_name).error = getString(R.string.please_input_wifi_name)
               } else {
                   findViewById<TextInputLayout>(R.id.til_wifi_name).error = null
               }
                // Enabled only with a non-empty name and no connection in progress; an empty name
                // also shows the error on til_wifi_name.
                nextButton.isEnabled = !(wifiName.text.isNullOrEmpty() || isConnecting)
            }
        })
        // On gaining focus, refills the password saved for the current name and marks it unedited,
        // making the single-delete wipe available. An empty saved entry just clears the field, and
        // no saved entry changes nothing.
        findViewById<EditText>(R.id.wifi_password).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    val password = SavedNetworks.getNetworkPassword(this@InputWifiMessageActivity, findViewById<EditText>(R.id.wifi_name).text.toString())

                    if (password != null) {
                        if (password.isNotEmpty()) {
                            selectedSsid = findViewById<EditText>(R.id.wifi_name).text.toString()
                            findViewById<EditText>(R.id.wifi_password).setText(password)
                            findViewById<EditText>(R.id.wifi_password).setSelection(password.length)
                            passwordHadEdited = false
                        } else {
                            findViewById<EditText>(R.id.wifi_password).setText("")
                            return
                        }
                    }
                }

            }
        }
        findViewById<EditText>(R.id.wifi_password).setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                when(keyCode) {
                    KeyEvent.KEYCODE_DEL-> {
                        // 光标在末尾删除未经修改的已保存密码时，整段清空
                        val wifiPassword = findViewById<EditText>(R.id.wifi_password).text.toString()
                        // The whole field is cleared only with no selection and the cursor at the
                        // end. The name must still match selectedSsid and the saved password must
                        // be untouched. Returning true consumes the key, so no single character is
                        // deleted as well.
                        if (wifiPassword.isNotEmpty()
                            && findViewById<EditText>(R.id.wifi_password).selectionStart == findViewById<EditText>(R.id.wifi_password).selectionEnd
                            && findViewById<EditText>(R.id.wifi_password).selectionEnd == wifiPassword.length) {
                            Log.d(TAG, "compare text: " + selectedSsid)
                            if (findViewById<EditText>(R.id.wifi_name).text.toString() == selectedSsid && !passwordHadEdited) {
                                findViewById<EditText>(R.id.wifi_password).setText("")
                                return true
                            }

                        }
                    }
                }
                // Any other key, or a delete that fails the checks, falls through to normal
                // editing.
                return false
            }
        })

        findViewById<EditText>(R.id.wifi_password).addTextChangedListener(object: BaseTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                val password = SavedNetworks.getNetworkPassword(this@InputWifiMessageActivity, findViewById<EditText>(R.id.wifi_name).text.toString())
                // Any text that differs from the saved password marks it edited. For example, if
                // "abcdefgh" is saved, deleting to "abcdefg" sets the flag, and typing back to
                // "abcdefgh" does not clear it.
                if (password.isNullOrEmpty() || s?.toString() != password) {
                    passwordHadEdited = true
                }
            }})
        findViewById<Button>(R.id.have_problems).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent(this@InputWifiMessageActivity, HelpActivity::class.java)
                intent.putExtra("product", product)
                // A fixed connectWay value sent with the product to HelpActivity.
                intent.putExtra("connectWay", 6)
                startActivity(intent)
            }
        })
    }

    override fun onPause() {
        super.onPause()
        isActivityVisible = false
    }

    override fun onResume() {
        super.onResume()
        isActivityVisible = true

        // Auto-fill only runs while the name field is empty, so returning to the screen keeps what
        // the user typed.
        if (findViewById<EditText>(R.id.wifi_name).text.isEmpty()) {
            val ssid = WifiUtils.getSSID(this)
            findViewById<EditText>(R.id.wifi_name).setText(ssid)
            // Records the connected SSID as the owner of any password filled below, even before
            // one is found.
            this.selectedSsid = ssid

            if (ssid.isNullOrEmpty()) {
                findViewById<EditText>(R.id.wifi_name).postDelayed(object: Runnable {
                    override fun run() {
                        KeyboardUtils.openKeyboard(findViewById<EditText>(R.id.wifi_name))
                    }
                }, 250)
                // With no SSID, the button stays disabled and the keyboard is opened on the name
                // field instead.
                findViewById<Button>(R.id.next).isEnabled = false
                return
            } else {
                val password = SavedNetworks.getNetworkPassword(this, findViewById<EditText>(R.id.wifi_name).text.toString())
                if (password != null) {
                    if (password.isNotEmpty()) {
                        findViewById<EditText>(R.id.wifi_password).setText(password)
                        findViewById<EditText>(R.id.wifi_password).setSelection(password.length)
                    }
                    // Runs for an empty saved password as well, so the delete shortcut stays tied
                    // to this name.
                    passwordHadEdited = false
                    findViewById<HigToolbar>(R.id.toolbar).requestFocus()
                } else {
                    val activity = this
                    findViewById<EditText>(R.id.wifi_password).postDelayed( object : Runnable{
                        override fun run() {
                            KeyboardUtils.openKeyboard(activity.findViewById<EditText>(R.id.wifi_password))
                        }
                    } , 250)
                }
            }
        }
    }
    companion object {
        private const val TAG = "InputWifiMessage"
        /**
         * Request code passed to startActivityForResult for WifiListActivity and checked in
         * onActivityResult.
         */
        private const val REQUEST_WIFI_CODE = 10323
    }

    /**
     * No-op TextWatcher so the anonymous watchers above only override onTextChanged.
     */
    private open class BaseTextWatcher: TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable?) {
        }

    }
}
