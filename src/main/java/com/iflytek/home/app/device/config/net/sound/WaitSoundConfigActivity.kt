/*
 * Shows a device setup instruction screen built from the launching intent. It reads a Product and
 * an optional "connectWay" number, picks one of the product's models, and fills the image, hint
 * text and checkbox label from that model. The Done button stays disabled until the checkbox is
 * ticked, then passes the product on to ConnectNetworkActivity. The problem button opens
 * HelpActivity.
 */
package com.iflytek.home.app.device.config.net.sound

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.device.help.HelpActivity
import com.iflytek.home.app.model.Model
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.view.CircleCheckBox
import com.iflytek.home.app.widget.HigToolbar

@ParallaxBack
class WaitSoundConfigActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //  判断当前SDK版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //状态栏字体设置为深色，SYSTEM_UI_FLAG_LIGHT_STATUS_BAR 为SDK23增加
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            // Assigning twice keeps the layout flags set just above and adds the dark status bar
            // icons; the else branch sets only the layout flags.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }

        setContentView(R.layout.activity_wait_sound_config)

        val doneBtn = findViewById<Button>(R.id.done)
        // Starts disabled so the user must tick the checkbox first; the checkbox listener below
        // switches it on and off.
        doneBtn.isEnabled = false

        val toolbar = findViewById<HigToolbar>(R.id.toolbar)
        toolbar.setupActivity(this, hideBackButton = false)

        findViewById<CircleCheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            findViewById<Button>(R.id.done).isEnabled = isChecked
        }

        val product = intent.getParcelableExtra<Parcelable>("product") as? Product
        // getIntExtra returns -1 when the extra is absent, so -1 means no connection type was
        // given.
        val connectWay: Int? = intent?.getIntExtra("connectWay", -1)
        val model: Model? =
            if (connectWay != -1)
                // With a connection type, the last matching model wins: for models with connectWay
                // 2, 3, 3 and a requested 3, the second 3 is used, and no match gives null.
                // Without one, the first model is used, and get(0) throws on an empty list.
                product?.models?.filter { model -> model.connectWay == connectWay }?.lastOrNull()
            else product?.models?.get(0)

        // Only the product is forwarded; the chosen model and connectWay are not passed on.
        findViewById<Button>(R.id.done).setOnClickListener {
            val intent = Intent(this@WaitSoundConfigActivity, ConnectNetworkActivity::class.java)
            intent.putExtra("product", product)
            startActivity(intent)
        }

        // A null product leaves the layout defaults in place. A null model inside this block gives
        // a null image URI and an empty checkbox label.
        product?.let {
            // 绑定图片
            val controller = Fresco.newDraweeControllerBuilder()
                .setUri(model?.bindImage?.let { Uri.parse(it) })
                .setAutoPlayAnimations(true)
                .build()
            findViewById<SimpleDraweeView>(R.id.device_image).controller = controller

            findViewById<TextView>(R.id.bind_hint).text = model?.bindHint
            findViewById<CircleCheckBox>(R.id.checkbox).text = model?.checkBoxHint ?: ""
        }

        findViewById<Button>(R.id.btn_problem).setOnClickListener {
            val intent = Intent(this@WaitSoundConfigActivity, HelpActivity::class.java)
            intent.putExtra("product", product)
            // Always sends 4, whatever connectWay this screen received.
            intent.putExtra("connectWay", 4)
            startActivity(intent)
        }
    }
}
