/*
 * Drives the phone side of access-point network setup: it binds to ApConfigNetService, swaps JSON
 * messages with the device over its socket, then polls the cloud until the auth code is marked
 * used. Control runs from socket open to a timestamp, the device's client_id reply, the Wi-Fi
 * config, the device's result code, and then a polling loop capped at two minutes. The flags
 * alreadyFailed, configSent, clientIdReceived and authSuccess are shared by the socket, service
 * and HTTP callbacks, and each gates a step so it runs only once. It ends on a failure screen, the
 * main screen or a web page from an EventBus event.
 */
package com.iflytek.home.app.device.config.net.ap

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.iflytek.home.app.R
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.model.AuthCodeResponse
import com.iflytek.home.app.model.DetailData
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.enableImmersiveBar
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.google.gson.Gson

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Response
import retrofit2.Call

import org.json.JSONObject

import java.net.ConnectException
import java.net.Socket
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Bound to ApConfigNetService for its whole life; messages go through the bound instance when it
 * exists, otherwise through startService intents.
 */
class ApDeviceConnectingActivity : AppCompatActivity() {

    private var authCodeResponse: AuthCodeResponse? = null
    private var detailData: DetailData? = null
    private var wifiName: String? = null
    private var wifiPassword: String? = null
    private var clientId: String? = null
    private var bssid: String? = null
    private var product: Product? = null
    /**
     * Set from the intent with -1 when the extra is missing.
     */
    private var expiredTime: Int? = null
    private lateinit var animationView: LottieAnimationView
    private var apService: ApConfigNetService? = null
    /**
     * Latches the first failure so later callbacks cannot open a second failure screen.
     */
    private var alreadyFailed = false
    /**
     * Set once the Wi-Fi config has been handed to the service; after that a socket close is no
     * longer treated as a failure.
     */
    private var configSent = false
    /**
     * Checked by the 30 second timeout armed when the socket opens.
     */
    private var clientIdReceived = false
    /**
     * Token for the active polling loop: a new UUID replaces it, and any older loop sees the
     * mismatch on its next call and stops.
     */
    private var currentCheckId: String? = null
    /**
     * Start of the two-minute polling window; reset by the retry button so a retry gets a fresh
     * two minutes.
     */
    private var startTime: Long = 0

