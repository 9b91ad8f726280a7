/*
 * Collects the Wi-Fi name and password the speaker should join and passes them, with the product,
 * to SearchingDeviceActivity. The name is prefilled from the phone's current network and the
 * password from SavedNetworks for that name. Each press of Next saves the pair back, so the next
 * visit prefills what was last entered. The problem button opens help for connect way 4 with the
 * same product.
 */
package com.iflytek.home.app.device.config.net.sound

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity

import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.device.config.net.SavedNetworks
import com.iflytek.home.app.device.help.HelpActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.WifiUtils
import com.iflytek.home.app.widget.HigToolbar

/**
 * Sound-wave setup: the Wi-Fi the speaker should join. Next plays the credentials as sound
 * (SearchingDeviceActivity).
 */
@ParallaxBack
class ConnectNetworkActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_connect_network)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)

        // May be null; it is forwarded unchanged to both the search and the help screens.
        val product = intent.getParcelableExtra<Product>("product")
        val wifiName = findViewById<EditText>(R.id.wifi_name)
        val wifiPassword = findViewById<EditText>(R.id.wifi_password)

        // When no SSID is available, neither field is prefilled. A saved password is looked up
        // only for the SSID found here.
        WifiUtils.getSSID(this)?.let { ssid ->
            wifiName.setText(ssid)
            SavedNetworks.getNetworkPassword(this, ssid)?.let { wifiPassword.setText(it) }
        }

        findViewById<Button>(R.id.next).setOnClickListener {
            val ssid = wifiName.text.toString()
            // Only the name is required. An empty password passes and is saved and sent as is.
            if (ssid.isEmpty()) {
                wifiName.error = getString(R.string.please_input_wifi_name)
                return@setOnClickListener
            }
            val password = wifiPassword.text.toString()
            // Saved before the search screen starts, so the entry is remembered even if the user
            // backs out of the search.
            SavedNetworks.save(this, SavedNetworks.Network(ssid, password))
            val intent = Intent(this, SearchingDeviceActivity::class.java)
            intent.putExtra(SearchingDeviceActivity.EXTRA_SSID, ssid)
            intent.putExtra(SearchingDeviceActivity.EXTRA_PASSWORD, password)
            intent.putExtra("product", product)
            startActivity(intent)
        }

        findViewById<Button>(R.id.btn_problem).setOnClickListener {
            val intent = Intent(this, HelpActivity::class.java)
            intent.putExtra("product", product)
            intent.putExtra("connectWay", 4)
            startActivity(intent)
        }
    }
}
