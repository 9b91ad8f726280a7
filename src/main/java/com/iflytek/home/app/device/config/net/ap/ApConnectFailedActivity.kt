/*
 * Shows why a soft-AP setup failed and gives three ways out. The toolbar cross returns to the main
 * screen. Retry finishes this screen. The problem button opens help. The error text replaces the
 * layout's subtitle only when the extra holds something, so the default text stays otherwise.
 */
package com.iflytek.home.app.device.config.net.ap

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.iflytek.home.app.R
import com.iflytek.home.app.device.help.HelpActivity
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.widget.HigToolbar

/**
 * Soft-AP setup failed. Extras: "error_message" (shown when non-empty) and "client_id" (for help).
 */
class ApConnectFailedActivity : AppCompatActivity() {

    private fun startMainActivity() {
        // Does not open the main screen once this activity has been destroyed.
        if (isDestroyed) return
        val intent = Intent(this, MainActivity::class.java)
        // With CLEAR_TOP, if MainActivity is already in the task, the setup screens above it, this
        // one included, are finished rather than stacked under a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // OR keeps the layout flags set just above; the light status bar flag exists only from
            // API 23 (M).
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_ap_connect_failed)
        val toolbar = findViewById<HigToolbar>(R.id.toolbar)
        toolbar.setupActivity(this, updateTitle = false)
        toolbar.setBackButtonIcon(R.drawable.ic_cross_black_24dp)
        toolbar.setBackButtonOnClickListener {
            startMainActivity()
        }

        val message = intent.getStringExtra("error_message")
        if (!message.isNullOrEmpty()) {
            findViewById<TextView>(R.id.subtitle).text = message
        }
        // May be null. HelpActivity then gets no product and a null client id, so it goes straight
        // to its retry view.
        val clientId = intent.getStringExtra("client_id")

        // The connecting screen finished itself before opening this one, so finishing here goes
        // back to the step before it.
        findViewById<FrameLayout>(R.id.retry).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btn_problem).setOnClickListener {
            val intent = Intent(this, HelpActivity::class.java)
            intent.putExtra("clientId", clientId)
            // HelpActivity compares this value with each product model's connectWay to pick the
            // help it shows.
            intent.putExtra("connectWay", 6)
            startActivity(intent)
        }
    }
}
