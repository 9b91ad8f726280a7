/*
 * Shows the image crop screen with a transparent status bar and a toolbar. The back button reports
 * RESULT_CANCEL before leaving. The companion constants define the result codes a caller compares
 * against.
 */
package com.iflytek.home.app.main.account.profile

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.app.widget.ProgressDialog

@ParallaxBack
class CropImageActivity : AppCompatActivity() {

    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        // The transparent color combines with the fullscreen layout flags so the content shows
        // behind the status bar.
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_crop_image)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)
        findViewById<HigToolbar>(R.id.toolbar).setBackButtonOnClickListener {
            // The result is set before going back so it reaches the caller when the activity
            // finishes.
            setResult(RESULT_CANCEL)
            onBackPressed()
        }
    }

    companion object {
        /**
         * These values match Activity.RESULT_CANCELED (0) and RESULT_FIRST_USER (1).
         */
        const val RESULT_CANCEL = 0

        const val RESULT_DONE = 1
    }

}
