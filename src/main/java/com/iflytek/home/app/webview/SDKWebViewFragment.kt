/*
 * Hosts a web page driven by the IFlyHome SDK inside a swipe-back fragment, with either a plain
 * toolbar or a device-selection toolbar above it and a retry/empty state view around it.
 * onCreateView binds the views and registers the WebView with IFlyHome, which returns webViewTag
 * and calls back for titles, header colour, new pages and closing. When no tag is given,
 * onCreateView also opens the target page itself. Load errors and network loss set receivedError,
 * which onPageFinished and setupDeviceMenu read to keep the retry view in place of the page, while
 * a returning network or the retry button clears it and reloads. EventBus is registered only while
 * the fragment is visible, and onSupportVisible resyncs music and device state when it becomes
 * visible again.
 */
package com.iflytek.home.app.webview

import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat

import com.airbnb.lottie.LottieAnimationView
import com.daimajia.numberprogressbar.NumberProgressBar
import com.github.nukc.stateview.StateView
import com.iflytek.home.app.R
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.main.BaseSwipeFragment
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.InsetsUtils
import com.iflytek.home.app.utils.MusicFetcher
import com.iflytek.home.app.utils.NetworkUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.view.header.HomeAppHeader
import com.iflytek.home.app.widget.DeviceListDialog
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.app.widget.InsetsToolbar
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.IFlyHomeCallback

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Receives device picks from DeviceListDialog, clicks on its own toolbar and state views, and
 * device list changes from DevicesStorage.
 */
