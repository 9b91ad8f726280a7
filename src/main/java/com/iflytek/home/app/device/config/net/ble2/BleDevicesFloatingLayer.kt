/*
 * Shows a bottom sheet over an activity's content for nearby BLE devices held in BleDeviceStorage,
 * and drives connecting to the chosen one through BleService. attach adds the inflated view,
 * registers this object as a storage callback and registers a broadcast receiver; detach undoes
 * all three. onDeviceScanned switches the sheet between searching, single-device and multi-device
 * panels and picks the device offered on the button. A tap sends CONNECT to BleService, and its
 * broadcasts advance the flow: connected, then device-id request, then getDeviceCode, then
 * InputNetActivity2. Any failure clears storage, asks the service to disconnect and shows a toast.
 */
package com.iflytek.home.app.device.config.net.ble2

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes

import com.github.anzewei.parallaxbacklayout.ParallaxHelper
import com.github.anzewei.parallaxbacklayout.widget.ParallaxBackLayout
import com.iflytek.home.app.R
import com.iflytek.home.app.model.ClientInfo
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.view.InterceptFrameLayout
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import com.bumptech.glide.load.engine.DiskCacheStrategy

import retrofit2.Response
import retrofit2.Call

import org.json.JSONObject

import kotlin.math.max
import kotlin.math.min

/**
 * A single inflated view and a single receiver back each instance, so every attach has to be
 * paired with detach before the view can be added to another activity.
 */
class BleDevicesFloatingLayer(private val context: Context) : BleDeviceStorage.Callback {

    companion object {
        private const val TAG = "BleDevicesFL"
    }

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Full-screen translucent attached-dialog parameters that never take focus and may extend past
     * the screen bounds; initLayoutParams later adds bottom gravity and a zero x offset.
     */
    private val mLayoutParams = WindowManager.LayoutParams().apply {
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        type =  WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
        flags =WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        format = PixelFormat.TRANSLUCENT
    }

    /**
     * Inflated with a null parent, so the layout's root parameters are ignored; attach supplies
     * MATCH_PARENT parameters when it adds the view.
     */
    private val floatingView =
        LayoutInflater.from(context).inflate(R.layout.floating_ble_device, null)
    private val clientInfoContainer =
        floatingView.findViewById<View>(R.id.client_info_container)
    private val shortView =
        floatingView.findViewById<View>(R.id.short_view)
    private val bleDeviceBackground: View =
        floatingView.findViewById<View>(R.id.ble_device_background)
    private val bleDeviceContainer =
        floatingView.findViewById<InterceptFrameLayout>(R.id.ble_device_container)
    private val clientInfoView =
        floatingView.findViewById<View>(R.id.client_info)
    private val multiDeviceView =
        floatingView.findViewById<View>(R.id.multi_device_info)
    private val searchingView =
        floatingView.findViewById<View>(R.id.searching_container)
    private val ivClientImage =
        floatingView.findViewById<ImageView>(R.id.client_image)
    private val tvClientName =
        floatingView.findViewById<TextView>(R.id.client_name)
    private val tvButton =
        floatingView.findViewById<TextView>(R.id.tv_button)

    /**
     * True while the client-info sheet is up; the drag listener only acts while it is set, and
     * onBackPressed only consumes back presses while it is set.
     */
    private var isExpanded = false
    /**
     * Set by a down press inside the sheet but outside the device button, so that the following
     * moves are taken from the children and drive the sheet.
     */
    private var dragging = false
    private var downX = 0f
    /**
     * The down position that drag offsets are measured from; it is reset to zero after each
     * release.
     */
    private var downY: Float = 0f
    /**
     * The attached activity when it implements BleDeviceFilter; its clientId set limits which
     * scanned devices are shown.
     */
    private var filter: BleDeviceFilter? = null
    /**
     * The device offered on the button; while it is non-null, collapsing the sheet leaves the
     * short view showing and hiding the short view reopens the sheet.
     */
    private var currentDeviceInfo: BleDeviceStorage.DeviceInfo? = null
    private var currentClientInfo: ClientInfo? = null
    /**
     * Whichever of clientInfoView or multiDeviceView is in front; it is set only at the end of
     * replaceInfoView's incoming animation.
     */
    private var currentInfoView: View? = null
    /**
     * Set when CONNECT is sent. It blocks repeated taps and makes onDeviceScanned ignore results;
     * only DEVICE_DISCONNECTED clears it.
     */
    private var isConnecting: Boolean = false
    /**
     * When set, the button restarts the search instead of connecting.
     */
    private var multiDevice = false

