/*
 * Fills the setup image and hints from the product's chosen model and enables Done only while the
 * check box is ticked. It then starts the next screen with the product. The "type" extra chooses
 * the branch: Bluetooth hides the Wi-Fi fields and passes on the incoming mac and name. Otherwise
 * the network name and password are prefilled from the current Wi-Fi and SavedNetworks, saved on
 * Done, and passed on as "wifi" and "password". The help button opens HelpActivity with connectWay
 * 1.
 */
package com.iflytek.home.app.device

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.device.bluetooth.SendAddressActivity
import com.iflytek.home.app.device.config.net.ConfigNetActivity
import com.iflytek.home.app.device.config.net.SavedNetworks
import com.iflytek.home.app.device.help.HelpActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.WifiUtils
import com.iflytek.home.app.view.CircleCheckBox
import com.iflytek.home.app.widget.HigToolbar

/**
 * SmartConfig setup: the user puts the device in setup mode and ticks the check box.
 *
 * Extras: "product", "type" ("Bluetooth" from BluetoothConfigActivity with "mac" and "name" of the
 * Bluetooth device; "WiFi" or "" otherwise). For Wi-Fi the screen also takes the network name and
 * password and goes on to ConfigNetActivity; for Bluetooth it goes on to SendAddressActivity.
 */
@ParallaxBack
class WaitDeviceSmartConfigActivity : AppCompatActivity() {

    companion object {
        const val TYPE_BLUETOOTH = "Bluetooth"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light status bar flag exists only from API 23; it is OR-ed in so that UI flags
        // already set stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_wait_device_smart_config)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)

        val product = intent.getParcelableExtra<Product>("product")
        val type = intent.getStringExtra("type")
        val mac = intent.getStringExtra("mac")
        val name = intent.getStringExtra("name")
        val bluetooth = type == TYPE_BLUETOOTH

        // Prefers the model whose connectWay is 1, the same value sent to help, and falls back to
        // the first model. The result is null when the product or its models are missing, which
        // leaves the layout's defaults.
        val model = product?.models?.firstOrNull { it.connectWay == 1 } ?: product?.models?.firstOrNull()
        model?.let {
            val controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(it.bindImage))
                .setAutoPlayAnimations(true)
                .build()
            findViewById<SimpleDraweeView>(R.id.device_image).controller = controller
            findViewById<TextView>(R.id.bind_hint).text = it.bindHint
            findViewById<CircleCheckBox>(R.id.checkbox).text = it.checkBoxHint
        }
        // A scanned Bluetooth name replaces the model's bind hint; an empty or missing name keeps
        // the hint.
        if (bluetooth && !name.isNullOrEmpty()) {
            findViewById<TextView>(R.id.bind_hint).text = name
        }

        val wifiName = findViewById<EditText>(R.id.wifi_name)
        val wifiPassword = findViewById<EditText>(R.id.wifi_password)
        findViewById<LinearLayout>(R.id.wifi_content).visibility = if (bluetooth) View.GONE else View.VISIBLE
        // The password is filled only when this SSID was saved before; a network saved as open
        // fills an empty field.
        if (!bluetooth) {
            WifiUtils.getSSID(this)?.let { ssid ->
                wifiName.setText(ssid)
                SavedNetworks.getNetworkPassword(this, ssid)?.let { wifiPassword.setText(it) }
            }
        }

        val done = findViewById<Button>(R.id.done)
        // Done starts disabled and follows the check box, so the user must confirm setup mode
        // before moving on.
        done.isEnabled = false
        findViewById<CircleCheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            done.isEnabled = isChecked
        }

        done.setOnClickListener {
            if (bluetooth) {
                val next = Intent(this, SendAddressActivity::class.java)
                next.putExtra("mac", mac)
                next.putExtra("name", name)
                next.putExtra("product", product)
                startActivity(next)
            } else {
                val ssid = wifiName.text.toString()
                // An empty network name stops here with an error on the field; an empty password
                // is allowed and saved as is.
                if (ssid.isEmpty()) {
                    wifiName.error = getString(R.string.please_input_wifi_name)
                    return@setOnClickListener
                }
                val password = wifiPassword.text.toString()
                // Saving before leaving means the next visit with the same SSID prefills this
                // password.
                SavedNetworks.save(this, SavedNetworks.Network(ssid, password))
                val next = Intent(this, ConfigNetActivity::class.java)
                next.putExtra("wifi", ssid)
                next.putExtra("password", password)
                next.putExtra("product", product)
                startActivity(next)
            }
        }

        findViewById<Button>(R.id.btn_problem).setOnClickListener {
            val help = Intent(this, HelpActivity::class.java)
            help.putExtra("product", product)
            help.putExtra("connectWay", 1)
            startActivity(help)
        }
    }
}
