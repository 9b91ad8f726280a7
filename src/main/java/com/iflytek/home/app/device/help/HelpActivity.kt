/*
 * Shows setup help for one product and one connect way and picks one of three start states from
 * the extras. A product is drawn at once. A client id alone triggers a DeviceApi lookup behind a
 * loading view. With neither, the retry view shows. StateView switches between loading, retry and
 * content. showProduct picks the product's model for connectWay and fills the title, text and
 * image, falling back to the product's own fields.
 */
package com.iflytek.home.app.device.help

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.github.nukc.stateview.StateView
import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.R
import com.iflytek.home.app.api.DeviceApi
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.widget.HigToolbar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Help for one way of setting a device up. Extras: "product", or "clientId" when only the client
 * id is known (the product is then fetched); "connectWay" picks the product's model.
 */
@ParallaxBack
class HelpActivity : AppCompatActivity() {

    var stateView: StateView? = null
    private var connectWay = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_help)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)

        // Stays -1 without the extra. Then no model normally matches, and showProduct falls back
        // to the first model.
        connectWay = intent.getIntExtra("connectWay", -1)
        val product = intent.getParcelableExtra<Product>("product")
        // An explicit client id wins over the product's. The AP failure screen, for example, sends
        // only "clientId".
        val clientId = intent.getStringExtra("clientId") ?: product?.clientId

        stateView = findViewById(R.id.state_view)
        stateView?.setRetryResource(R.layout.view_help_retry)
        // Set before the showLoading and showRetry calls below, so it is already in place for
        // them.
        stateView?.setOnInflateListener(HelpInflateListener(this, clientId))

        if (product != null) {
            showProduct(product)
        } else if (!clientId.isNullOrEmpty()) {
            stateView?.showLoading()
            getDeviceProductInfo(clientId)
        } else {
            stateView?.showRetry()
        }
    }

    fun getDeviceProductInfo(clientId: String) {
        val api = HomeApplication.from(this).createApi(DeviceApi::class.java)
        api.getDevice(clientId).enqueue(object : Callback<Product> {
            override fun onResponse(call: Call<Product>, response: Response<Product>) {
                // The reply can arrive after the screen has closed; its views are then left alone.
                if (isDestroyed) return
                val product = response.body()
                // A non-2xx reply and a 2xx reply with an empty body both end on the retry view.
                if (response.isSuccessful && product != null) {
                    showProduct(product)
                } else {
                    stateView?.showRetry()
                }
            }

            override fun onFailure(call: Call<Product>, t: Throwable) {
                if (isDestroyed) return
                stateView?.showRetry()
            }
        })
    }

    private fun showProduct(product: Product) {
        stateView?.showContent()
        // If several models share the connect way, the last wins. For example, with model ways [4,
        // 6, 6] and connectWay 6, the third is used; with connectWay 2, the first is used. With no
        // models, model is null.
        val model = product.models.lastOrNull { it.connectWay == connectWay } ?: product.models.firstOrNull()
        // The title tries the model's connect-way text, then the model name, then the product
        // name.
        findViewById<TextView>(R.id.help_title).text = model?.connectWayDesc ?: model?.name ?: product.name
        findViewById<TextView>(R.id.help_content).text = model?.desc ?: product.desc
        // The image is set only when the model has one; autoplay runs animated images.
        model?.bindImage?.let {
            findViewById<SimpleDraweeView>(R.id.device_image).controller = Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(it))
                .setAutoPlayAnimations(true)
                .build()
        }
    }
}