    companion object {
        private const val TAG = "ApDeviceConnecting"
        private const val KEY_CODE = "code"
        private const val KEY_MESSAGE = "message"
        private const val CODE_SUCCEED = 1
        private const val CODE_PASSWORD_ILLEGAL = -1
        private const val CODE_INVALID_AUTH_CODE = -2

        const val EXTRA_WIFI_NAME = "wifi_name"
        const val EXTRA_WIFI_PASSWORD = "wifi_password"
        const val EXTRA_CLIENT_ID = "client_id"
        const val EXTRA_AUTH_CODE = "auth_code"
        const val EXTRA_BSSID = "bssid"
        const val EXTRA_DEVICE_IMAGE = "device_image"
        const val EXTRA_EXPIRED_TIME = "expired_time"
        private const val REQUEST_WEB_CONFIG_CODE = 11010
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableImmersiveBar(this)
        setContentView(R.layout.activity_ap_device_connecting)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this, hideBackButton = false)
        wifiName = intent.getStringExtra(EXTRA_WIFI_NAME)
        wifiPassword = intent.getStringExtra(EXTRA_WIFI_PASSWORD)
        val deviceImage = intent.getStringExtra(EXTRA_DEVICE_IMAGE)
        clientId = intent.getStringExtra(EXTRA_CLIENT_ID)
        authCodeResponse = intent.getParcelableExtra(EXTRA_AUTH_CODE)
        bssid = intent.getStringExtra(EXTRA_BSSID)
        // The default of -1 stands for a missing extra.
        expiredTime = intent.getIntExtra(EXTRA_EXPIRED_TIME, -1)
        product = intent.getParcelableExtra("product")
        val requestBuilder: RequestBuilder<Drawable> =
            Glide.with(findViewById<ImageView>(R.id.client_image)).load(deviceImage).diskCacheStrategy(DiskCacheStrategy.ALL)
        val crossFadeBuilder = com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder()
        crossFadeBuilder.setCrossFadeEnabled(true)
        requestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(crossFadeBuilder.build()))
        requestBuilder.into(findViewById<ImageView>(R.id.client_image))
        // Runs after layout, by which time animationView has been assigned below, so its width is
        // known. For a width of 300 px the margin is 300 × (1 − 0.7071) ≈ 87.9, rounded to 88 px
        // on each side.
        findViewById<ImageView>(R.id.client_image).post {
            val params = findViewById<ImageView>(R.id.client_image).layoutParams as ConstraintLayout.LayoutParams
            val space = (animationView.width * (1 - 1 / sqrt(2.0))).roundToInt()
            params.setMargins(space, space, space, space)
            findViewById<ImageView>(R.id.client_image).layoutParams = params
        }
        animationView = findViewById(R.id.animation_view)
        // Slowed to a tenth of normal speed while waiting; a successful auth check raises it to 1
        // so the run ends sooner.
        animationView.speed = 0.1f
        animationView.playAnimation()
        animationView.addAnimatorListener(object : Animator.AnimatorListener {

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                // The end of the waiting animation shows the finish screen only once the auth
                // check has passed.
                if (authSuccess) {
                    showFinish()
                }
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        // Binding starts the service if needed; the connection callback below attaches the socket
        // listener.
        bindService(Intent(this, ApConfigNetService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        // A missing or already expired auth code fails at once, and no CONNECT is sent.
        if (authCodeResponse == null || authCodeResponse!!.isExpired) {
            startFailedActivity("配网过程超时，请重试")
        } else {
            startService(
                Intent(this, ApConfigNetService::class.java)
                    .apply { action = "com.iflytek.home.app.action.ap.CONNECT" }
            )
            startTime = System.currentTimeMillis()
        }
        // The retry view is shown only after polling fails with UnknownHostException; retrying
        // starts a new polling loop with a fresh token and a fresh two-minute window.
        findViewById<TextView>(R.id.retry).setOnClickListener {
            findViewById<LinearLayout>(R.id.retry_view).visibility = View.GONE
            startTime = System.currentTimeMillis()
            authCodeResponse?.let {
                currentCheckId = UUID.randomUUID().toString()
                startCheckAuthCodeState(currentCheckId!!, it)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The listener is detached before the service is told to drop the device socket and is
        // unbound.
        apService?.removeListener(listener)
        startService(
            Intent(this, ApConfigNetService::class.java)
                .apply { action = "com.iflytek.home.app.action.ap.DISCONNECT" }
        )
        unbindService(serviceConnection)
    }

    /**
     * Receives socket events from the service; every JSON reply from the device carries either
     * client_id or code.
     */
    inner class Listener : ApConfigNetService.SocketListener() {

        override fun onMessage(webSocket: Socket, bytes: ByteArray) {
            val text = String(bytes)
            Log.d("ApConnecting", "message: $text")
            val json = JSONObject(text)
            // The first reply, answering the timestamp: a client_id that is non-empty and differs
            // from the expected one fails and closes the socket; otherwise the config is sent if
            // the auth code is still valid.
            if (json.has("client_id")) {
                clientIdReceived = true
                handler.removeCallbacks(null)
                val clientId = json.getString("client_id")
                if (clientId.isNotEmpty() && !this@ApDeviceConnectingActivity.clientId.isNullOrEmpty()
                    && this@ApDeviceConnectingActivity.clientId != clientId
                ) {
                    startFailedActivity("连接设备不匹配，请重试")
                    // Disconnects through the bound service when there is one, otherwise asks the
                    // service by intent.
                    apService?.let {
                        if (it.isConnected == true) {
                            it.disconnect()
                        }
                    } ?: startService(
                        Intent(this@ApDeviceConnectingActivity.baseContext, ApConfigNetService::class.java)
                            .apply { action = "com.iflytek.home.app.action.ap.DISCONNECT" }
                    )
                } else if (authCodeResponse == null || authCodeResponse!!.isExpired) {
                    startFailedActivity("配网过程超时，请重试")
                } else {
                    sendConfig()
                }
            } else if (json.has(KEY_CODE)) {
                when (json.getInt(KEY_CODE)) {
                    CODE_SUCCEED -> if (authCodeResponse != null) {
                        currentCheckId = UUID.randomUUID().toString()
                        startCheckAuthCodeState(currentCheckId!!, authCodeResponse!!)
                    }
                    CODE_PASSWORD_ILLEGAL -> startFailedActivity("Wi-Fi 密码长度有误，请检查后重试")
                    CODE_INVALID_AUTH_CODE -> startFailedActivity("配网过程超时，请重试")
                }
            }
        }

        override fun onClosed(webSocket: Socket, error: Throwable?) {
            // A close before the config is sent is a failure; a ConnectException gets its own
            // message, and any other cause the timeout message.
            if (!configSent) {
                startFailedActivity(
                    if (error is ConnectException) {
                        "连接过程出了点问题，请重试"
                    } else {
                        "配网过程超时，请重试"
                    }
                )
            }
        }

        override fun onOpen(webSocket: Socket) {
            // Mirrors the already-connected branch in onServiceConnected: send the timestamp, then
            // fail if no client_id arrives within 30 seconds.
            sendTimestamp()
            handler.postDelayed({
                if (isDestroyed) return@postDelayed
                if (!clientIdReceived) {
                    startFailedActivity("设备连接超时，请重试")
                }
            }, TimeUnit.SECONDS.toMillis(30))
        }
    }

    /**
     * Sends {"timestamp": now} as the opening message. Through a bound service it is sent only
     * while connected and is dropped otherwise; with no bound service it goes as a SEND_MESSAGE
     * intent.
     */
    private fun sendTimestamp() {
        val message = JSONObject()
        message.put("timestamp", System.currentTimeMillis())
        apService?.let {
            if (it.isConnected == true) {
                it.send(message.toString())
            }
        } ?: let {
            val sendIntent = Intent(this, ApConfigNetService::class.java)
                .apply {
                    action = "com.iflytek.home.app.action.ap.SEND_MESSAGE"
                    putExtra("message", message.toString())
                }
            startService(sendIntent)
        }
    }

    /**
     * Sends ssid, the optional password and bssid, and the auth code under the key "auth_code".
     * Empty password or bssid fields are left out, and configSent makes repeat calls do nothing.
     */
    private fun sendConfig() {
        if (configSent) return
        configSent = true
        val message = JSONObject()
        message.put("ssid", wifiName)
        if (!wifiPassword.isNullOrEmpty()) {
            message.put("password", wifiPassword)
        }
        if (!bssid.isNullOrEmpty()) {
            message.put("bssid", bssid)
        }
        message.put(EXTRA_AUTH_CODE, authCodeResponse?.authCode)
        apService?.let {
            if (it.isConnected == true) {
                it.send(message.toString())
            }
        } ?: let {
            val sendIntent = Intent(this, ApConfigNetService::class.java)
                .apply {
                    action = "com.iflytek.home.app.action.ap.SEND_MESSAGE"
                    putExtra("message", message.toString())
                }
            startService(sendIntent)
        }
    }

    private fun showNetworkRetryView() {
        findViewById<LinearLayout>(R.id.retry_view).visibility = View.VISIBLE
    }

    /**
     * Polls the cloud for the auth code's state. Code "0000" marks success; any other successful
     * body fails. HTTP errors retry every 5 seconds within two minutes of startTime unless the
     * error code is "3001". Network failures retry the same way and, once the window is over, show
     * the retry view for UnknownHostException or fail for anything else.
     */
    private fun startCheckAuthCodeState(checkId: String, authCodeResponse: AuthCodeResponse) {
        val authCode = authCodeResponse.authCode ?: return
        // Stops a superseded loop whose token no longer matches.
        if (currentCheckId != checkId) {
            return
        }
        IFlyHome.checkAuthCodeState(authCode, object : ResponseCallback {
            override fun onResponse(response: Response<String>) {
                if (isDestroyed) return
                if (response.isSuccessful()) {
                    val message = Gson().fromJson(response.body(), Message::class.java)
                    if (message?.code == "0000") {
                        authSuccess = true
                        // If the waiting animation is still running, speeding it up lets its end
                        // listener call showFinish; otherwise the finish screen is shown directly.
                        findViewById<ImageView>(R.id.client_image).animate().alpha(0f).setDuration(200).start()
                        if (findViewById<LottieAnimationView>(R.id.animation_view).isAnimating) {
                            findViewById<LottieAnimationView>(R.id.animation_view).speed = 1f
                        } else {
                            showFinish()
                        }
                        return
                    }
                } else {
                    // http code
                    Log.d(TAG, "code: ${response.code()}")
                    // Example: an error 90 seconds after startTime is still inside the window and
                    // is retried 5 seconds later, at 95 seconds; the same error at 121 seconds
                    // fails.
                    if (System.currentTimeMillis() - startTime < TimeUnit.MINUTES.toMillis(2)) {
                        val error = Gson().fromJson(response.errorBody()?.string(), Message::class.java)
                        if (error?.code == "3001") {
                            startFailedActivity("配网过程超时，请重试")
                            return
                        }
                        Handler().postDelayed({
                            if (System.currentTimeMillis() - startTime < TimeUnit.MINUTES.toMillis(2)) {
                                startCheckAuthCodeState(checkId, authCodeResponse)
                            } else {
                                startFailedActivity()
                            }
                        }, 5000)
                        return
                    }
                }
                // Reached for a successful response without code "0000", and for an HTTP error
                // after the window.
                startFailedActivity()
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                if (isDestroyed) return
                if (System.currentTimeMillis() - startTime < TimeUnit.MINUTES.toMillis(2)) {
                    Handler().postDelayed({
                        if (System.currentTimeMillis() - startTime < TimeUnit.MINUTES.toMillis(2)) {
                            startCheckAuthCodeState(checkId, authCodeResponse)
                        } else {
                            if (t is UnknownHostException) {
                                showNetworkRetryView()
                            } else {
                                startFailedActivity()
                            }
                        }
                    }, 5000)
                } else {
                    if (t is UnknownHostException) {
                        showNetworkRetryView()
                    } else {
                        startFailedActivity()
                    }
                }
            }
        })
    }

    /**
     * Set when the cloud confirms the auth code; read by the animation end listener and by
     * onBackPressed.
     */
    private var authSuccess: Boolean = false

    /**
     * Replaces the waiting animation with the finish animation and counts down on screen from 6 to
     * 1 over 5 seconds. toInt truncates, so 5.9 shows as 5. At the end it opens the main screen
     * unless a redirect URL has arrived, in which case startWeb has already opened the web page.
     */
    private fun showFinish() {
        findViewById<ImageView>(R.id.animation_view).visibility = View.GONE
        findViewById<ImageView>(R.id.animation_finish).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.animation_finish).playAnimation()
        val anim: ValueAnimator = ValueAnimator.ofFloat(6f, 1f)
        anim.addUpdateListener { valueAnimator -> //这里获取到过程中的渐变值
            val value = valueAnimator.animatedValue as Float
            val index = value.toInt()
            findViewById<TextView>(R.id.tv_close_page).text = getString(R.string.close_page_in_seconds, "$index")
        }
        anim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {
            }

            override fun onAnimationEnd(animator: Animator) {
                if (detailData?.redirectUrl.isNullOrEmpty()) {
                    startMainActivity()
                }
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationRepeat(animator: Animator) {
            }
        })
        anim.duration = 5000
        anim.start()
    }

    /**
     * Shared by both 30 second client_id timeouts.
     */
    private val handler = Handler()
    /**
     * Runs at most once and not after destroy: it closes this screen and opens the failure screen
     * with the expected client id and an optional message.
     */
    private fun startFailedActivity(message: String? = null) {
        if (isDestroyed) return
        if (alreadyFailed) return
        alreadyFailed = true
        finish()
        val failIntent = Intent(this, ApConnectFailedActivity::class.java)
        failIntent.putExtra(EXTRA_CLIENT_ID, clientId)
        if (message != null) {
            failIntent.putExtra("error_message", message)
        }
        startActivity(failIntent)
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
    }

    private val listener = Listener()

    /**
     * Syncs state for the product's client id when non-empty, then returns to the main screen with
     * CLEAR_TOP.
     */
    private fun startMainActivity() {
        if (isDestroyed) return
        product?.clientId?.let { clientId ->
            if (clientId.isNotEmpty()) {
                DevicesStorage.get(this).syncDeviceState(this, clientId)
            }
        }
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(mainIntent)
    }

    /**
     * Does nothing for a null or empty URL; otherwise it syncs device state and opens the web page
     * for a result, which onActivityResult turns into a return to the main screen.
     */
    private fun startWeb(url: String?) {
        if (!url.isNullOrEmpty()) {
            product?.clientId?.let { clientId ->
                if (clientId.isNotEmpty()) {
                    DevicesStorage.get(this).syncDeviceState(this, clientId)
                }
            }
            val mainIntent = Intent(this, SDKWebViewActivity::class.java)
            mainIntent.putExtra("url", url)
            mainIntent.putExtra("product", product)
            startActivityForResult(mainIntent, REQUEST_WEB_CONFIG_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_WEB_CONFIG_CODE) {
            // Whatever result the web page returns, the device list is updated before the main
            // screen is shown.
            DevicesStorage.get(this).updateDeviceAndSetItemId()
            val mainIntent = Intent(this, MainActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(mainIntent)
        }
    }

    /**
     * Delivered on the main thread only while registered, between onStart and onStop.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun onConnectSucceed(data: DetailData) {
        detailData = data
        startWeb(detailData?.redirectUrl)
    }

    override fun onBackPressed() {
        // After a successful auth, Back goes to the main screen rather than to the earlier setup
        // steps.
        if (authSuccess) {
            startMainActivity()
        } else {
            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private val serviceConnection = object : ServiceConnection {
        // The binder is cast safely, so an unexpected binder type is ignored.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val apService = (service as? ApConfigNetService.ApServiceBinder)
            apService?.let {
                this@ApDeviceConnectingActivity.apService = it.service
                // If the service is already connected when binding completes, the timestamp is
                // sent and the timeout armed here, as onOpen does.
                if (this@ApDeviceConnectingActivity.apService?.isConnected == true) {
                    sendTimestamp()
                    handler.postDelayed({
                        if (isDestroyed) return@postDelayed
                        if (!clientIdReceived) {
                            startFailedActivity("设备连接超时，请重试")
                        }
                    }, TimeUnit.SECONDS.toMillis(30))
                }
                this@ApDeviceConnectingActivity.apService?.addListener(listener)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // With the reference cleared, sends fall back to SEND_MESSAGE intents.
            apService = null
        }
    }
}
