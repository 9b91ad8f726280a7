/*
 * Shows a waiting screen while polling IFlyHome.getDeviceConfirm for a device code, retrying every
 * 5 seconds until two minutes after startTime, then handing off to NetConfigFailedActivity. On a
 * "0000" reply it sets authSuccess and speeds up the slow progress animation, whose end (or an
 * already stopped animation) calls showFinish. The countdown in showFinish returns to MainActivity
 * unless a redirect URL has arrived. A DetailData event, received only between onStart and onStop,
 * stores detailData and opens that URL in a web view, whose result also returns to MainActivity.
 * startTime must be set before the first startDeviceConfirm call, as onCreate does.
 */
package com.iflytek.home.app.device.config.net.ble2

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.airbnb.lottie.LottieAnimationView
import com.iflytek.home.app.R
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback

import com.bumptech.glide.Glide

import com.google.gson.Gson

import retrofit2.Response
import retrofit2.Call

import java.util.concurrent.TimeUnit

@com.github.anzewei.parallaxbacklayout.ParallaxBack
class DeviceConnectingActivity : AppCompatActivity() {
    /**
     * Set only by onConnectSucceed; a non-empty redirectUrl here stops the countdown in showFinish
     * from navigating, leaving the web view result to do it.
     */
    private var detailData: com.iflytek.home.app.model.DetailData? = null
    /**
     * Becomes true only on a "0000" confirmation; read by the progress animation's end listener
     * and by onBackPressed.
     */
    var authSuccess = false
    /**
     * Epoch millis of the first confirm request; every retry measures against it, so the
     * two-minute window covers all attempts, not each one.
     */
    var startTime: Long = 0

    companion object {
        private const val TAG = "DeviceConnecting"
        /**
         * Matched in onActivityResult to recognise the return from the web view opened by
         * startWeb.
         */
        private const val REQUEST_WEB_CONFIG_CODE = 10018
    }

    /**
     * Taken from the "clientId" extra; forwarded to the failure screen and used to sync device
     * state before leaving.
     */
    private var clientId: String? = null

    /**
     * Replaces the progress animation with the finish animation and shows a countdown label before
     * navigating.
     */
    fun showFinish() {
        findViewById<LottieAnimationView>(R.id.animation_view).visibility = View.GONE
        findViewById<LottieAnimationView>(R.id.animation_finish).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.animation_finish).playAnimation()

