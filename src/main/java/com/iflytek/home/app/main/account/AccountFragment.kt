/*
 * Builds the account screen: a looping pager of device cards with an indicator strip, a
 * mini-player animation, and menu rows that open other screens, most of them only after login.
 * Device lists reach the pager from three sources: the view model's loader (JSON parsed here), its
 * devicesUpdated stream, and EventBus events that feed the device store's cached list back through
 * the view model. Before display, the stored selected device is moved to the front, and an "add
 * device" card is put ahead of all devices. currentSelectedIndex carries the pager position across
 * rebuilds, and shouldSwapData decides whether loaded results get reordered. Observers are
 * attached in onLazyInitView, and EventBus listening lasts only from onStart to onStop.
 */
package com.iflytek.home.app.main.account

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.asksira.loopingviewpager.LoopingViewPager
import com.github.nukc.stateview.StateView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.R
import com.iflytek.home.app.device.DeviceInfoActivity
import com.iflytek.home.app.main.BaseFragment
import com.iflytek.home.app.main.account.about.AboutActivity
import com.iflytek.home.app.main.account.address.AddressSettingsActivity
import com.iflytek.home.app.main.account.contacts.SyncContactsActivity
import com.iflytek.home.app.main.account.device.DeviceInfiniteAdapter
import com.iflytek.home.app.main.account.device.IndicatorAdapter
import com.iflytek.home.app.main.account.laboratory.LaboratoryActivity
import com.iflytek.home.app.main.account.profile.ProfileActivity
import com.iflytek.home.app.main.account.tags.TagActivity
import com.iflytek.home.app.main.collection.CollectionActivityV3
import com.iflytek.home.app.main.latest.LatestPlaybackActivity
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.DeviceListV1
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.InsetsUtils
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment that also serves as the shared click listener for every menu row, and whose device
 * launchers are handed to the pager adapter as lambdas.
 */
class AccountFragment : BaseFragment(), View.OnClickListener {

    companion object {
        /**
         * String event posted on EventBus; onUpdateListAction rebuilds the pager from the device
         * store only when the event equals this value.
         */
        const val ACTION_UPDATE_LIST = "UPDATE_LIST"
        /**
         * Request code used when opening the device info screen; onActivityResult reloads on that
         * screen's result codes, not on this request code.
         */
        const val DEVICE_INFO = 1002
        /**
         * Request code for web pages whose return always triggers a device reload in
         * onActivityResult.
         */
        private const val REQUEST_WEB_CODE = 10332
    }

    private lateinit var contentView: View
    private lateinit var toolbar: FrameLayout
    private lateinit var accountViewModel: AccountViewModel
    private var loopingViewPager: LoopingViewPager? = null

    private var indicatorList: RecyclerView? = null
    private var indicatorAdapter: IndicatorAdapter? = null
    private var deviceInfiniteAdapter: DeviceInfiniteAdapter? = null

    /**
     * Backing list handed by reference to the pager adapter; setupViewPager refills it with the
     * add-device card followed by the devices.
     */
    private val devices = ArrayList<UserDeviceV1>()

