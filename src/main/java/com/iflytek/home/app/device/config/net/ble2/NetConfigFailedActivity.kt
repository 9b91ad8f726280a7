/*
 * Shows the network-configuration failure screen, filling the title and subtitle from optional
 * "title" and "message" extras. The toolbar's close icon returns to MainActivity, retry just
 * finishes this screen to reveal the one beneath, and the problem button opens HelpActivity with
 * the passed clientId and connectWay 5.
 */
package com.iflytek.home.app.device.config.net.ble2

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

class NetConfigFailedActivity : AppCompatActivity() {

    private fun startMainActivity() {
        // Skipped once the activity is destroyed; CLEAR_TOP returns to an existing MainActivity on
        // the back stack.
        if (isDestroyed) return
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decor = getWindow().getDecorView()
        // Same full-screen and light-status-bar setup as the connecting screen, applied before the
        // layout is set.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // M = 23
            getWindow().getDecorView()
                .setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        setContentView(R.layout.activity_net_config_failed)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this, updateTitle = false)
        findViewById<HigToolbar>(R.id.toolbar).setBackButtonIcon(
            R.drawable.ic_cross_black_24dp
        )

        val title = intent.getStringExtra("title")
        // Null or empty extras leave the layout's default title and subtitle text.
        if (!title.isNullOrEmpty()) {
            (findViewById<View>(R.id.title) as? TextView)?.setText(title)
        }

        val message = intent.getStringExtra("message")
        if (!message.isNullOrEmpty()) {
            (findViewById<TextView>(R.id.subtitle)).setText(message)
        }
        val clientId = intent.getStringExtra("clientId")
        findViewById<HigToolbar>(R.id.toolbar).setBackButtonOnClickListener {
            startMainActivity()
        }

        findViewById<FrameLayout>(R.id.retry).setOnClickListener {
            // No new activity is started; retry relies on whatever screen sits below this one.
            finish()
        }

        findViewById<Button>(R.id.btn_problem).setOnClickListener {
            val intent = Intent(this, HelpActivity::class.java)
            intent.putExtra("clientId", clientId)
            intent.putExtra("connectWay", 5)
            startActivity(intent)
        }
    }
}
