/*
 * Collects a Wi-Fi name and password and hands them to BluetoothLeService, which passes them to a
 * device over Bluetooth and answers later by broadcast. Tapping confirm saves the pair in
 * SavedNetworks, shows a progress dialog, starts the service with a SEND_WIFI action and arms a
 * 30-second timer. A prompt-url broadcast, a failure-reason broadcast or the timer then ends the
 * wait. With a stored access token, a prompt url opens SDKWebViewActivity under request code 1001,
 * and its result code picks the next screen. The password field is prefilled from SavedNetworks,
 * and passwordHadEdited and selectedSsid decide whether one delete key wipes it whole.
 */
package com.iflytek.home.app.device.config.net.bluetooth

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.iflytek.home.app.R
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.device.config.net.SavedNetworks
import com.iflytek.home.app.device.help.HelpActivity
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.KeyboardUtils
import com.iflytek.home.app.utils.WifiUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.HigAlert
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.app.widget.ProgressDialog
import java.util.Timer
import java.util.TimerTask

class InputNetActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "InputNet"
    }

    /**
     * Read from the launching intent's "product" extra and null without it; passed on to the help
     * and web screens, and its clientId drives the device sync after success.
     */
    private var product: Product? = null
    /**
     * False while the password field holds exactly the saved password for the current name; the
     * password watcher sets it true on any other text, and only the prefill paths reset it.
     */
    private var passwordHadEdited = false
    /**
     * Name whose saved password was last filled in, or the name read from the current Wi-Fi in
     * onResume; the delete-key handler wipes the field only while the name field still equals it.
     */
    private var selectedSsid: String? = null

    /**
     * Reads both fields at call time, so an empty password is sent as an empty string. The
     * progress dialog stays up until a reply broadcast or the timer dismisses it.
     */
    fun sendDataToNextStep() {
        showProgressDialog()

        val ssidEditText = findViewById<EditText>(R.id.wifi_name)
        val ssid = ssidEditText.text.toString()

        val pwdEditText = findViewById<EditText>(R.id.wifi_password)
        val password = pwdEditText.text.toString()

        // The pair is stored before the device replies, so the next visit prefills it whatever the
        // outcome.
        SavedNetworks.save(this, SavedNetworks.Network(ssid, password))

        // The reply does not come back from this call; it arrives later through the receiver
        // registered in onCreate.
        Intent(this, BluetoothLeService::class.java).apply {
            action = "com.iflytek.home.app.device.config.net.bluetooth.action.SEND_WIFI"
            putExtra("ssid", ssid)
            putExtra("password", password)
        }.also { startService(it) }

        // A second tap replaces the earlier timer, so only the latest send is timed.
        startTimeoutCounter()
    }

    /**
     * Called by the receiver once a url arrives. extractUrl fills deviceId and bindingCode first,
     * then the web screen opens under request code 1001, which onActivityResult matches.
     */
    fun startWebConfig(url: String) {
        extractUrl(url)

        val intent = Intent(this, SDKWebViewActivity::class.java)
        intent.putExtra("show_play_icon", false)
        intent.putExtra("url", url)
        intent.putExtra("from_bottom", true)
        intent.putExtra("product", product)
        startActivityForResult(intent, 1001)
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
    }

    /**
     * Both fields are set only by extractUrl and stay null when the url has no comma after a '#'.
     */
    private var bindingCode: String? = null
    private var deviceId: String? = null

    // Reads the device id and binding code that follow '#' in the url, separated by ','
    private fun extractUrl(qrCodeResult: String?) {
        if (qrCodeResult == null) return
        // Without a '#', indexOf gives -1 and the comma search starts at 0, so "a,b" gives first
        // -1 and second 1; the contains check below is what skips such input.
        val first = qrCodeResult.indexOf("#")
        val second = qrCodeResult.indexOf(",", first + 1)
        if (qrCodeResult.contains("#") && second >= 0) {
            // The device id lies between the first '#' and the first ',' after it. For example, "x#abc,123"
            // gives deviceId "abc" and bindingCode "123".
            deviceId = qrCodeResult.substring(first+1, second)
            Log.i("Scan", "device id: $deviceId")
            // Takes everything after that comma, including any later commas: "x#abc,1,2" gives
            // bindingCode "1,2".
            bindingCode = qrCodeResult.substring(second+1, qrCodeResult.length)
            Log.i("Scan", "binding code: $bindingCode")
        }
    }

    private var timer: Timer? = null
    /**
     * The Timer runs its task once, 30000 ms later, on its own background thread; cancelling the
     * old Timer first keeps a repeated send from raising two timeout alerts.
     */
    private fun startTimeoutCounter() {
        timer?.cancel()
        timer = Timer()
        timer?.schedule(timerTask(), 30000)
    }

    /**
     * A new TimerTask is built for each schedule because a TimerTask can be scheduled only once.
     * It runs off the main thread, so the UI work is posted with runOnUiThread, and the
     * isDestroyed check skips the alert once the activity is gone.
     */
    private fun timerTask() = object : TimerTask() {
        override fun run() {
            runOnUiThread {
                if (!isDestroyed) {
                    dismissProgressDialog()

                    AlertDialog.Builder(this@InputNetActivity)
                            .setTitle(R.string.connected_failed)
                            .setMessage("连接超时，请稍候再试")
                            .setPositiveButton(android.R.string.yes, null)
                            .show()
                }

            }
        }
    }

    /**
     * Called when a reply broadcast arrives, so the timeout alert cannot follow a real answer.
     */
    private fun cancelTimeoutCounter() {
        timer?.cancel()
        timer = null
    }

    private var progressDialog: ProgressDialog? = null
    /**
     * Each call builds a new dialog fragment and overwrites the field; the text reaches it through
     * its arguments under the "message" key.
     */
    private fun showProgressDialog(message: String = "连接中") {
        progressDialog = ProgressDialog()
        progressDialog?.arguments = Bundle()
        progressDialog?.arguments?.putString("message", message)
        progressDialog?.show(supportFragmentManager, "Progress")
    }

    private fun dismissProgressDialog() {
        // dismissAllowingStateLoss lets the timer or receiver close the dialog even after the
        // activity's state has been saved, for example while it is in the background.
        progressDialog?.dismissAllowingStateLoss()
        progressDialog = null
    }

    /**
     * Handles the three actions added to the filter in onCreate; a dynamically registered receiver
     * is called on the main thread.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action ?: return) {
                "com.iflytek.home.app.device.config.net.bluetooth.action.BLUETOOTH_GET_PROMPT_URL" -> {
                    // The timer and dialog are cleared before any early return, so an empty url
                    // still ends the wait without a message.
                    cancelTimeoutCounter()
                    dismissProgressDialog()
                    val url = intent.getStringExtra("url")
                    if (url.isNullOrEmpty()) return

                    // Web config goes ahead only with a non-empty "accessToken" in the default
                    // shared preferences; otherwise a login alert is shown and the url is dropped.
                    val sp = PreferenceManager.getDefaultSharedPreferences(baseContext)
                    val accessToken = sp.getString("accessToken", null)
                    if (accessToken.isNullOrEmpty()) {
                        runOnUiThread {
                            AlertDialog.Builder(this@InputNetActivity)
                                    .setTitle(R.string.tips)
                                    .setMessage(R.string.please_login_at_first)
                                    .setPositiveButton(android.R.string.yes, null)
                                    .show()
                        }
                        return
                    }

                    startWebConfig(url)
                }
                "com.iflytek.home.app.device.config.net.bluetooth.action.SETUP_FAILED_REASON" -> {
                    cancelTimeoutCounter()
                    dismissProgressDialog()
                    // Codes 1 to 4 pick a fixed message; a missing extra gives -1, which falls to
                    // the else branch, shows a toast and no alert.
                    val message = when(intent.getIntExtra("error_code", -1)) {
                        1 -> {
                            "暂不支持该蓝牙设备"
                        }
                        2 -> {
                            "Wi-Fi 名称或密码不正确"
                        }
                        3 -> {
                            "配置失败"
                        }
                        4 -> {
                            "蓝牙连接失败，请检查手机或设备蓝牙状态"
                        }
                        else -> {
                            cancelTimeoutCounter()
                            dismissProgressDialog()
                            toast("未知错误")
                            return
                        }
                    }

                    AlertDialog.Builder(this@InputNetActivity)
                            .setTitle(R.string.connected_failed)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.yes, null)
                            .show()
                }
                // Only STATE_OFF is acted on; turning-on, turning-off and on states are ignored.
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // Int.MIN_VALUE as the default matches no state constant, so a broadcast
                    // without the extra does nothing.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)
                    when (state) {
                        BluetoothAdapter.STATE_OFF -> {
                            // However the alert is closed, the dismiss listener returns to
                            // WaitDeviceBluetoothActivity, and CLEAR_TOP removes the activities
                            // above an existing instance of it, this one included.
                            AlertDialog.Builder(this@InputNetActivity)
                                    .setTitle(R.string.connected_failed)
                                    .setMessage("检测到蓝牙被关闭，请开启蓝牙后重新连接")
                                    .setPositiveButton(android.R.string.yes, null)
                                    .setOnDismissListener {
                                        val intent = Intent(this@InputNetActivity, WaitDeviceBluetoothActivity::class.java)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        startActivity(intent)
                                    }
                                    .show()
                        }
                    }
                }
            }
        }
    }


    /**
     * With CLEAR_TOP, an AddDeviceActivity already in the task gets the activities above it, this
     * one included, removed from the stack.
     */
    private fun startAddDeviceActivity() {
        val intent = Intent(this, AddDeviceActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun startMainActivity() {
        var activityIntent = Intent(this, MainActivity::class.java)
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        this.startActivity(activityIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1001 -> {
                when (resultCode) {
                    // Result 1 is success: 300 ms later, posted on the confirm button, device
                    // state is synced for the product's clientId when it has one, the device list
                    // is updated and MainActivity comes to the front. An exception is printed and
                    // swallowed, and then MainActivity is not opened.
                    1 -> {
                        findViewById<Button>(R.id.ensure).postDelayed(object : Runnable {
                            override fun run() {
                                try {
                                    val productId = product?.clientId
                                    if (!productId.isNullOrEmpty()){
                                        DevicesStorage.get(this@InputNetActivity).syncDeviceState(this@InputNetActivity, productId)
                                    }
                                    DevicesStorage.get(this@InputNetActivity).updateDeviceAndSetItemId()
                                    startMainActivity()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }

                        }, 300)

                    }
                    // Codes 10003 and 10004 go back to AddDeviceActivity; any other code,
                    // RESULT_CANCELED (0) included, only shows a toast.
                    10003, 10004 -> {
                        startAddDeviceActivity()
                    }
                    else -> toast("授权取消")
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From API 23 the light-status-bar flag is ORed in, darkening the status bar icons while
        // keeping the flags already set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_bluetooth_net)

        val toolbar = findViewById<HigToolbar>(R.id.toolbar)
        toolbar.setupActivity(this)

        product = intent?.getParcelableExtra("product")

        findViewById<Button>(R.id.btn_problem).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                var helpIntent = Intent(this@InputNetActivity, HelpActivity::class.java)
                helpIntent.putExtra("product", product)
                helpIntent.putExtra("connectWay", 3)

                startActivity(helpIntent)
            }
        })

        findViewById<Button>(R.id.ensure).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val wifiPswdEdt = findViewById<EditText>(R.id.wifi_password)
                val pswd = wifiPswdEdt.text
                // An empty password needs confirmation that the network is open; the alert's
                // second button then sends the empty string.
                if (pswd.isNullOrEmpty()) {
                    HigAlert.Builder(this@InputNetActivity)
                            .setTitle(R.string.you_had_not_input_password)
                            .setMessage(R.string.please_make_sure_network_is_no_password)
                            .addButton(R.string.cancel, { dialog ->
                                dialog.dismiss()

                            })
                            .addButton(R.string.wifi_no_password, {
                                sendDataToNextStep()
                            })
                            .show()
                } else {
                    sendDataToNextStep()
                }
            }
        })

        // Confirm is enabled only while the name has at least one character; the password is never
        // required here.
        findViewById<EditText>(R.id.wifi_name).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val ensureBtn = findViewById<Button>(R.id.ensure)
                ensureBtn.isEnabled = ((s?.length ?: 0) >= 1)
            }
        })

        // The keyboard's Done action hides the soft keyboard and clicks confirm, so the
        // empty-password check above still applies.
        findViewById<EditText>(R.id.wifi_password).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    val imm = this@InputNetActivity.applicationContext.getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(findViewById<EditText>(R.id.wifi_password).windowToken, 0)

                    findViewById<Button>(R.id.ensure).performClick()

                    return true
                }

                // Other editor actions return false and keep their default handling.
                return false
            }

        })

        findViewById<EditText>(R.id.wifi_password).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                // A null lookup means no saved entry, and the field is left alone. An empty saved
                // password clears the field without setting selectedSsid. Otherwise the password
                // is filled with the cursor at its end, and the flag is reset after setText so the
                // watcher's call cannot leave it true.
                if (hasFocus) {
                    val wifiNameEditText = findViewById<EditText>(R.id.wifi_name)
                    val password = SavedNetworks.getNetworkPassword(this@InputNetActivity, wifiNameEditText.text.toString())
                    if (password != null) {
                        if (password.isEmpty()) {
                            findViewById<EditText>(R.id.wifi_password).setText("")
                            return
                        }
                        selectedSsid = wifiNameEditText.text.toString()
                        findViewById<EditText>(R.id.wifi_password).setText(password)
                        findViewById<EditText>(R.id.wifi_password).setSelection(password.length)
                        passwordHadEdited = false
                    }
                }
            }
        }

        // Deleting at the end of an untouched saved password clears the whole field
        findViewById<EditText>(R.id.wifi_password).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    val wifiPasswordEditText = findViewById<EditText>(R.id.wifi_password)
                    val text = wifiPasswordEditText.text.toString()
                    if (text.isNotEmpty()) {
                        val selStart = wifiPasswordEditText.selectionStart
                        val selEnd = wifiPasswordEditText.selectionEnd
                        // Only a collapsed cursor at the very end counts. With saved "abc12345"
                        // and the cursor at 8 the field is cleared; with the cursor at 3, or a
                        // selection, the key deletes normally.
                        if (selStart == selEnd && selEnd == text.length) {
                            Log.d("InputNet", "compare text: $selectedSsid")
                            val wifiNameEditText = findViewById<EditText>(R.id.wifi_name)
                            if (wifiNameEditText.text.toString() == selectedSsid && !passwordHadEdited) {
                                wifiPasswordEditText.setText("")
                                // Returning true consumes the key, so the default one-character
                                // delete does not also run.
                                return true
                            }
                        }
                    }

                }
                return false
            }
        })

        findViewById<EditText>(R.id.wifi_password).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Marks the password as edited when no saved password exists for the current name, or
            // when the text differs from it. Typing the saved text back does not reset the flag.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                val wifiNameEditText = findViewById<EditText>(R.id.wifi_name)
                val existPswd = SavedNetworks.getNetworkPassword(this@InputNetActivity, wifiNameEditText.text.toString())
                if (existPswd.isNullOrEmpty() || text?.toString() != existPswd)
                    passwordHadEdited = true
            }
        })

        // Starts disabled; it becomes enabled through the name watcher, including the setText call
        // in onResume.
        findViewById<Button>(R.id.ensure).isEnabled = false

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.iflytek.home.app.device.config.net.bluetooth.action.BLUETOOTH_GET_PROMPT_URL")
        intentFilter.addAction("com.iflytek.home.app.device.config.net.bluetooth.action.SETUP_FAILED_REASON")
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)

        // From API 33, RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out while system
        // broadcasts such as the Bluetooth state change still arrive. Below 33, senders must hold
        // a permission named after this package.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED) else registerReceiver(receiver, intentFilter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; the cancel call stops a pending timeout task.
        unregisterReceiver(receiver)
        timer?.cancel()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The toolbar's home arrow behaves as back; the super call still runs afterwards.
            android.R.id.home -> {
                this.onBackPressed()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()

        val wifiNameEditText = findViewById<EditText>(R.id.wifi_name)
        // A name already in the field, typed or filled earlier, is kept when returning from the
        // help or web screens.
        if (!wifiNameEditText.text.isNullOrEmpty()) return

        val ssid = WifiUtils.getSSID(this)
        selectedSsid = ssid
        // This setText also fires the name watcher, which enables confirm when the SSID is not
        // empty.
        findViewById<EditText>(R.id.wifi_name).setText(ssid)

        // Without a known SSID, the keyboard opens on the name field after a 250 ms delay and
        // confirm stays disabled.
        if (ssid.isNullOrEmpty()) {
            findViewById<EditText>(R.id.wifi_name).postDelayed(object : Runnable {
                override fun run() {
                    KeyboardUtils.openKeyboard(findViewById<EditText>(R.id.wifi_name))
                }

            }, 250)
            findViewById<Button>(R.id.ensure).isEnabled = false
        } else {
            val wifiNameEditText = findViewById<EditText>(R.id.wifi_name)
            val password = SavedNetworks.getNetworkPassword(this, wifiNameEditText.text.toString())
            // A saved entry, even one with an empty password, moves focus to the toolbar so no
            // keyboard opens. An unknown network gets focus in the password field, and the
            // keyboard opens after 250 ms.
            if (password != null) {
                if (password.isNotEmpty()) {
                    findViewById<EditText>(R.id.wifi_password).setText(password)
                    findViewById<EditText>(R.id.wifi_password).setSelection(password.length)
                }
                passwordHadEdited = false
                findViewById<HigToolbar>(R.id.toolbar).requestFocus()
            } else {
                findViewById<EditText>(R.id.wifi_password).requestFocus()

                findViewById<EditText>(R.id.wifi_password).postDelayed(object : Runnable {
                    override fun run() {
                        KeyboardUtils.openKeyboard(findViewById<EditText>(R.id.wifi_password))
                    }

                }, 250)
            }

        }
    }
}