    /**
     * Pager position to show after a rebuild. Indicator position is this value minus 1, and it
     * starts at 2 so the first real device, right after the add card, is shown.
     */
    private var currentSelectedIndex = 2
    /**
     * Set to true before each loadDevices call so the loaded list gets the selected device moved
     * to the front; nothing here sets it back to false.
     */
    private var shouldSwapData = false
    private lateinit var devicesStorage: DevicesStorage
    private lateinit var ivPlaying: LottieAnimationView
    private lateinit var stateView: StateView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        contentView = inflater.inflate(R.layout.fragment_account, null)
        accountViewModel = ViewModelProviders.of(this)
            .get(AccountViewModel::class.java)
        toolbar = contentView.findViewById(R.id.toolbar_content)
        contentView.findViewById<View>(R.id.item_about)?.setOnClickListener(this)
        contentView.findViewById<View>(R.id.item_content_account)?.setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.interesting_tag_content)?.setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.item_my_alarms)?.setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.item_my_latest_playback)?.setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.item_my_collection)?.setOnClickListener(this)
        contentView.findViewById<ImageView>(R.id.iv_user)?.setOnClickListener(this)
        contentView.findViewById<View>(R.id.item_training_plan)?.setOnClickListener(this)
        ivPlaying = contentView.findViewById(R.id.iv_playing)
        ivPlaying.setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.general_address_content).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.contacts).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.item_laboratory).setOnClickListener(this)
        contentView.findViewById<LinearLayout>(R.id.item_settings).setOnClickListener(this)
        indicatorList = contentView.findViewById(R.id.indicator_list)
        loopingViewPager = contentView.findViewById(R.id.looping_view_pager)
        stateView = contentView.findViewById(R.id.state_view)
        devicesStorage = DevicesStorage.get(requireActivity())
        // The loading view stays up until setupViewPager calls showContent, after a load succeeds
        // or the first load fails.
        stateView.showLoading()
        return contentView
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMusicStateUpdated(event: MusicState?) {
        // A null event or a state that is not playing stops the animation on its first frame; only
        // an explicit playing == true runs it.
        if (event?.playState?.playing == true) {
            ivPlaying.playAnimation()
        } else {
            ivPlaying.progress = 0f
            ivPlaying.pauseAnimation()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateListAction(event: String) {
        if (TextUtils.equals(event, ACTION_UPDATE_LIST)) {
            val currentSelectedIndex = devicesStorage.currentSelectedIndex
            val deviceList = devicesStorage.deviceList
            // Only a non-empty cached list moves the index. For example, a stored selected index
            // of 0 becomes pager position 2, which is the first device after the add card; with no
            // devices the previous index is kept.
            if (!deviceList.isNullOrEmpty()) {
                this.currentSelectedIndex = currentSelectedIndex + 2
            }
            devicesStorage.deviceList?.let {
                accountViewModel.updateList(it)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDevicesUpdated(event: ArrayList<UserDeviceV1>?) {
        if (isAdded && context != null && event != null) {
            // Copied so swapDevice reorders this fragment's list and not the one held by the
            // sender.
            val newList = ArrayList(event)
            swapDevice(newList)
            accountViewModel.updateList(newList)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered in onStop, so music, list and device events are
        // received only while the fragment is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Deferred setup on first display: insets the toolbar below the status bar, wires the pager's
     * indicator callbacks, and attaches the LiveData observers.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        InsetsUtils.insetsStatusBar(requireActivity(), toolbar)
        indicatorList?.layoutManager = LinearLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)
        loopingViewPager?.setIndicatorPageChangeListener(object : LoopingViewPager.IndicatorPageChangeListener {
            override fun onIndicatorPageChange(newIndicatorPosition: Int) {
                indicatorAdapter?.updateSelectedItem(newIndicatorPosition)

            }

            // Tracks the page being moved to so that later rebuilds reopen at the same place;
            // selectingPosition + 1 matches the minus 1 used when updating the indicator adapter.
            override fun onIndicatorProgress(selectingPosition: Int, progress: Float) {
                currentSelectedIndex = selectingPosition + 1
                // Scrolls the indicator strip only once a swipe has fully settled, so the selected
                // dot stays in view.
                if (progress == 1f) {
                    indicatorList?.smoothScrollToPosition(selectingPosition)
                }
            }
        })
        handleResult()
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // The animation is paused while the fragment is hidden; onSupportVisible restores it from
        // the stored music state.
        ivPlaying.pauseAnimation()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Replays the last stored music state, since updates may have been missed while the
        // fragment was hidden or unregistered.
        onMusicStateUpdated(MusicStateStore.musicState)
        contentView.requestApplyInsets()
        // The first visit fetches devices through the view model; later visits rebuild from the
        // device store's cached list and reset the index to the first device.
        if (deviceInfiniteAdapter == null) {
            shouldSwapData = true
            accountViewModel.loadDevices()
        } else {
            currentSelectedIndex = 2
            devicesStorage.deviceList?.run {
                val newList = ArrayList(this)
                swapDevice(newList)
                accountViewModel.updateList(newList)
            }
        }
    }

    /**
     * Must be called once per view setup because both observers are bound to this fragment's
     * lifecycle; it is called from onLazyInitView.
     */
    private fun handleResult() {
        accountViewModel.loader.observe(this, Observer {
            val string = it.getOrNull()
            // A successful result carries the raw JSON string. Empty text or malformed JSON leaves
            // deviceListV1 null, so the store and the pager keep their previous contents.
            if (it.isSuccess && string != null) {
                var deviceListV1: DeviceListV1? = null
                if (!TextUtils.isEmpty(string)) {
                    try {
                        deviceListV1 = Gson().fromJson(
                            string,
                            DeviceListV1::class.java
                        ) as DeviceListV1
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                    }
                }
                if (deviceListV1 != null) {
                    // The parsed list is saved to the device store before display, so later visits
                    // and update events rebuild from this same list.
                    devicesStorage.saveDevices(deviceListV1.devices)
                    val newList = ArrayList(deviceListV1.devices)
                    if (shouldSwapData) {
                        swapDevice(newList)
                    }
                    setupViewPager(newList)
                }
            } else if (it.isFailure) {
                // A failed load shows an empty pager, with only the add card, but only when no
                // adapter exists yet, so a failed refresh keeps the cards already shown.
                if (deviceInfiniteAdapter == null) {
                    setupViewPager(ArrayList())
                }
            }
        })
        accountViewModel.devicesUpdated.observe(this, Observer {
            setupViewPager(it)
        })
    }

    private fun setupViewPager(devices: DeviceListV1) {
        setupViewPager(devices.devices)
    }

    /**
     * Rebuilds the pager from scratch each time: it refills the backing list, creates a new
     * adapter, clamps the saved position and then updates or creates the indicator adapter.
     */
    private fun setupViewPager(devices: ArrayList<UserDeviceV1>) {
        // Results can arrive after the fragment is detached; returning early avoids calling
        // requireActivity without a host.
        if (!isAdded || context == null) {
            return
        }

        stateView.showContent()
        this.devices.clear()
        // the first page is the "add device" card
        this.devices.add(
            UserDeviceV1("ADD_DEVICE", null, null, null, null, null, null, null, null, null)
        )
        this.devices.addAll(devices)
        deviceInfiniteAdapter = null
        deviceInfiniteAdapter =
            DeviceInfiniteAdapter(requireActivity(), this.devices,
                { device -> startDeviceInfoActivity(device) },
                {
                    startAddDeviceActivity()
                },
                { url, deviceId -> startWebPage(url, deviceId) },
                { userDevice -> startInfrared(userDevice) }
            )
        loopingViewPager?.setAdapter(deviceInfiniteAdapter)
        // Clamps the saved position. With only the add card, it shows position 1. With 3 devices
        // the list size is 4, so a saved 5 becomes 4, the last device.
        if (this.devices.size == 1) {
            currentSelectedIndex = 1
        } else if (currentSelectedIndex > this.devices.size) {
            currentSelectedIndex = this.devices.size
        }
        loopingViewPager?.setCurrentItem(currentSelectedIndex, false)
        // The indicator adapter is created once; later rebuilds pass it the new count and the
        // selected dot, currentSelectedIndex - 1.
        if (indicatorAdapter == null) {
            // Falls back to a single dot when the pager view is missing.
            val itemCount = loopingViewPager?.indicatorCount ?: 1
            indicatorAdapter = IndicatorAdapter(
                requireActivity(),
                itemCount
            )
            indicatorList?.adapter = indicatorAdapter
        } else {
            indicatorAdapter?.updateItemCount(
                loopingViewPager?.indicatorCount ?: 1,
                currentSelectedIndex - 1
            )
        }
    }

    private fun startDeviceInfoActivity(userDevice: UserDeviceV1) {
        val intent = Intent(requireActivity(), DeviceInfoActivity::class.java)
        intent.putExtra("device", userDevice)
        // Started for a result so the result codes checked in onActivityResult can trigger a
        // device reload.
        startActivityForResult(intent, DEVICE_INFO)
    }

    private fun startInfrared(userDeviceV1: UserDeviceV1) {
        val intent = Intent(requireActivity(), SDKWebViewActivity::class.java)
            .apply {
                putExtra("target", "infrared")
                putExtra("deviceId", userDeviceV1.deviceId)
            }
        startActivity(
            intent
        )
    }

    private fun startWebPage(url: String?, deviceId: String?) {
        // A null or empty URL opens nothing.
        if (url?.isNotEmpty() == true) {
            val intent = Intent(requireActivity(), SDKWebViewActivity::class.java)
                .apply {
                    putExtra("deviceId", deviceId)
                    putExtra("url", url)
                }
            startActivityForResult(
                intent,
                REQUEST_WEB_CODE
            )
        }
    }

    /**
     * Moves the stored selected device to index 0 of the given list, after removing the first
     * entry equal to it; with no stored selection the list is left unchanged.
     */
    private fun swapDevice(list: ArrayList<UserDeviceV1>) {
        val currentSelectedDevice = devicesStorage.currentSelectedDevice
        if (currentSelectedDevice != null) {
            list.remove(currentSelectedDevice)
            list.add(0, currentSelectedDevice)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads after any return from a REQUEST_WEB_CODE page, or on result codes 1003 or 10430
        // from any request. The context check skips reloads while detached.
        if ((requestCode == REQUEST_WEB_CODE || resultCode == 1003
                    || resultCode == 10430) && context != null
        ) {
            shouldSwapData = true
            accountViewModel.loadDevices()
        }
    }

    /**
     * Picks an Intent by view id and starts it at the end. Rows that need login open the login
     * flow with a slide-in animation and return without navigating, and unknown ids give null, so
     * nothing starts.
     */
    override fun onClick(v: View?) {
        v?.run {
            val intent = when (id) {
                R.id.item_content_account -> {
                    if (needLogin()) {
                        openLogin()
                        requireActivity()
                            .overridePendingTransition(
                                R.anim.activity_open_enter,
                                R.anim.activity_open_exit
                            )
                        return
                    }
                    val intent =
                        Intent(requireActivity(), SDKWebViewActivity::class.java).apply {
                            putExtra("target", "accounts")
                        }
                    // Started for a result with REQUEST_WEB_CODE, so leaving the account web page
                    // reloads the device list.
                    this@AccountFragment.startActivityForResult(intent, REQUEST_WEB_CODE)
                    return
                }
                R.id.item_about -> {
                    Intent(requireActivity(), AboutActivity::class.java)
                }
                R.id.item_settings, R.id.iv_user -> {
                    if (needLogin()) {
                        openLogin()
                        requireActivity()
                            .overridePendingTransition(
                                R.anim.activity_open_enter,
                                R.anim.activity_open_exit
                            )
                        return
                    }
                    Intent(requireActivity(), ProfileActivity::class.java)
                }
                R.id.item_laboratory -> {
                    if (needLogin()) {
                        openLogin()
                        requireActivity()
                            .overridePendingTransition(
                                R.anim.activity_open_enter,
                                R.anim.activity_open_exit
                            )
                        return
                    }
                    Intent(requireActivity(), LaboratoryActivity::class.java)
                }
                R.id.interesting_tag_content -> {
                    if (needLogin()) {
                        openLogin()
                        requireActivity()
                            .overridePendingTransition(
                                R.anim.activity_open_enter,
                                R.anim.activity_open_exit
                            )
                        return
                    }
                    Intent(requireActivity(), TagActivity::class.java)
                }
                R.id.item_my_alarms -> {
                    if (needLogin()) {
                        openLogin()
                        requireActivity()
                            .overridePendingTransition(
                                R.anim.activity_open_enter,
                                R.anim.activity_open_exit
                            )
                        return
                    }
                    Intent(requireActivity(), SDKWebViewActivity::class.java).apply {
                        putExtra("target", "clocks")
                    }
                }
                R.id.item_my_latest_playback -> {
                    if (needLogin()) {
                        openLogin()
                        requireActivity()
                            .overridePendingTransition(
                                R.anim.activity_open_enter,
                                R.anim.activity_open_exit
                            )
                        return
                    }
                    Intent(requireActivity(), LatestPlaybackActivity::class.java)
                }
                R.id.item_my_collection -> {
                    if (needLogin()) {
                        openLogin()
                        requireActivity()
                            .overridePendingTransition(
                                R.anim.activity_open_enter,
                                R.anim.activity_open_exit
                            )
                        return
                    }
                    Intent(requireActivity(), CollectionActivityV3::class.java)
                }

                R.id.item_training_plan -> {
                    if (needLogin()) {
                        openLogin()
                        requireActivity()
                            .overridePendingTransition(
                                R.anim.activity_open_enter,
                                R.anim.activity_open_exit
                            )
                        return
                    }
                    Intent(requireActivity(), SDKWebViewActivity::class.java).apply {
                        putExtra("target", "training-plan")
                    }
                }
                R.id.contacts -> {
                    if (needLogin()) {
                        openLogin()
                        requireActivity()
                            .overridePendingTransition(
                                R.anim.activity_open_enter,
                                R.anim.activity_open_exit
                            )
                        return
                    }
                    Intent(requireActivity(), SyncContactsActivity::class.java)
                }
                R.id.general_address_content -> {
                    if (needLogin()) {
                        openLogin()
                        requireActivity()
                            .overridePendingTransition(
                                R.anim.activity_open_enter,
                                R.anim.activity_open_exit
                            )
                        return
                    }
                    Intent(requireActivity(), AddressSettingsActivity::class.java)
                }
                // The player icon opens the music detail screen directly and needs no login.
                R.id.iv_playing -> {
                    startMusicDetailActivity()
                    return
                }
                else -> null
            }
            intent?.run {
                startActivity(this)
            }
        }
    }

    private fun openLogin() {
        IFlyHome.openLogin(object : IFlyHomeLoginCallback {
            override fun onLoginSuccess() {

            }

            override fun onLoginFailed(errorCode: Int, throwable: Throwable?) {

            }

            // Returning true reports that the requested page was handled, by opening the web view
            // with the tag and a slide-up animation.
            override fun openNewPage(tag: String): Boolean {
                startActivity(Intent(requireActivity(), SDKWebViewActivity::class.java).apply {
                    putExtra("tag", tag)
                    putExtra("from_bottom", true)
                })
                requireActivity()
                    .overridePendingTransition(
                        R.anim.activity_open_enter,
                        R.anim.activity_open_exit
                    )
                return true
            }
        })
    }

    private fun needLogin(): Boolean {
        return !IFlyHome.isLogin()
    }

    /**
     * Public entry to force a full reload that reopens on the first device, with the stored
     * selected device moved to the front.
     */
    fun refreshData() {
        currentSelectedIndex = 2
        shouldSwapData = true
        accountViewModel.loadDevices()
    }

}