    private val bleReceiver: BroadcastReceiver

    /**
     * True from attach or onResumed until onPaused; the receiver uses it to ignore connection
     * results while the activity is paused.
     */
    private var isShown = false

    init {
        initLayoutParams()
        // Tapping the dimmed backdrop collapses the sheet.
        bleDeviceBackground.setOnClickListener {
            hideClientInfoView()
        }
        // Tapping the short view slides it away; its end action reopens the sheet when a device is
        // selected.
        floatingView.findViewById<View>(R.id.found_connectable_devices).setOnClickListener {
            hideShortView()
        }
        // The button has two roles. In multi-device mode it resets storage and returns to
        // searching. Otherwise it starts connecting the selected device, and only once until
        // isConnecting is cleared.
        floatingView.findViewById<View>(R.id.btn_device).setOnClickListener {
            if (multiDevice) {
                // multiDevice and the selection are dropped first, so the next scan result is
                // handled like a first result.
                multiDevice = false
                currentDeviceInfo = null
                BleDeviceStorage.clear(false)
                showSearching()
                updateButton(R.string.finding_device)
            } else if (currentDeviceInfo != null && !isConnecting) {
                isConnecting = true
                // The label becomes the connecting text and the progress spinner appears.
                updateButton(R.string.connecting, true)
                val intent = Intent(context, BleService::class.java)
                intent.action = "com.iflytek.home.app.device.config.net.ble2.action.CONNECT"
                // The BluetoothDevice is Parcelable, so the service receives it as an extra.
                intent.putExtra("extra_device", currentDeviceInfo?.device)
                context.startService(intent)
            }
        }

        // Decides whether a gesture inside the container becomes a drag of the sheet or reaches
        // the children.
        bleDeviceContainer.setOnInterceptTouchListener { view, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    touchTime = System.currentTimeMillis()
                    val x = event.x
                    val y = event.y
                    val button: View = floatingView.findViewById(R.id.btn_device)
                    var child: View = button
                    // A press above the sheet's top edge lands on the backdrop and is left alone,
                    // so the backdrop click still works.
                    if (!(y > clientInfoContainer.top)) {
                        return@setOnInterceptTouchListener false
                    }
                    // Offset of the device button relative to the intercepting container
                    var posL = 0
                    var posT = 0
                    // Sums left and top while walking up the parent chain, which gives the
                    // button's position in the container's coordinates. For example, a button at
                    // left 16 inside a row at left 24 inside the sheet at left 0 gives posL 40.
                    // The walk stops early if a parent is missing.
                    while (child != view) {
                        if (child.parent == null) {
                            break
                        }
                        posL += child.left
                        posT += child.top
                        child = child.parent as View
                    }

                    // A press on the button itself is never stolen, so its click listener runs.
                    if (x >= posL && x <= posL + button.width && y >= posT && y <= posT + button.height) {
                        dragging = false
                        return@setOnInterceptTouchListener false
                    }
                    downX = x
                    dragging = true
                    downY = y
                }
                // Once dragging is set, the first move is intercepted, and the rest of the gesture
                // goes to the container's own touch listener.
                MotionEvent.ACTION_MOVE -> {
                    if (dragging) {
                        return@setOnInterceptTouchListener true
                    }
                }
                // A release without any move only resets the drag state, so taps on the sheet body
                // still reach the children.
                MotionEvent.ACTION_UP -> {
                    if (dragging) {
                        dragging = false
                        downX = 0f
                        downY = 0f
                    }
                }
            }
            return@setOnInterceptTouchListener false
        }

        // Moves the sheet with the finger, but only while the sheet is expanded.
        bleDeviceContainer.setOnTouchListener { _, event ->
            if (event != null && isExpanded) {
                when (event.action) {
                    MotionEvent.ACTION_MOVE -> {
                        if (dragging) {
                            val height = clientInfoContainer.height
                            // Only downward movement counts; dragging above the start point clamps
                            // the offset to 0.
                            val currentY = max(0f, event.y - downY)
                            // The progress is the offset as a fraction of the sheet height, capped
                            // at 1. With a height of 600 and a 240px drag, progress is 0.4, the
                            // backdrop alpha is 0.6 and the sheet moves down 240px.
                            val progress = min(currentY / height, 1f)
                            // Alpha and translation are assigned only when they change.
                            if (bleDeviceBackground.alpha != (1 - progress)) {
                                bleDeviceBackground.alpha = 1 - progress
                            }
                            if (clientInfoContainer.translationY != currentY) {
                                clientInfoContainer.translationY = currentY
                            }
                            return@setOnTouchListener true
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        if (dragging) {
                            val height = clientInfoContainer.height
                            val currentY = max(0f, event.y - downY)
                            val progress = min(currentY / height, 1f)
                            // On release, more than 40% collapses the sheet and anything less
                            // snaps it back. With a height of 600, a 300px drag (0.5) hides it and
                            // a 200px drag (about 0.33) restores it.
                            if (progress > 0.4f) {
                                hideClientInfoView()
                            } else {
                                showClientInfoView()
                            }
                            dragging = false
                            downX = 0f
                            downY = 0f
                        }

                    }
                }
            }
            // The up event is not consumed, even when it ends a drag.
            false
        }

        // Handles BleService's broadcasts for each step of the connection sequence.
        bleReceiver = object : BroadcastReceiver() {
            // The layer's own activity starts the next screens (a receiver's context need not be one).
            override fun onReceive(receiverContext: Context, intent: Intent) {
                when (intent.action) {
                    "com.iflytek.home.app.device.config.net.ble2.action.DEVICE_CONNECTED" -> {
                        // Only the shown layer, with the device selected here, proceeds to the
                        // device-id request; a paused layer and any other device are ignored.
                        val device: BluetoothDevice = intent.getParcelableExtra("extra_device")
                        // BluetoothDevice equality compares hardware addresses, so a result for
                        // any other device is dropped.
                        if (isShown && device == currentDeviceInfo?.device) {
                            val intent = Intent(context, BleService::class.java)
                            intent.action = "com.iflytek.home.app.device.config.net.ble2.action.REQUEST_DEVICE_ID"
                            context.startService(intent)
                        }
                    }
                    "com.iflytek.home.app.device.config.net.ble2.action.DEVICE_CONNECT_FAILED" -> {
                        // Every connect failure clears storage, whatever the reason code.
                        BleDeviceStorage.clear()
                        // Reasons -5 and 133 fall through to the generic error toast, as does any
                        // other code. 0xFF collapses the sheet, shows a different toast and
                        // returns early.
                        when (intent.getIntExtra("extra_reason", -1)) {
                            -5,
                            133 -> {

                            }
                            0xFF -> {
                                hideClientInfoView()
                                currentDeviceInfo = null
                                context.toast("添加失败\n请靠近设备后尝试连接")
                                return
                            }
                        }
                        hideClientInfoView()
                        currentDeviceInfo = null
                        context.toast("添加失败\n设备连接时出现错误")
                    }
                    "com.iflytek.home.app.device.config.net.ble2.action.DEVICE_DISCONNECTED" -> {
                        // After a disconnect the button shows the connect label again and
                        // isConnecting is cleared, so a new attempt is possible.
                        BleDeviceStorage.clear()
                        currentDeviceInfo = null
                        isConnecting = false
                        updateButton(R.string.connect_this_device)
                    }
                    "com.iflytek.home.app.device.config.net.ble2.action.REQUEST_DEVICE_ID_FAILED" -> {
                        // The failure status is only logged; the selection is dropped and the
                        // service is told to disconnect.
                        BleDeviceStorage.clear()
                        Log.w(
                            TAG,
                            "Request device id failed, status: ${
                                intent.getIntExtra(
                                    "extra_reason", -1
                                )
                            }"
                        )
                        currentDeviceInfo = null
                        val intent = Intent(context, BleService::class.java)
                        intent.action = "com.iflytek.home.app.device.config.net.ble2.action.DISCONNECT"
                        context.startService(intent)
                        context.toast("添加失败\n设备连接时出现错误")
                    }
                    "com.iflytek.home.app.device.config.net.ble2.action.DEVICE_ID_FOUND" -> {
                        // The selection is cleared before the sheet is hidden, so the hide
                        // animation's end action doesn't bring back the short view. A paused layer
                        // also collapses but goes no further.
                        currentDeviceInfo = null
                        hideClientInfoView()
                        if (!isShown) return
                        val deviceId = intent.getStringExtra("extra_device_id")
                        val clientInfo = currentClientInfo
                        if (clientInfo != null) {
                            // Exchanges the client id and the device id for a device code. Success
                            // opens InputNetActivity2 with both values; a failed call disconnects
                            // and shows a toast.
                            IFlyHome.getDeviceCode(clientInfo.clientId,
                                deviceId,
                                object : ResponseCallback {
                                    override fun onFailure(call: Call<String>, t: Throwable) {
                                        BleDeviceStorage.clear()
                                        val intent = Intent(context, BleService::class.java)
                                        intent.action = "com.iflytek.home.app.device.config.net.ble2.action.DISCONNECT"
                                        context.startService(intent)
                                        context.toast("添加失败\n设备连接时出现错误")
                                    }

                                    override fun onResponse(response: Response<String>) {
                                        // A non-2xx response first tries to show
                                        // NetConfigFailedActivity, then always disconnects and
                                        // shows the toast.
                                        if (response.isSuccessful()) {
                                            val intent =
                                                Intent(context, InputNetActivity2::class.java)
                                            intent.putExtra(
                                                "client_info",
                                                clientInfo
                                            )
                                            intent.putExtra("device_id", deviceId)
                                            context.startActivity(intent)
                                        } else {
                                            // The error body is read as JSON with title and
                                            // message fields; an unparseable body uses fixed text.
                                            // A null body skips the failure screen.
                                            val error =
                                                response.errorBody()?.string()
                                            if (error != null) {
                                                try {
                                                    val present = JSONObject(error)
                                                    val im =
                                                        Intent(
                                                            context,
                                                            NetConfigFailedActivity::class.java
                                                        )
                                                    im.putExtra(
                                                        "message",
                                                        present.optString("message")
                                                    )
                                                    im.putExtra(
                                                        "title",
                                                        present.optString("title")
                                                    )
                                                    context.startActivity(im)
                                                } catch (e: Exception) {
                                                    val im =
                                                        Intent(
                                                            context,
                                                            NetConfigFailedActivity::class.java
                                                        )
                                                    im.putExtra(
                                                        "message",
                                                        "请确定设备是否可以正常工作"
                                                    )
                                                    im.putExtra(
                                                        "title",
                                                        "设备连接出错"
                                                    )
                                                    context.startActivity(im)
                                                }
                                            }
                                            val intent =
                                                Intent(
                                                    context,
                                                    BleService::class.java
                                                )
                                            intent.action = "com.iflytek.home.app.device.config.net.ble2.action.DISCONNECT"
                                            context.startService(intent)
                                            context.toast("添加失败\n设备连接时出现错误")
                                        }
                                    }
                                })
                        } else {
                            // Without client info the flow cannot continue, so it fails the same
                            // way as the other paths.
                            BleDeviceStorage.clear()
                            val intent =
                                Intent(context, BleService::class.java)
                            intent.action = "com.iflytek.home.app.device.config.net.ble2.action.DISCONNECT"
                            context.startService(intent)
                            context.toast("添加失败\n设备连接时出现错误")
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the display size and anchors the layout parameters at the bottom with a zero x
     * offset.
     */
    private fun initLayoutParams() {
        val displayMetrics = context.resources.displayMetrics
        mWidth = displayMetrics.widthPixels
        mHeight = context.resources.displayMetrics.heightPixels
        mLayoutParams.gravity = Gravity.BOTTOM
        mLayoutParams.x = 0
    }

    private var mWidth: Int = 0
    private var mHeight: Int = 0

    /**
     * Returns a snapshot of the stored devices. When a filter with a clientId set is present, only
     * devices whose clientId is in that set are kept; with no filter, or a null set, every device
     * is returned. For example, the set {a} with devices a and b keeps only a.
     */
    internal fun getFilteredDeviceInfos(): List<BleDeviceStorage.DeviceInfo> {
        return if (filter != null) {
            val filtered = ArrayList<BleDeviceStorage.DeviceInfo>()
            for (deviceInfo in BleDeviceStorage.deviceInfos) {
                var toAdd = true
                val clients = filter!!.clientId
                if (clients != null && !clients.contains(deviceInfo.clientId))
                    toAdd = false
                if (toAdd) filtered.add(deviceInfo)
            }
            filtered
        } else BleDeviceStorage.deviceInfos.toList()
    }

    private var touchTime: Long = 0

    /**
     * The selection and the front panel are forgotten before the collapse starts, so neither hide
     * animation's end action reopens anything.
     */
    override fun onDeviceCleared() {
        currentDeviceInfo = null
        currentInfoView = null
        hideClientInfoView()
        hideShortView()
    }

    /**
     * Ignored while connecting. Applies the same filter rule as getFilteredDeviceInfos. An empty
     * result changes nothing, one device loads its client info asynchronously, and more than one
     * switches to multi-device mode.
     */
    override fun onDeviceScanned(deviceInfos: HashSet<BleDeviceStorage.DeviceInfo>) {
        if (isConnecting) return
        val infos = if (filter != null) {
            val filtered = ArrayList<BleDeviceStorage.DeviceInfo>()
            for (deviceInfo in deviceInfos) {
                val clients = filter!!.clientId
                if (clients == null || clients.contains(deviceInfo.clientId))
                    filtered.add(deviceInfo)
            }
            filtered
        } else deviceInfos.toList()
        if (infos.isNotEmpty()) {
            if (infos.size == 1) {
                for (deviceInfo in infos) {
                    // The device that is already selected is not reloaded.
                    if (deviceInfo == currentDeviceInfo) break

                    BleDeviceStorage.getClientInfo(deviceInfo.clientId) { clientInfo ->
                        if (context is Activity && (context.isDestroyed)) return@getClientInfo
                        tvClientName.text = clientInfo.clientName
                        Glide.with(ivClientImage)
                            .load(clientInfo.clientImage)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(
                                com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build())
                            )
                            .apply(RequestOptions().error(R.drawable.ic_placeholder_square_white)
                                .placeholder(R.drawable.ic_placeholder_square_white))
                            .into(ivClientImage)
                        showClientInfoView()
                        val infoView = currentInfoView
                        // Panels are swapped only when a different one is in front; a null
                        // currentInfoView, as after onDeviceCleared, means no swap and the button
                        // label stays unchanged.
                        if (infoView != null && infoView != clientInfoView) {
                            replaceInfoView(infoView, clientInfoView)
                            hideSearching()
                            updateButton(R.string.connect_this_device)
                        }
                        // The selection is set only after client info arrives, so the button
                        // cannot connect a device whose details aren't shown yet.
                        currentClientInfo = clientInfo
                        currentDeviceInfo = deviceInfo
                    }
                    break
                }
            } else {
                // With several matches, the multi-device panel slides in and the button becomes a
                // re-find button.
                multiDevice = true
                hideSearching()
                updateButton(R.string.re_find)
                replaceInfoView(clientInfoView, multiDeviceView)
                showClientInfoView()
            }
        }
    }

    /**
     * Fades the searching indicator to 0 over 200 ms without changing its visibility;
     * showSearching fades it back.
     */
    internal fun hideSearching() {
        searchingView.animate()
            .alpha(0f)
            .setDuration(200)
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .start()
    }

    /**
     * Sets the button label. The spinner is visible only when enabled is true, and by default it
     * is hidden.
     */
    private fun updateButton(@StringRes s: Int, enabled: Boolean = false) {
        tvButton.setText(s)
        floatingView.findViewById<View>(R.id.button_progress).visibility =
            if (enabled) View.VISIBLE else View.GONE
    }

    /**
     * Slides the short view down by its own height and fades it over 150 ms, then marks it GONE.
     * If a device is still selected, it then reopens the sheet.
     */
    private fun hideShortView() {
        shortView.animate()
            .translationY(shortView.height.toFloat())
            .alpha(0f)
            .setDuration(150)
            .withEndAction {
                shortView.visibility = View.GONE
                if (currentDeviceInfo != null) {
                    showClientInfoView()
                }
            }
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .start()
    }

    /**
     * Marks the sheet expanded, which disables swipe-back, before animating. The container is made
     * visible at once, while the backdrop fades in and the sheet slides to 0 over 300 ms.
     */
    fun showClientInfoView() {
        setExpanded(true)
        bleDeviceContainer.visibility = View.VISIBLE
        bleDeviceBackground
            .animate()
            .alpha(1f)
            .setDuration(300)
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .start()
        clientInfoContainer
            .animate()
            .translationY(0f)
            .setDuration(300)
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .start()
    }

    private fun showSearching() {
        searchingView.animate()
            .alpha(1f)
            .setDuration(200)
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .start()
    }

    /**
     * Visibility is set before animating so the slide-in is seen.
     */
    private fun showShortView() {
        shortView.visibility = View.VISIBLE
        shortView.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(150)
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .start()
    }

    /**
     * Returns true when the back press was used to collapse the sheet. When it returns false, the
     * caller should handle back itself.
     */
    fun onBackPressed(): Boolean {
        if (isExpanded) {
            hideClientInfoView()
            return true
        }
        return false
    }

    fun onResumed() {
        val shown = isShown
        isShown = true
    }

    fun onPaused() {
        isShown = false
    }

    /**
     * The last state reported by the activity's swipe-back layout. A non-zero value means a swipe
     * is in progress, and setExpanded defers its change until the swipe ends.
     */
    internal var parallaxBackDragState = 0
    /**
     * A pending request to disable swipe-back, applied when the swipe state returns to 0.
     */
    internal var needDisableParallaxBack = false

    /**
     * The outgoing panel slides left by half its width and fades, then is parked half a width to
     * the right so it can later enter from that side. The incoming panel slides to 0 and fades in.
     * For a width of 400, the outgoing panel goes to -200, then jumps to 200.
     */
    internal fun replaceInfoView(infoView: View, toInfoView: View) {
        infoView.animate()
            .translationX(-(infoView.width / 2).toFloat())
            .alpha(0f)
            .setDuration(200)
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .withEndAction {
                infoView.translationX = (infoView.width / 2).toFloat()
            }
            .start()
        toInfoView.animate()
            .translationX(0f)
            .alpha(1f)
            .setDuration(250)
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .withEndAction {
                currentInfoView = toInfoView
            }
            .start()
    }

    /**
     * isShown, the filter, the flags, the storage callback and the receiver are set up on the
     * calling thread. The view is added later: a background thread waits for the window, then
     * hands the work to the UI thread.
     */
    fun attach(activity: Activity) {
        isShown = true
        Thread {
            // Wait until the activity window is available
            while (!activity.isDestroyed && activity.window == null) {

            }
            // Watches the swipe-back state so that expanding during a swipe can be applied later.
            val backLayout = ParallaxHelper.getParallaxBackLayout(activity)
            if (backLayout != null) {
                backLayout.setSlideCallback(object : ParallaxBackLayout.ParallaxSlideCallback {
                    override fun onPositionChanged(position: Float) {
                    }

                    override fun onStateChanged(state: Int) {
                        parallaxBackDragState = state
                        // Once a swipe settles at state 0, a disable requested in the meantime is
                        // applied.
                        if (state == 0 && needDisableParallaxBack) {
                            ParallaxHelper.disableParallaxBack(activity)
                        }
                    }
                })
            }
            activity.runOnUiThread {
                // Adds the layer full-size over the activity's existing content.
                activity.addContentView(
                    floatingView,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )

                // Posting waits for layout, so the heights and widths used for the off-screen
                // offsets are measured.
                floatingView.post {
                    val infos = getFilteredDeviceInfos()
                    floatingView.visibility = View.VISIBLE
                    shortView.visibility = View.GONE
                    shortView.alpha = 0f
                    shortView.translationY = shortView.height.toFloat()
                    when {
                        // With no devices, the sheet is parked below by its height, the
                        // multi-device panel is parked half a width to the right, and the client
                        // panel is in front.
                        infos.isEmpty() -> {
                            bleDeviceContainer.visibility = View.GONE
                            bleDeviceBackground.alpha = 0f
                            clientInfoContainer.translationY = clientInfoContainer.height.toFloat()
                            multiDeviceView.translationX = (multiDeviceView.width / 2).toFloat()
                            multiDeviceView.alpha = 0f
                            currentInfoView = clientInfoView
                        }
                        // With one device, the sheet appears expanded only once the client info
                        // arrives; until then it keeps its layout position.
                        infos.size == 1 -> {
                            val deviceInfo = infos[0]
                            BleDeviceStorage.getClientInfo(deviceInfo.clientId) { clientInfo ->
                                setExpanded(true)
                                tvClientName.text = clientInfo.clientName
                                Glide.with(ivClientImage)
                                    .load(clientInfo.clientImage)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(
                                        com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                                    .apply(RequestOptions().error(R.drawable.ic_placeholder_square_white)
                                        .placeholder(R.drawable.ic_placeholder_square_white))
                                    .into(ivClientImage)
                                currentDeviceInfo = deviceInfo
                                currentClientInfo = clientInfo
                                bleDeviceContainer.visibility = View.VISIBLE
                                bleDeviceBackground.alpha = 1f
                                clientInfoContainer.translationY = 0f
                                multiDeviceView.translationX = (multiDeviceView.width / 2).toFloat()
                                multiDeviceView.alpha = 0f
                                updateButton(R.string.connect_this_device)
                            }
                        }
                        else -> {
                            // With several devices, the multi-device panel is in front, and the
                            // first device is selected so that collapsing the sheet shows the
                            // short view.
                            setExpanded(true)
                            currentDeviceInfo = infos[0]
                            multiDevice = true
                            bleDeviceContainer.visibility = View.VISIBLE
                            bleDeviceBackground.alpha = 1f
                            clientInfoContainer.translationY = 0f
                            multiDeviceView.translationX = 1f
                            multiDeviceView.alpha = 1f
                            currentInfoView = multiDeviceView
                            updateButton(R.string.re_find)
                        }
                    }
                }
            }
        }.start()

        // An activity implementing BleDeviceFilter becomes the filter, and the selection and
        // multi-device flag start cleared.
        if (activity is BleDeviceFilter) {
            filter = activity
        }
        currentDeviceInfo = null
        multiDevice = false
        BleDeviceStorage.addCallback(this)
        val filter = IntentFilter()
        filter.addAction("com.iflytek.home.app.device.config.net.ble2.action.DEVICE_CONNECTED")
        filter.addAction("com.iflytek.home.app.device.config.net.ble2.action.DEVICE_CONNECT_FAILED")
        filter.addAction("com.iflytek.home.app.device.config.net.ble2.action.DEVICE_ID_FOUND")
        filter.addAction("com.iflytek.home.app.device.config.net.ble2.action.REQUEST_DEVICE_ID_FAILED")
        filter.addAction("com.iflytek.home.app.device.config.net.ble2.action.DEVICE_DISCONNECTED")
        // From API 33 a receiver can be registered with an export flag; RECEIVER_NOT_EXPORTED
        // delivers only broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(bleReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(bleReceiver, filter)
        }
    }

    /**
     * Takes the same activity that attach used, because the receiver was registered on it. Removes
     * the view, unregisters the receiver and the storage callback, and clears the filter,
     * selection, client info and front panel.
     */
    fun detach(activity: Activity) {
        // Errors while removing the view are ignored, so the rest of the teardown still runs.
        try {
            (floatingView.parent as? ViewGroup)?.removeView(floatingView)
        } catch (ignored: Exception) {

        }
        activity.unregisterReceiver(bleReceiver)
        BleDeviceStorage.removeCallback(this)
        filter = null
        currentDeviceInfo = null
        currentClientInfo = null
        currentInfoView = null
    }

    /**
     * Has an effect only when the context is an Activity. During a swipe (non-zero state) it only
     * records whether a disable is wanted; otherwise it toggles swipe-back at once. For example,
     * expanding mid-swipe sets needDisableParallaxBack, and the state-0 callback then disables
     * swipe-back. isExpanded is updated in every case.
     */
    private fun setExpanded(expanded: Boolean) {
        if (context is Activity) {
            if (parallaxBackDragState != 0) {
                needDisableParallaxBack = expanded
            } else {
                needDisableParallaxBack = false
                try {
                    if (expanded) {
                        ParallaxHelper.disableParallaxBack(context)
                    } else {
                        ParallaxHelper.enableParallaxBack(context)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        isExpanded = expanded
    }

    /**
     * Moves the sheet down by its height plus twice its bottom margin; a 600px sheet with a 24px
     * margin moves 648px. After the 250 ms backdrop fade the container is GONE, and the short view
     * appears if a device is still selected. The sheet's layout parameters must be
     * FrameLayout.LayoutParams for the cast to succeed.
     */
    fun hideClientInfoView() {
        setExpanded(false)
        bleDeviceBackground
            .animate()
            .alpha(0f)
            .setDuration(250)
            .withEndAction {
                bleDeviceContainer.visibility = View.GONE
                if (currentDeviceInfo != null) {
                    showShortView()
                }
            }
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .start()
        clientInfoContainer
            .animate()
            .translationY(clientInfoContainer.height.toFloat() + (((clientInfoContainer.layoutParams as FrameLayout.LayoutParams).bottomMargin * 2)))
            .setDuration(250)
            .setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())
            .start()
    }
}
