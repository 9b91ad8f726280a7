/*
 * Collects a six-digit code from a PinView and passes it to SDKWebViewActivity, waiting for a
 * result. The next button is enabled only when the PinView text is six characters long; on click,
 * spaces are stripped, the length is checked again, and the number is parsed before the launch.
 * When the web view returns, resultCode 1 refreshes DevicesStorage and goes to MainActivity, while
 * 10003 or 10004 goes to AddDeviceActivity. The back button returns to WaitDeviceApActivity.
 */
package com.iflytek.home.app.device.config.net.ap

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.iflytek.home.app.R
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.view.PinView
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.HigToolbar

class ApInputCodeActivity : AppCompatActivity() {

    /**
     * CLEAR_TOP finishes any activities above an existing AddDeviceActivity in the task instead of
     * stacking another copy on top.
     */
    private fun startAddDeviceActivity() {
        val intent = Intent(this, AddDeviceActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Only resultCode is checked, not requestCode, and any other code leaves this screen showing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 1) {
            // The storage update runs before MainActivity starts.
            DevicesStorage.get(this).updateDeviceAndSetItemId()
            startMainActivity()
        } else if (resultCode == 10003 || resultCode == 10004) {
            startAddDeviceActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lays the content out under the status bar; on API 23 and above the light flag is added
        // so the status bar icons draw dark.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_ap_input_code)

        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this, false, false)

        val nextBtn: Button = findViewById(R.id.nextBtn)
        val pinView: PinView = findViewById(R.id.pinView)
        pinView.onTextChangedListener = (object : PinView.OnTextChangedListener {
            override fun onTextChanged(text: String, isComplete: Boolean) {
                // This only gates the button, and the click handler checks the length again after
                // removing spaces.
                nextBtn.isEnabled = text.length == 6
            }
        })

        nextBtn.setOnClickListener {
            // Any exception, such as a NumberFormatException from non-digit text, is printed and
            // the click otherwise does nothing.
            try {
                val str = pinView.text.toString().replace(" ", "")

                if (str.length != 6) {
                    val builder = AlertDialog.Builder(this@ApInputCodeActivity)
                    builder.setMessage("请输入6位数字")
                    builder.setPositiveButton(android.R.string.yes) { _, _ -> pinView.requestInput() }
                    builder.show()
                } else {
                    pinView.closeInput()
                    // The code is sent as an Int, so leading zeros are dropped; for example,
                    // "012345" becomes 12345.
                    val code = Integer.parseInt(str)

                    val intent = Intent(this@ApInputCodeActivity, SDKWebViewActivity::class.java)
                    intent.putExtra("show_play_icon", false)
                    intent.putExtra("code", code)
                    intent.putExtra("from", "sound")
                    startActivityForResult(intent, 10001)
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val backButton = findViewById<Button>(R.id.back)
        backButton.setOnClickListener {
            // As with the other navigation here, CLEAR_TOP returns to an existing
            // WaitDeviceApActivity rather than stacking a new one.
            val intent = Intent(this@ApInputCodeActivity, WaitDeviceApActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }

}
