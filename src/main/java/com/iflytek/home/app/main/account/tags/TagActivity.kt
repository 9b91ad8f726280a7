package com.iflytek.home.app.main.account.tags

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.iflytek.home.app.R
import com.iflytek.home.app.widget.HigToolbar

/**
 * Opened from the account page. The first commit holds nothing of this page's content: it shows
 * its title only.
 */
class TagActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_page)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)
    }
}