open class SDKWebViewFragment : BaseSwipeFragment(), DeviceListDialog.OnDeviceSelectedListener,
    View.OnClickListener, DevicesStorage.DevicesUpdateListener {

    companion object {
        /**
         * Argument keys read in onCreateView; EXTRA_FROM equal to SKILL_FRAGMENT_PAGE makes new
         * pages stack as fragments with a back button and swipe-back, instead of opening
         * SDKWebViewActivity.
         */
        const val EXTRA_FROM = "extra_from"
        const val SKILL_FRAGMENT_PAGE = "skill_fragment"
        const val HIDE_TOOLBAR = "hide_toolbar"
        const val SHOW_SELECTED_TOOLBAR = "show_selected_toolbar"
        const val EXTRA_TARGET = "target"
        const val EXTRA_DEVICE_ID = "device_id"
        /**
         * Host-lookup failures with this description are not passed to handleWebError, so they do
         * not mark the page as failed.
         */
        private const val NAME_NOT_RESOLVED = "net::ERR_NAME_NOT_RESOLVED"
        /**
         * Page title compared in onReceivedTitle; when a page reports it, the toolbar falls back
         * to prevTitle.
         */
        private const val ERROR_TITLE = "网页无法打开"
    }

    /**
     *  异常列表
     */
    private var errorCodes = intArrayOf(
        WebViewClient.ERROR_AUTHENTICATION,
        WebViewClient.ERROR_AUTHENTICATION,
        WebViewClient.ERROR_BAD_URL,
        WebViewClient.ERROR_CONNECT,
        WebViewClient.ERROR_FAILED_SSL_HANDSHAKE,
        WebViewClient.ERROR_FILE,
        WebViewClient.ERROR_FILE_NOT_FOUND,
        WebViewClient.ERROR_HOST_LOOKUP,
        WebViewClient.ERROR_IO,
        WebViewClient.ERROR_PROXY_AUTHENTICATION,
        WebViewClient.ERROR_UNSAFE_RESOURCE,
        WebViewClient.ERROR_REDIRECT_LOOP,
        WebViewClient.ERROR_TIMEOUT,
        WebViewClient.ERROR_TOO_MANY_REQUESTS,
        WebViewClient.ERROR_UNKNOWN,
        WebViewClient.ERROR_UNSAFE_RESOURCE,
        WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME,
        WebViewClient.ERROR_UNSUPPORTED_SCHEME
    )

    private lateinit var contentView: View
    /**
     * These public lateinit views are assigned in onCreateView and must not be read before it
     * runs.
     */
    lateinit var webView: ObservableWebView
    lateinit var webViewBackground: View
    lateinit var stateView: StateView
    lateinit var toolbar: HigToolbar
    private lateinit var toolbarContent: FrameLayout
    private lateinit var selectedToolbar: InsetsToolbar
    private lateinit var selectedDevice: TextView
    private lateinit var addDevice: Button
    private lateinit var deviceMenu: FrameLayout
    private lateinit var ivDeviceStatus: ImageView

    private lateinit var ivPlaying: LottieAnimationView
    private lateinit var lavPlaying: LottieAnimationView

    /**
     * Created on the first device-menu click and reused for every later click.
     */
    private var deviceListDialog: DeviceListDialog? = null

    lateinit var progressBar: NumberProgressBar

    //标记 webview 显示之后 不在显示进度条
    var isFirstIn = true
    var prevTitle: String? = ""

    //标记网络异常
    var receivedError = false

    /**
     * Handle returned by IFlyHome.register that identifies this WebView in openWebPage,
     * pauseWebView and resumeWebView; it stays null until onCreateView registers.
     */
    public var webViewTag: String? = null
        private set
    private var header: HomeAppHeader? = null

    /**
     * Shared device store; this fragment adds itself as a listener in onCreateView and removes
     * itself in onDestroy.
     */
    var storage: DevicesStorage? = null
    /**
     * Kept so onDestroy can unregister networkCallback registered in onViewCreated.
     */
    private var connectivityManager: ConnectivityManager? = null

    /**
     * The dialog's add-device entry goes straight to the add-device screen.
     */
    override fun onAddNewDevice() {
        startAddDeviceActivity()
    }

    /**
     *  网络回调
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Callbacks arrive on a ConnectivityManager thread, so state changes are posted to the UI
        // thread. The flag is cleared before reloading so that onPageFinished shows the page
        // again.
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            webView.post {
                receivedError = false
                webView.reload()
            }
        }

        // Any lost network that matched the request sets the flag and shows the retry view.
        override fun onLost(network: Network) {
            super.onLost(network)
            stateView.post {
                receivedError = true
                stateView.showRetry()
            }
        }

    }

    /**
     * 处理 webview 的状态
     *
     * @param errorCode
     */
    public fun handleWebError(errorCode: Int) {
        // Linear search: a listed code such as ERROR_TIMEOUT shows retry and sets receivedError,
        // and a code not in the list changes nothing.
        for (code in errorCodes) {
            if (errorCode == code) {
                stateView.showRetry()
                receivedError = true
                break
            }
        }
    }

    /**
     * Back walks the WebView history first; returning false lets the host handle back once there
     * is no earlier page.
     */
    override fun onBackPressedSupport(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without a parent; the fragment manager attaches the returned view.
        contentView = inflater.inflate(R.layout.sdk_web_view, null)

        storage = DevicesStorage.get(requireActivity())
        storage?.addListener(this)

        webView = contentView.findViewById(R.id.web_view)
        toolbar = contentView.findViewById(R.id.toolbar)
        webViewBackground = contentView.findViewById(R.id.web_view_background)
        toolbarContent = contentView.findViewById(R.id.toolbar_content)

        toolbar.setBackButtonVisible(false)
        // Initial title comes from the "title" argument; the SDK's updateTitle calls replace it
        // later.
        toolbar.setTitle(arguments?.getString("title"))
        // The music button needs at least one stored device; otherwise it only shows a toast.
        toolbar.setPlayButtonOnClickListener {

            val devices = storage?.deviceList
            if (devices.isNullOrEmpty()) {
                toast(requireActivity(), "请先添加设备")
                return@setPlayButtonOnClickListener
            }

            startMusicDetailActivity()
        }

        // A non-empty tag is passed to IFlyHome.register and no page is opened here; an empty or
        // missing tag makes this fragment open EXTRA_TARGET itself further down.
        val tag = arguments?.getString("tag")

        //底部悬浮窗
        lavPlaying = contentView.findViewById(R.id.lav_playing)
        ivPlaying = contentView.findViewById(R.id.iv_playing)
        ivPlaying.setOnClickListener(this)
        lavPlaying.setOnClickListener(this)

        //选择设备 toolbar
        selectedToolbar = contentView.findViewById(R.id.selected_toolbar)
        selectedDevice = contentView.findViewById(R.id.selected_device)
        ivDeviceStatus = contentView.findViewById(R.id.iv_device_status)

        addDevice = contentView.findViewById(R.id.add_device)
        deviceMenu = contentView.findViewById(R.id.device_menu)
        deviceMenu.setOnClickListener(this)
        addDevice.setOnClickListener(this)

        // With no arguments both values are null, so hideToolbar == false fails and the whole
        // toolbar area is hidden; a null showSelectedToolbar counts as false.
        val hideToolbar = arguments?.getBoolean(HIDE_TOOLBAR, false)
        val showSelectedToolbar = arguments?.getBoolean(SHOW_SELECTED_TOOLBAR)

        if (hideToolbar == false) {
            //设置工具栏可见
            toolbarContent.visibility = View.VISIBLE

            if (showSelectedToolbar == true) {
                toolbar.visibility = View.GONE
                selectedToolbar.visibility = View.VISIBLE
            } else {
                toolbar.visibility = View.VISIBLE
                selectedToolbar.visibility = View.GONE
            }
        } else {
            toolbarContent.visibility = View.GONE
        }

        // Insets need a laid-out view. They are applied now if layout is done; otherwise they are
        // applied on the next layout by a listener that removes itself so it runs only once.
        if (ViewCompat.isLaidOut(contentView) && !contentView.isLayoutRequested) {
            InsetsUtils.insetsStatusBar(requireActivity(), toolbar)
            InsetsUtils.insetsStatusBar(requireActivity(), selectedToolbar)
        } else {
            contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v?.removeOnLayoutChangeListener(this)
                    InsetsUtils.insetsStatusBar(requireActivity(), toolbar)
                    InsetsUtils.insetsStatusBar(requireActivity(), selectedToolbar)
                }
            })
        }

        val extraFrom = arguments?.getString(EXTRA_FROM)

        // Must run after the visibility setup above, since the back button is enabled only on a
        // visible toolbar.
        if (TextUtils.equals(extraFrom, SKILL_FRAGMENT_PAGE)) {

            if (toolbar.visibility == View.VISIBLE) {
                toolbar.setBackButtonVisible(true)
                toolbar.setBackButtonOnClickListener {
                    requireActivity().onBackPressed()
                }
            }
        }

        // Bound before register, whose callbacks use stateView and progressBar.
        stateView = contentView.findViewById(R.id.state_view)
        progressBar = contentView.findViewById(R.id.number_progress)


        webViewTag = IFlyHome.register(webView, object : IFlyHomeCallback() {
            // A page opened in its own activity closes it; a stacked page is popped.
            override fun closePage() {
                (activity as? SDKWebViewActivity)?.finish() ?: pop()
            }

            override fun getWebChromeClient(): WebChromeClient? {
                return object : WebChromeClient() {
                    override fun onProgressChanged(view: WebView?, newProgress: Int) {
                        super.onProgressChanged(view, newProgress)
                        // Progress shows only for the first load: reaching 100 clears isFirstIn,
                        // so later navigations show no bar until retry sets the flag again.
                        // Example: 40 shows the bar at 40, and 100 hides it.
                        if (isFirstIn) {
                            progressBar.progress = newProgress
                            if (newProgress != 100) {
                                progressBar.visibility = View.VISIBLE
                            } else {
                                if (isFirstIn) {
                                    isFirstIn = false
                                }
                                progressBar.visibility = View.GONE
                            }
                        }
                    }

                    override fun onReceivedTitle(view: WebView?, title: String?) {
                        super.onReceivedTitle(view, title)
                        // The error-page title is never shown as-is; the toolbar gets the last
                        // good title instead.
                        if (TextUtils.equals(ERROR_TITLE, title)) {
                            toolbar.setTitle(prevTitle)
                        }
                        if (!TextUtils.equals(ERROR_TITLE, title) && title != null
                            && !title.contains(Regex("https://"))
                        ) {
                            prevTitle = view?.title
                        }
                    }
                }
            }

            override fun getWebViewClient(): WebViewClient? {
                return object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // onPageFinished still fires after a failed load, so the flag decides
                        // whether the WebView is hidden behind the retry view or shown with the
                        // content.
                        if (receivedError) {
                            webView.visibility = View.GONE
                        } else {
                            webView.visibility = View.VISIBLE
                            stateView.showContent()
                        }

                    }

                    override fun onReceivedError(
                        view: WebView?,
                        errorCode: Int,
                        description: String?,
                        failingUrl: String?
                    ) {
                        super.onReceivedError(view, errorCode, description, failingUrl)
                        Log.d("SDKWebView", "error: $description  error code: $errorCode")

                        // Prefix test skips host-lookup failures; every other error goes to
                        // handleWebError.
                        if (!description?.startsWith(NAME_NOT_RESOLVED)!!) {
                            handleWebError(errorCode)
                        }
                    }

                    override fun onReceivedError(
                        view: WebView?, request: WebResourceRequest?, error: WebResourceError?
                    ) {
                        super.onReceivedError(view, request, error)
                        // WebResourceError accessors need API 23. Only main-frame failures mark
                        // the page as failed.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
                        if (request?.isForMainFrame == false) return
                        Log.d("SDKWebView", "error: ${error?.description}  error code: ${error?.errorCode}")

                        // Here an exact match, not a prefix, is tested against NAME_NOT_RESOLVED.
                        if (error?.description != NAME_NOT_RESOLVED) {
                            error?.errorCode?.let { handleWebError(it) }
                        }
                    }
                }
            }

            override fun updateHeaderColor(color: String) {
                // An unparsable string throws, and the early return leaves both colours unchanged.
                // Example: "#FF0000" paints both the toolbar and the page background red.
                val bgColor = try {
                    Color.parseColor(color)
                } catch (e: IllegalArgumentException) {
                    return
                }
                toolbar.setBackgroundColor(bgColor)
                webViewBackground.setBackgroundColor(bgColor)
            }

            override fun updateTitle(title: String) {
                toolbar.setTitle(title)
            }

            override fun openNewPage(tag: String, url: String?) {
                Log.d("SDKWebViewFragment", "open new page: $tag from: $extraFrom")

                // Skill-page chains push a new fragment onto this stack with the same EXTRA_FROM,
                // so it repeats this behavior; other callers open a separate SDKWebViewActivity
                // carrying the tag.
                if (TextUtils.equals(extraFrom, SKILL_FRAGMENT_PAGE)) {
                    val sdkWebViewFragment = SDKWebViewFragment()
                    sdkWebViewFragment.arguments = bundleOf(EXTRA_FROM to SKILL_FRAGMENT_PAGE, "tag" to tag)
                    start(sdkWebViewFragment)
                } else {
                    val intent = Intent(requireActivity(), SDKWebViewActivity::class.java)
                    intent.putExtra("tag", tag)
                    startActivity(intent)
                }
            }

        }, tag)

        // Retry and empty layouts are inflated on demand, so their click handlers are attached at
        // inflation.
        stateView.setOnInflateListener { state, view ->
            // 1: 重试页面, 0: 空页面
            if (state == 1) {
                view.findViewById<TextView>(R.id.tv_error_page_retry).setOnClickListener {
                    // Loading is shown only when the network is available, but the reload runs
                    // either way; a failed reload can show retry again through handleWebError.
                    if (NetworkUtils.isAvailable(requireActivity())) {
                        stateView.showLoading()
                    }
                    // Resetting both flags lets the progress bar reappear and lets onPageFinished
                    // show the page.
                    isFirstIn = true
                    receivedError = false
                    requireView().findViewById<ObservableWebView>(R.id.web_view).reload()
                    if (showSelectedToolbar == true) {
                        storage?.updateDevices()
                    }
                }
            } else if (state == 0) {
                // The empty-page button goes to onClick, which opens AddDeviceActivity.
                view.findViewById<View>(R.id.btn_add).setOnClickListener(this)
            }
        }

        if (tag.isNullOrEmpty()) {

            // Reached only when no tag was given; EXTRA_TARGET must then be present, and
            // webViewTag has already been set by register above.
            val deviceId = arguments?.getString(EXTRA_DEVICE_ID)
            val target = arguments?.getString(EXTRA_TARGET)

            val params = hashMapOf<String, String>()
            deviceId?.let { params.put("deviceId", it) }
            // "code" may be of any type, so it is stored via toString; absent arguments add no
            // key.
            arguments?.get("code")?.let { params["code"] = it.toString() }
            arguments?.getString("from")?.let { params["from"] = it }

            IFlyHome.openWebPage(webViewTag!!, target!!, params)
        }

        // Swipe-back wrapping is used only for skill-page fragments with a visible toolbar; all
        // others return the plain view.
        if (TextUtils.equals(extraFrom, SKILL_FRAGMENT_PAGE)) {
            if (toolbar.visibility == View.VISIBLE) {
                return attachToSwipeBack(contentView)
            }
        }

        return contentView
    }

    override fun onDestroy() {
        super.onDestroy()

        // Releases the SDK registration and the listeners added in onCreateView and onViewCreated.
        IFlyHome.unregister(webView)

        storage?.removeListener(this)
        connectivityManager?.unregisterNetworkCallback(networkCallback)
    }

    /**
     * 设置选择的设备
     *
     * @param v
     */
    override fun onDeviceSelected(v: UserDeviceV1?) {
        // A null pick is ignored. Otherwise the id is saved, the label and online indicator are
        // updated, other lists are told to refresh by the UPDATE_LIST event, and music is fetched
        // for that device; deviceId must be non-null.
        if (v != null) {
            storage?.setSelectedItemId(v.deviceId)
            selectedDevice.text = v.alias ?: v.name
            ivDeviceStatus.isSelected = TextUtils.equals("online", v.status)
            EventBus.getDefault().post("UPDATE_LIST")
            MusicFetcher.fetchMusic(v.deviceId!!)
        }
    }

    /**
     * Called both as a storage listener and as an EventBus subscriber while visible; each call
     * refreshes the open dialog and the menu.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onDevicesUpdate(deviceList: ArrayList<UserDeviceV1>?) {
        deviceListDialog?.notifyDataSetChanged()
        setupDeviceMenu(deviceList)
    }

    private fun setupDeviceMenu(devices: ArrayList<UserDeviceV1>?) {
        // The add button replaces the menu when there are no devices or the selection toolbar is
        // hidden. The state view then shows retry after an error, the empty page for an empty
        // list, and the content otherwise.
        if (devices.isNullOrEmpty() || selectedToolbar.visibility != View.VISIBLE) {
            addDevice.visibility = View.VISIBLE
            deviceMenu.visibility = View.GONE

            if (receivedError) {
                stateView.showRetry()
            } else if (devices.isNullOrEmpty()) {
                stateView.showEmpty()
                selectedDevice.setText(R.string.add_device)
            } else {
                stateView.showContent()
            }
            return
        }

        stateView.showContent()
        addDevice.visibility = View.GONE
        deviceMenu.visibility = View.VISIBLE
        // The index comes from storage, or 0 without storage, and must lie within devices.
        // Example: with three devices and index 1, devices[1]'s alias is shown (its name if the
        // alias is null), and its id is saved again.
        val idx = storage?.currentSelectedIndex ?: 0
        val selectedDevice = devices[idx]
        val name = selectedDevice.alias ?: selectedDevice.name
        this.selectedDevice.text = name
        storage?.setSelectedItemId(selectedDevice.deviceId)
        ivDeviceStatus.isSelected = TextUtils.equals("online", selectedDevice.status)
    }

    /**
     * 处理音乐播放状态变更的事件
     *
     * @param musicState
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMusicStateUpdated(musicState: MusicState?) {

        // Only the animation on the visible toolbar is driven. A null state or playState counts as
        // stopped, which rewinds the animation to the start and pauses it.
        if (selectedToolbar.visibility == View.VISIBLE) {
            if (musicState?.playState?.playing == true) {
                ivPlaying.playAnimation()
            } else {
                ivPlaying.setProgress(0f)
                ivPlaying.pauseAnimation()
            }
        } else {
            if (musicState?.playState?.playing == true) {
                lavPlaying.playAnimation()
            } else {
                lavPlaying.setProgress(0f)
                lavPlaying.pauseAnimation()
            }
        }
    }

    override fun onClick(v: View) {

        when (v?.id) {
            //选择设备菜单
            R.id.device_menu -> {
                //设置选择的设备列表
                if (deviceListDialog == null) {
                    // The dialog is built once with the list at that moment, and each show passes
                    // the current list.
                    val devices = storage?.deviceList
                    deviceListDialog = DeviceListDialog(requireActivity(), devices)
                    deviceListDialog?.setonDeviceSelectedListener(this)
                }
                deviceListDialog?.show(storage?.deviceList)
            }
            R.id.iv_playing,
            R.id.lav_playing -> {
                startMusicDetailActivity()
            }
            //添加设备
            R.id.add_device,
            R.id.btn_add -> {
                // Both the toolbar button and the empty-page button open the add-device flow.
                AddDeviceActivity.start(context)
            }
        }
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // EventBus is unregistered while hidden, so music and device events are missed until
        // onSupportVisible registers again and resyncs.
        EventBus.getDefault().unregister(this)
        ivPlaying.pauseAnimation()
        lavPlaying.pauseAnimation()
        webViewTag?.let {
            IFlyHome.pauseWebView(it)
        }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        EventBus.getDefault().register(this)
        contentView.requestApplyInsets()
        if (selectedToolbar.visibility == View.VISIBLE) {
            // Play state is read from MusicStateStore because updates sent while the fragment was
            // invisible were not received.
            updatePlayState(ivPlaying, MusicStateStore.getMusicState()?.playState)
        } else {
            updatePlayState(lavPlaying, MusicStateStore.getMusicState()?.playState)
        }
        webViewTag?.let {
            IFlyHome.resumeWebView(it)
        }
        //设置访问设备列表
        setupDeviceMenu(storage?.deviceList)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered for networks matching a default request, and unregistered only in onDestroy.
        connectivityManager = ContextCompat.getSystemService(requireActivity(), ConnectivityManager::class.java)
        connectivityManager?.registerNetworkCallback(
            NetworkRequest.Builder().build(), networkCallback
        )
        // After recreation, the device list saved under "devices" rebuilds the menu.
        if (savedInstanceState != null) {
            val devices = savedInstanceState.getParcelableArrayList<UserDeviceV1>("devices")
            setupDeviceMenu(devices)
        }
    }

    //重新加载 webview
    fun reload() {
        // Reloads the current page without resetting receivedError or isFirstIn, unlike the retry
        // button.
        webView.reload()
    }
}