        // The float is truncated to Int, so 5.9 shows "5"; the label reads 6 only at the very
        // start and 1 at the end.
        val valueAnimator = ValueAnimator.ofFloat(6f, 1f)
        valueAnimator.addUpdateListener {
            val i = (it.animatedValue as Float).toInt()
            findViewById<TextView>(R.id.tv_close_page).text =
                getString(R.string.close_page_in_seconds, i.toString())
        }

        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                // Navigates only when no redirect URL was received; otherwise the web view flow
                // returns to MainActivity.
                if (detailData?.redirectUrl.isNullOrEmpty()) {
                    startMainActivity()
                }
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
            }
        })
        valueAnimator.duration = 5000
        valueAnimator.start()
    }


    private fun startAddDeviceActivity() {
        val intent = Intent(this, com.iflytek.home.app.device.add.AddDeviceActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    fun startDeviceConfirm(device_code: String) {
        IFlyHome.getDeviceConfirm(device_code, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                if (isDestroyed) return
                t.printStackTrace()
                // The window is checked twice: a failure at 1:58 schedules a run at 2:03, which
                // then opens the failure screen instead of retrying.
                if (System.currentTimeMillis() - startTime < TimeUnit.MINUTES.toMillis(2)) {
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            if (System.currentTimeMillis() - startTime < TimeUnit.MINUTES.toMillis(2)) {
                                startDeviceConfirm(device_code)
                            } else {
                                startFailedActivity()
                            }
                        }
                    }, 5000)
                } else {
                    startFailedActivity()
                }
            }

            override fun onResponse(response: Response<String>) {
                if (isDestroyed) return
                if (response.isSuccessful()) {
                    val body = Gson().fromJson(
                        response.body(),
                        com.iflytek.home.app.model.Message::class.java
                    )
                    // Any other code in a 2xx response skips the retry and falls through to
                    // startFailedActivity.
                    if (body.code == "0000") {
                        authSuccess = true
                        findViewById<ImageView>(R.id.client_image).animate().alpha(0.0f)
                            .setDuration(200).start()
                        // A running animation is sped up to normal so its end listener calls
                        // showFinish; if it has already stopped, showFinish is called here.
                        if (findViewById<LottieAnimationView>(R.id.animation_view).isAnimating) {
                            findViewById<LottieAnimationView>(R.id.animation_view).setSpeed(1f)
                        } else {
                            showFinish()
                        }
                        return
                    }
                } else {
                    Log.d(TAG, "code: " + response.code())
                    // Non-2xx responses retry on the same 5-second, two-minute schedule as network
                    // failures.
                    if (System.currentTimeMillis() - startTime < TimeUnit.MINUTES.toMillis(2)) {
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                if (System.currentTimeMillis() - startTime < TimeUnit.MINUTES.toMillis(
                                        2
                                    )
                                ) {
                                    startDeviceConfirm(device_code)
                                } else {
                                    startFailedActivity()
                                }
                            }
                        }, 5000)
                        return
                    }
                }
                // Reached for a non-"0000" body or a non-2xx reply after the two-minute window.
                startFailedActivity()
            }


        })
    }


    fun startFailedActivity() {
        // Cleared before the isDestroyed check, so the stored state is dropped even when the
        // screen is gone.
        BleDeviceStorage.clear(false)
        if (isDestroyed) return
        // Finishing first means the failure screen's retry, which only finishes, lands on the
        // screen before this one.
        finish()
        val intent = Intent(this, NetConfigFailedActivity::class.java)
        intent.putExtra("clientId", clientId)
        startActivity(intent)
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
    }

    private fun startMainActivity() {
        BleDeviceStorage.clear(false)
        if (isDestroyed) return
        // Syncs the configured device's state first when a client id exists, then refreshes the
        // device list before opening MainActivity.
        if (!clientId.isNullOrEmpty()) {
            val storage = DevicesStorage.get(this)
            storage.syncDeviceState(this, clientId!!)
        }
        DevicesStorage.get(this).updateDeviceAndSetItemId()

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    private fun startWeb(web_config_url: String?) {
        // A null or empty URL opens nothing, so the countdown's own navigation is also skipped for
        // a non-empty one only.
        if (web_config_url.isNullOrEmpty()) return
        if (!clientId.isNullOrEmpty()) {
            val storage = DevicesStorage.get(this)
            storage.syncDeviceState(this, clientId!!)
        }
        val intent = Intent(this, SDKWebViewActivity::class.java)
        intent.putExtra("url", web_config_url)
        startActivityForResult(intent, REQUEST_WEB_CONFIG_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result code is handled alike: refresh devices and return to MainActivity.
        if (requestCode == REQUEST_WEB_CONFIG_CODE) {
            DevicesStorage.get(this).updateDeviceAndSetItemId()

            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
        }
    }

    override fun onBackPressed() {
        // After confirmation, back goes to MainActivity instead of simply closing this screen.
        if (authSuccess) {
            startMainActivity()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Delivered on the main thread, and only while registered between onStart and onStop.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onConnectSucceed(data: com.iflytek.home.app.model.DetailData) {
        detailData = data;
        startWeb(data.redirectUrl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_connecting)

        val decor = getWindow().getDecorView()

        // Lays content under the status bar; from API 23 the light status bar flag is added for
        // dark icons.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) { // M = 23
            getWindow().getDecorView()
                .setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }

        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this, updateTitle = false)

        val client_image = intent.getStringExtra("client_image")
        val device_code = intent.getStringExtra("device_code")

        clientId = intent?.getStringExtra("clientId");
        Glide.with(findViewById<ImageView>(R.id.client_image)).load(client_image)
            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).transition(
                com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(
                    com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()
                )
            ).into(findViewById<ImageView>(R.id.client_image))

        // Plays at a tenth of normal speed to fill the polling time; onResponse restores speed 1
        // on success.
        findViewById<LottieAnimationView>(R.id.animation_view).setSpeed(0.1f)
        findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()

        findViewById<LottieAnimationView>(R.id.animation_view)
            .addAnimatorListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    // If the animation ends before confirmation nothing happens here; onResponse
                    // then sees it stopped and calls showFinish itself.
                    if (authSuccess) {
                        showFinish()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
        // Must precede the first request, since every retry measures elapsed time from it.
        startTime = System.currentTimeMillis();
        startDeviceConfirm(device_code);
    }

    override fun onStart() {
        super.onStart()
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
    }

}
