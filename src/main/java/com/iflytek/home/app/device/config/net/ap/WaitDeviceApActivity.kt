/*
 * Shows a waiting step where the user confirms the device is in AP mode, and it hands the user on
 * to the Wi-Fi list once a valid client auth code exists. onCreate reads the product and Wi-Fi
 * extras, picks the AP model and prefetches the auth code into authCodeResponse. The done button
 * stays disabled until the checkbox is ticked. A tap reuses a code that is known not to be
 * expired, or fetches a new one behind a progress dialog first. It then calls goToNextStep, or
 * startFailedActivity with a message when no valid code can be had.
 */
package com.iflytek.home.app.device.config.net.ap

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.google.gson.Gson
import com.iflytek.home.app.R
import com.iflytek.home.app.device.help.HelpActivity
import com.iflytek.home.app.model.AuthCodeResponse
import com.iflytek.home.app.model.Model
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.enableImmersiveBar
import com.iflytek.home.app.view.CircleCheckBox
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.app.widget.ProgressDialog
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import retrofit2.Call
import retrofit2.Response
import java.net.UnknownHostException

@ParallaxBack
class WaitDeviceApActivity : AppCompatActivity() {
    /**
     * Set once in onCreate from the "product" extra. While it is null, getAuthCode sends no
     * request, and the forwarded client id, image and product are null.
     */
    private var product: Product? = null
    /**
     * Holds the last successfully parsed auth code. A failed or unsuccessful refresh leaves the
     * previous value, which may be expired, in place.
     */
    var authCodeResponse: AuthCodeResponse? = null

    /**
     * When product is null the request is skipped and callback is never invoked, so a caller that
     * waits on it gets no answer.
     */
    fun getAuthCode(callback: ResponseCallback? = null) {
        product?.let { product ->
            IFlyHome.getClientAuthCode(
                product.clientId, null, object : ResponseCallback {
                override fun onResponse(response: Response<String>) {
                    if (response.isSuccessful) {
                        // If parsing yields null, the previous authCodeResponse is kept.
                        Gson().fromJson(response.body(), AuthCodeResponse::class.java)?.let {
                            authCodeResponse = it
                        }
                    }
                    // Runs after authCodeResponse is updated, so the callback reads the fresh
                    // value. It also runs for unsuccessful responses, and callers decide by
                    // checking isExpired.
                    callback?.onResponse(response)
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                    callback?.onFailure(call, t)
                }

            })
        }
    }

    /**
     * Starts ApWifiListActivity with the Wi-Fi credentials from this screen's own intent, plus the
     * product, its model prefix and the current auth code.
     */
    fun goToNextStep(
        wifiName: String?,
        wifiPassword: String?,
        bssid: String?,
        model: Model?
    ) {
        val intent = Intent(
            this@WaitDeviceApActivity,
            ApWifiListActivity::class.java
        )
        intent.putExtra(EXTRA_WIFI_NAME, wifiName)
        intent.putExtra(EXTRA_WIFI_PASSWORD, wifiPassword)
        intent.putExtra(EXTRA_BSSID, bssid)
        intent.putExtra("client_id", product?.clientId)
        intent.putExtra("device_image", product?.image)
        intent.putExtra("wifi_prefix", model?.wifiPrefix)
        intent.putExtra("auth_code", authCodeResponse)
        intent.putExtra("product", product)
        startActivity(intent)
    }

    /**
     * The failure screen only gets the message and the client id.
     */
    fun startFailedActivity(errorMessage: String? = null) {
        val intent = Intent(
            this@WaitDeviceApActivity,
            ApConnectFailedActivity::class.java
        )
        intent.putExtra("error_message", errorMessage)
        intent.putExtra("client_id", product?.clientId)
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableImmersiveBar(this)
        setContentView(R.layout.activity_wait_device_ap)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this, updateTitle = false)
        val deviceImageView:SimpleDraweeView = findViewById(R.id.deviceImage)
        // The key "product" is the same value as EXTRA_PRODUCT.
        product = intent?.getParcelableExtra("product")
        val wifiName = intent?.getStringExtra(EXTRA_WIFI_NAME)
        val wifiPassword = intent?.getStringExtra(EXTRA_WIFI_PASSWORD)
        val bssid = intent?.getStringExtra(EXTRA_BSSID)
        // Picks the first model with connectWay 6, the same value handed to HelpActivity below. If
        // models is null or holds no such model, model is null and the image, hint and wifi prefix
        // are left unset.
        val model = product?.models?.let {
            it.filter {
                it.connectWay == 6
            }.firstOrNull()
        }
        val done = findViewById<Button>(R.id.done)
        // Enabled only by the checkbox listener below, so the user must confirm the device state
        // first.
        done.isEnabled = false
        findViewById<Button>(R.id.done).setOnClickListener {
            // This is true when no code has arrived yet, or when isExpired is null or true. For
            // example, if the initial fetch failed, authCodeResponse is null and a fresh fetch
            // runs.
            if (authCodeResponse?.isExpired != false) {
                val progressDialog = ProgressDialog()
                progressDialog.arguments = bundleOf(
                    "title" to "请稍候",
                    "message" to "正在校验授权"
                )
                progressDialog.show(supportFragmentManager, "Progress")
                getAuthCode(object:ResponseCallback{
                    override fun onResponse(response: Response<String>) {
                        progressDialog.dismiss()
                        // After an unsuccessful response, a stale or null code still fails this
                        // check, so the user lands on the failure screen.
                        if (authCodeResponse?.isExpired == false) {
                            goToNextStep(wifiName, wifiPassword, bssid, model)
                        } else {
                            startFailedActivity("配网过程超时，请重试")
                        }
                    }

                    override fun onFailure(call: Call<String>, t: Throwable) {
                        progressDialog.dismiss()
                        // Only an unresolved host is reported as a network problem. Every other
                        // failure gets the timeout message.
                        val message = if (t is UnknownHostException) {
                            "网络出了点问题，请检查网络后重试"
                        } else {
                            "配网过程超时，请重试"
                        }
                        startFailedActivity(message)
                    }
                })
            } else {
                goToNextStep(wifiName, wifiPassword, bssid, model)
            }
        }
        findViewById<Button>(R.id.have_problems).setOnClickListener {
            val intent = Intent(this, HelpActivity::class.java)
            intent.putExtra("product", product)
            // The 6 matches the connectWay used to pick the model.
            intent.putExtra("connectWay", 6)
            startActivity(intent)
        }

        //加载配网引导图片
        model?.let {
            val controller = Fresco.newDraweeControllerBuilder().apply {
                setUri(Uri.parse(it.bindImage))
                setAutoPlayAnimations(true)
            }
            deviceImageView.controller = controller.build()
        }
        findViewById<TextView>(R.id.bindHint).text = model?.bindHint
        val checkbox = findViewById<CircleCheckBox>(R.id.checkbox)
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            val done = findViewById<Button>(R.id.done)
            done.isEnabled = isChecked
        }
        model?.checkBoxHint?.let {
            checkbox.text = it
        }
        // Prefetch with no callback, so a later tap can usually skip the progress dialog.
        getAuthCode()
    }

    companion object {
        const val EXTRA_PRODUCT = "product"
        const val EXTRA_WIFI_NAME = "wifi_name"
        const val EXTRA_WIFI_PASSWORD = "wifi_password"
        const val EXTRA_BSSID = "bssid"
    }
}
