/*
 * Collects a six-digit code typed into a PinView and passes it to SDKWebViewActivity, then routes
 * the user based on the result that page returns. Typing in the PinView turns the submit button on
 * once six non-space characters are entered and off otherwise. Pressing the complete key reaches
 * the same submit handler through performClick. The handler validates the code and launches the
 * web page for a result. The product read in onCreate is sent with that request and used again in
 * onActivityResult when the device state is synced.
 */
package com.iflytek.home.app.device.config.net.sound

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.view.PinView
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.HigToolbar

@ParallaxBack
class InputCodeActivity : AppCompatActivity() {

    /**
     * Read from the "product" extra in onCreate and stays null if the extra is absent; a null
     * product skips the clientId sync on success.
     */
    private var product: Product? = null
    companion object {
        const val REQUEST_WEB_CONFIG_CODE = 10001
    }

    private fun startAddDeviceActivity() {
        Intent(this, AddDeviceActivity::class.java).run {
            // With CLEAR_TOP, an AddDeviceActivity already in the task is brought forward and the
            // activities above it, including this one, are finished.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(this)
        }
    }

    private fun startMainActivity() {
        Intent(this, MainActivity::class.java).run {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(this)
        }
    }

    /**
     * Only resultCode is compared, not requestCode, so any result carrying these codes triggers
     * navigation; other codes leave the user on this screen.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result codes returned by the web configuration page
        if (resultCode == 1) {
            // The sync runs only for a non-null, non-empty clientId, but the storage update and
            // the move to MainActivity run either way.
            product?.clientId?.let {
                if (it.isNotEmpty())
                    DevicesStorage.get(this).syncDeviceState(this, it)
            }
            DevicesStorage.get(this).updateDeviceAndSetItemId()
            startMainActivity()
        } else if (resultCode == 10003 ||
                resultCode == 10004) {
            startAddDeviceActivity()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind the status bar, and from API 23 the status bar icons are
        // switched to their dark variant.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_input_code)

        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)

        // Submit starts disabled and grey, and the PinView listener below turns it on.
        findViewById<Button>(R.id.submit).isEnabled = false
        findViewById<Button>(R.id.submit).setTextColor(getColor(R.color.grey))
        findViewById<Button>(R.id.not_hear_device_tts_number).setOnClickListener {
            val intent = Intent(this@InputCodeActivity, WaitSoundConfigActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }

        findViewById<PinView>(R.id.pin_view).onCompleteKeyDownListener = (object : PinView.OnCompleteKeyDownListener {
            override fun onCompleteKeyDown() {
                findViewById<Button>(R.id.submit).performClick()
            }
        })
        findViewById<PinView>(R.id.pin_view).onTextChangedListener = (object : PinView.OnTextChangedListener {
            override fun onTextChanged(text: String, hasFocus: Boolean) {
                // Spaces are removed before counting, so "123 45" counts as five characters and
                // keeps submit disabled. When the count reaches six and the PinView has focus, the
                // keyboard is also hidden.
                if (text.replace(" ", "").length == 6) {
                    findViewById<Button>(R.id.submit).isEnabled = true
                    findViewById<Button>(R.id.submit).setTextColor(Color.WHITE)
                    if (hasFocus) {
                        (applicationContext.getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.let {
                            it.hideSoftInputFromWindow(findViewById<PinView>(R.id.pin_view).windowToken, 0)
                        }
                    }
                } else {
                    findViewById<Button>(R.id.submit).isEnabled = false
                    findViewById<Button>(R.id.submit).setTextColor(getColor(R.color.grey))
                }
            }
        })

        product = intent.getParcelableExtra("product")
        findViewById<Button>(R.id.submit).setOnClickListener {
            try {
                var code = findViewById<PinView>(R.id.pin_view).text.replace(" ", "")
                // performClick from the complete-key listener ignores the button's enabled state,
                // so the length is checked again here.
                if (code.length != 6) {
                    AlertDialog.Builder(this@InputCodeActivity).run {
                        setMessage("请输入6位数字")
                        // Dismissing the dialog with OK puts input focus back into the PinView.
                        setPositiveButton(android.R.string.yes) { _, _ ->
                            findViewById<PinView>(R.id.pin_view).requestInput()
                        }
                        show()
                    }
                } else {
                    // The code travels as an Int, so leading zeros are lost: "012345" becomes
                    // 12345.
                    var codeInt = code.toInt()
                    Intent(this@InputCodeActivity, SDKWebViewActivity::class.java).apply {
                        putExtra("show_play_icon", false)
                        putExtra("code", codeInt)
                        putExtra("from", "sound")
                        putExtra("product", product)
                        startActivityForResult(this, REQUEST_WEB_CONFIG_CODE)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
