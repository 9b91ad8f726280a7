/*
 * Shows the music home screen: a banner carousel, an optional notice for the selected device, a
 * row of tabs and a vertical list of music groups fetched for the selected device. A load starts
 * in loadData, which records the device id and asks MusicViewModel to fetch. handleResult observes
 * the view model's loader and sends each Retrofit response either to handleSuccess, which parses
 * GroupsInfo and rebuilds tabs, banner and list, or to handleFailure, which shows a toast or the
 * retry view. Device changes come from the DevicesStorage listener, the device dialog and
 * EventBus, and they feed the view model's setupDeviceMenu, which switches between the device menu
 * and the add-device button. Tab clicks scroll the list to a group, and user scrolling of the list
 * moves the tab indicator; isRecyclerScroll decides which direction is active. EventBus
 * registration and the storage listener are held only between onSupportVisible and
 * onSupportInvisible.
 */
package com.iflytek.home.app.main.music

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.asksira.loopingviewpager.LoopingViewPager
import com.github.nukc.stateview.StateView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.R
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.extensions.dp2Px
import com.iflytek.home.app.main.BaseFragment
import com.iflytek.home.app.main.music.binder.Category
import com.iflytek.home.app.main.music.binder.CategoryItemBinder
import com.iflytek.home.app.main.music.binder.CategoryItemListBinder
import com.iflytek.home.app.main.music.binder.CategoryList
import com.iflytek.home.app.main.music.category.CategoryDetailFragment
import com.iflytek.home.app.main.search.MusicSearchActivity
import com.iflytek.home.app.model.Group
import com.iflytek.home.app.model.GroupsInfo
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.InsetsUtils
import com.iflytek.home.app.utils.MusicFetcher
import com.iflytek.home.app.utils.NetworkUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.view.PagerIndicator
import com.iflytek.home.app.view.SnappingLinearLayoutManager
import com.iflytek.home.app.view.header.HomeAppHeader
import com.iflytek.home.app.visibility_list.calculator.ListItemsVisibilityCalculator
import com.iflytek.home.app.visibility_list.calculator.SingleListViewItemActiveCalculator
import com.iflytek.home.app.visibility_list.scroll_utils.ItemsPositionGetter
import com.iflytek.home.app.visibility_list.scroll_utils.RecyclerViewItemPositionGetter
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.DeviceListDialog
import com.iflytek.home.app.widget.InterceptLoopingViewPager
import com.iflytek.home.app.widget.InterceptRefreshLayout
import com.iflytek.home.app.widget.ShadowLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Response

import `in`.srain.cube.views.ptr.PtrFrameLayout
import `in`.srain.cube.views.ptr.PtrHandler

import ru.noties.scrollable.ScrollableLayout

/**
 * Also serves as the click listener for the search icon, the StateView retry and add buttons, the
 * add-device button, the access notice and the playing icon, all dispatched by view id in onClick.
 */
class MusicFragment : BaseFragment(), View.OnClickListener {
    /**
     * Set as the foreground of the device menu; it starts at alpha 0, so it is invisible as
     * configured here.
     */
    private val menuForeground = GradientDrawable()
    private lateinit var adapter: MusicAdapter
    private lateinit var itemPositionGetter: ItemsPositionGetter
    private lateinit var listItemVisibilityCalculator: ListItemsVisibilityCalculator
    private lateinit var ivPlaying: LottieAnimationView
    /**
     * Backing list given to the adapter, holding one Category or CategoryList entry per group in
     * response order; it is cleared and refilled on every render.
     */
    private lateinit var items: MutableList<Any>
    /**
     * Last successfully parsed response; null means nothing is loaded yet or the device list
     * became empty, and several branches use this null check to choose between the retry, empty
     * and content views.
     */
    private var groupsInfo: GroupsInfo? = null
    private var isLoading = false
    private var infiniteAdapter: BannerInfiniteAdapter? = null
    /**
     * Stays true until the first loader result reaches updateStatus; while true, pull-to-refresh
     * is refused and onSupportVisible does not reload on a device change.
     */
    private var isFirstIn = true
    private var deviceListDialog: DeviceListDialog? = null
    private var selectedDevice: TextView? = null
    private var deviceMenu: FrameLayout? = null
    private lateinit var tabDivider: View
    private lateinit var ivStatus: ImageView
    /**
     * Tab titles in tab order with no duplicates, so an index in this list equals a tab index.
     */
    private val anchorList = ArrayList<String>()
    private lateinit var stateView: StateView
    private lateinit var tabs: TabLayout
    private lateinit var contentView: View
    private lateinit var loopingPager: InterceptLoopingViewPager
    private lateinit var pagerIndicator: PagerIndicator
    private lateinit var devicesStorage: DevicesStorage
    private lateinit var toolbar: Toolbar
    private lateinit var musicAccessContent: ShadowLayout
    private lateinit var musicTextTips: TextView
    /**
     * True only while the outer layout is scrolled to y 0 (and, after list scrolls, the list is
     * also at offset 0); pull-to-refresh requires it when a banner or notice is shown.
     */
    private var isSticky = true
    private lateinit var scrollableLayout: ScrollableLayout
    private lateinit var addDeviceBtn: Button
    private var devices: ArrayList<UserDeviceV1>? = null
    private lateinit var musicViewModel: MusicViewModel
    /**
     * Id passed to the latest loadData, possibly null when no device is selected.
     */
    private var currentDeviceId: String? = null
    /**
     * Device last shown in the menu; onSupportVisible compares it with storage's current device to
     * detect a switch made elsewhere.
     */
    private var lastDeviceId: String? = null
    /**
     * Latest RecyclerView scroll state, passed to the visibility calculator on every onScrolled.
     */
    private var mScrollState = 0
    private lateinit var refreshLayout: InterceptRefreshLayout
    private var scrollableLayoutY = 0

    internal lateinit var categoryList: RecyclerView
    /**
     * Set true by a touch on the list and false by a tab click, so the smooth scroll started by a
     * tab click does not move the tab indicator back while it runs.
     */
    private var isRecyclerScroll = false


    private val onDeviceSelectedListener = object : DeviceListDialog.OnDeviceSelectedListener {
        override fun onAddNewDevice() {
            startAddDeviceActivity()
        }

        // Updates the menu label and status dot, reloads groups for the chosen device, posts the
        // string "UPDATE_LIST" to other EventBus subscribers and starts fetching that device's
        // music state; the !! throws if the chosen device has a null id.
        override fun onDeviceSelected(v: UserDeviceV1?) {
            v?.let {
                // The dot is selected only for the exact status string "online".
                ivStatus.isSelected = TextUtils.equals("online", it.status)
                selectedDevice?.text = it.alias ?: it.name
                loadData(it.deviceId)
                EventBus.getDefault().post("UPDATE_LIST")
                MusicFetcher.fetchMusic(it.deviceId!!)
                lastDeviceId = it.deviceId
            }
        }
    }

    /**
     * Loads for storage's selected device when devices exist and one is selected; in every other
     * case it loads with a null id, e.g. a non-empty list with no current selection gives
     * loadData(null).
     */
    internal fun actionRefresh() {
        val devices = devicesStorage.deviceList
        if (devices != null && devices.isNotEmpty()) {
            val currentDevice = devicesStorage.currentSelectedDevice
            currentDevice?.let {
                loadData(it.deviceId)
                return
            }
        }
        loadData(null)
    }

    /**
     * The tag set by setTabClickListener holds the tab index; that tab's title is matched against
     * group abbr values to find the list position, since items hold exactly one entry per group in
     * the same order.
     */
    private val onTabClickListener = View.OnClickListener { v ->
        isRecyclerScroll = false
        val index = v.tag.toString().toInt()
        val tabName = tabs.getTabAt(index)?.text.toString()
        val anchorPosition = findAnchorPosition(tabName)
        if (anchorPosition != -1) {
            // The header is collapsed fully before scrolling so the target group is not hidden
            // under it, and isSticky is cleared so pull-to-refresh stays off while scrolled.
            scrollableLayout.animateScroll(scrollableLayout.maxScrollY).start()
            categoryList.smoothScrollToPosition(anchorPosition)
            isSticky = false
        }
    }

    /**
     * Returns the tab index whose title equals key, or -1; because anchorList has no duplicates,
     * indexOf returns the same position the loop matched, and a null key never matches.
     */
    internal fun findTabAnchorTarget(key: String?): Int {
        anchorList.forEach {
            if (TextUtils.equals(key, it)) {
                return anchorList.indexOf(it)
            }
        }
        return -1
    }

    /**
     * Returns the first group whose abbr equals key, or -1 when nothing is loaded; with groups A,
     * B, A the tab A always scrolls to position 0.
     */
    private fun findAnchorPosition(key: String?): Int {
        val groupsInfo = groupsInfo ?: return -1
        groupsInfo.groups?.let {
            for ((position, group) in it.withIndex()) {
                if (TextUtils.equals(key, group.abbr)) {
                    return position
                }
            }
        }
        return -1
    }

    /**
     * Registered only while the fragment is visible.
     */
    private val devicesUpdateListener = object : DevicesStorage.DevicesUpdateListener {
        override fun onDevicesUpdate(deviceList: ArrayList<UserDeviceV1>?) {
            // Runs before groupsInfo is cleared, so the list is re-rendered once with the old
            // groups and the new devices, which updates or hides the access notice.
            updateAdapter(deviceList)
            devices = deviceList
            if (deviceList == null || deviceList.isEmpty()) {
                groupsInfo = null
            }
            deviceListDialog?.notifyDataSetChanged()
            musicViewModel.onUpdateDeviceMenu(deviceList)
        }
    }

    /**
     * The error body is parsed as a Message only when it is non-empty and groups were already
     * loaded; then its text is toasted and an HTTP 400 also makes storage refresh the device list.
     * With no body, a parse error or nothing loaded yet, the retry view is shown instead.
     */
    private fun handleFailure(response: Response<String>) {
        // Reading errorBody().string() consumes the body, so it is read once into this value.
        val responseErrorMsg = response.errorBody()?.string()
        var errorMsg: Message? = null
        if (responseErrorMsg != null && responseErrorMsg.isNotEmpty() && groupsInfo != null) {
            errorMsg = try {
                Gson().fromJson(responseErrorMsg, Message::class.java) as Message
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        }
        errorMsg?.let {
            if (response.code() == 400) {
                DevicesStorage.get(requireActivity()).updateDevices()
            }
            toast(requireActivity(), it.message)
        } ?: run {
            stateView.showRetry()
        }
    }

    /**
     * Must be called once the views exist, since both observers touch them; the fragment itself is
     * the lifecycle owner, so updates stop when it is destroyed.
     */
    private fun handleResult() {
        musicViewModel.loader.observe(this, Observer { result ->
            if (result.isSuccess) {
                result.getOrNull()?.apply {
                    // Ends the refresh spinner and clears isFirstIn for every result, successful
                    // or not.
                    updateStatus()
                    if (isSuccessful) {
                        val devices = devicesStorage.deviceList
                        // A successful response with no known devices shows the empty view and
                        // ignores the body.
                        if (devices == null || devices.isEmpty()) {
                            stateView.showEmpty()
                        } else {
                            stateView.showContent()
                            handleSuccess(body())
                        }
                    } else {
                        handleFailure(this)
                    }
                }
            } else if (result.isFailure && result.exceptionOrNull() != null) {
                updateStatus()
                if (groupsInfo == null) {
                    stateView.showRetry()
                }
            }
        })
        // A non-empty device list shows the menu, hides the add button and syncs label, status
        // dot, storage selection and lastDeviceId from storage's current device; an empty list
        // shows the add button and, if content was loaded, the empty view.
        musicViewModel.setupDeviceMenu.observe(this, Observer {
            if (it != null && it.isNotEmpty()) {
                if (groupsInfo != null) {
                    stateView.showContent()
                }
                deviceMenu?.visibility = View.VISIBLE
                addDeviceBtn.visibility = View.GONE
                val currentDevice = devicesStorage.currentSelectedDevice
                selectedDevice?.text = currentDevice?.alias ?: currentDevice?.name
                devicesStorage.setSelectedItemId(currentDevice?.deviceId)
                ivStatus.isSelected = TextUtils.equals("online", currentDevice?.status)
                lastDeviceId = currentDevice?.deviceId
            } else {
                deviceMenu?.visibility = View.GONE
                addDeviceBtn.visibility = View.VISIBLE
                if (groupsInfo != null) {
                    stateView.showEmpty()
                }
            }
        })
    }

    /**
     * An empty or malformed body is dropped without changing any view; a valid one is rendered and
     * the list scrolls back to the first group. The local groupsInfo shadows the field, which
     * onSuccess sets.
     */
    private fun handleSuccess(response: String?) {
        var groupsInfo = if (!TextUtils.isEmpty(response)) {
            try {
                Gson().fromJson(response, GroupsInfo::class.java) as GroupsInfo
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
        groupsInfo?.let {
            onSuccess(it)
            categoryList.smoothScrollToPosition(0)
        }
    }

    /**
     * Only starts the request; the result comes back through the loader LiveData observed in
     * handleResult.
     */
    private fun loadData(deviceId: String?) {
        currentDeviceId = deviceId
        devicesStorage.setSelectedItemId(deviceId)
        isLoading = true
        musicViewModel.loadData(currentDeviceId)
    }

    /**
     * Stores the groups before the isAdded check, so a later updateAdapter can still render them
     * after the fragment is attached.
     */
    private fun onSuccess(groupInfo: GroupsInfo) {
        tabDivider.visibility = View.VISIBLE
        groupsInfo = groupInfo
        if (!isAdded) {
            return
        }
        onSuccess(groupInfo = groupInfo, deviceList = devicesStorage.deviceList)
    }

    /**
     * isReloadTop true rebuilds tabs, anchors and the banner adapter; false, used by
     * updateAdapter, keeps them and only refreshes the notice, banner visibility, padding and
     * list.
     */
    private fun onSuccess(groupInfo: GroupsInfo, deviceList: ArrayList<UserDeviceV1>?, isReloadTop: Boolean = true) {
        items.clear()
        if (isReloadTop) {
            tabs.removeAllTabs()
            anchorList.clear()
        }
        deviceList?.apply {
            val currentDeviceIndex = devicesStorage.currentSelectedIndex
            // The notice is shown when the selected device carries music info with enable false,
            // using that info's text; a device with no music info hides it.
            if (currentDeviceIndex >= 0 && size > 0 && this[currentDeviceIndex].music != null && !this[currentDeviceIndex].music!!.enable) {
                musicAccessContent.visibility = View.VISIBLE
                musicTextTips.text = this[currentDeviceIndex].music!!.text
            } else {
                musicAccessContent.visibility = View.GONE
            }
        }
        if (groupInfo.banners != null && groupInfo.banners!!.isNotEmpty()) {
            loopingPager.visibility = View.VISIBLE
            pagerIndicator.visibility = View.VISIBLE
            // The banner adapter and indicator dots are replaced only on a full reload, so
            // re-renders from device updates keep the current page.
            if (isReloadTop) {
                infiniteAdapter = null
                infiniteAdapter = BannerInfiniteAdapter(requireActivity(), groupInfo.banners!!)
                loopingPager.adapter = infiniteAdapter
                pagerIndicator.addIndicators(loopingPager.indicatorCount)
            }
        } else {
            loopingPager.visibility = View.GONE
            pagerIndicator.visibility = View.GONE
        }
        // The banner's top padding is 0 while the notice is shown and 16dp otherwise; the other
        // three sides are always 16dp.
        if (musicAccessContent.visibility == View.VISIBLE) {
            loopingPager.setPadding(dp2Px(16), 0, dp2Px(16), dp2Px(16))
        } else {
            loopingPager.setPadding(dp2Px(16), dp2Px(16), dp2Px(16), dp2Px(16))
        }
        // Removes duplicate tab titles within one response: groups with abbr A, B, A give tabs A
        // and B but three list items.
        val abbrArray = HashSet<String>()
        groupInfo.groups?.forEach {
            val abbr = it.abbr
            if (isReloadTop) {
                if (abbr != null && !abbrArray.contains(abbr)) {
                    abbrArray.add(abbr)
                    anchorList.add(abbr)
                    val newTab = tabs.newTab().apply {
                        text = abbr
                    }
                    tabs.addTab(newTab)
                }
            }
            // Groups whose displayMode is "tile" use the Category binder; every other mode,
            // including null, uses CategoryList.
            if (TextUtils.equals(it.displayMode, DEFAULT_DISPLAY_MODE)) {
                items.add(Category(it))
            } else {
                items.add(CategoryList(it))
            }
        }
        // Up to 4 tabs share the width; 5 or more make the tab row scrollable.
        if (tabs.tabCount <= 4) {
            tabs.tabMode = TabLayout.MODE_FIXED
        } else {
            tabs.tabMode = TabLayout.MODE_SCROLLABLE
        }
        // The tab views were recreated by removeAllTabs and addTab, so their listeners are
        // attached again after every full reload.
        setTabClickListener()
        adapter.setItems(items)
        adapter.notifyDataSetChanged()
    }

    /**
     * The TabLayout's first child is the container holding one view per tab; each view gets its
     * index as a tag for onTabClickListener.
     */
    private fun setTabClickListener() {
        for (i in 0..(tabs.getChildAt(0) as ViewGroup).childCount) {
            val tabView = (tabs.getChildAt(0) as ViewGroup).getChildAt(i)
            tabView?.tag = i
            tabView?.setOnClickListener(onTabClickListener)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupList() {
        categoryList = contentView.findViewById(R.id.category_list)
        val activity = requireActivity()
        val layoutManager = SnappingLinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        categoryList.layoutManager = layoutManager
        scrollableLayout.setCanScrollVerticallyDelegate {
            categoryList.canScrollVertically(it)
        }
        scrollableLayout.setOnFlingOverListener { y, _ ->
            categoryList.smoothScrollBy(0, y)
        }
        scrollableLayout.addOnScrollChangedListener { y, _, _ ->
            scrollableLayoutY = y
            // isSticky is true only while the header is fully expanded at y 0.
            isSticky = y == 0
        }
        items = mutableListOf()
        adapter = MusicAdapter(categoryList)
        // The first two callbacks open the group's songs or its category detail, each only when
        // the network is available, otherwise a toast; the third gets an adapter position and,
        // during user scrolling only, moves the tab indicator to that group's tab.
        adapter.register(
            Category::class.java, CategoryItemBinder({
                val context = requireActivity()
                if (NetworkUtils.isAvailable(context)) {
                    this@MusicFragment.start(SongsFragment.newInstance(it.id))
                } else {
                    Toast.makeText(context, R.string.cannot_visit_server, Toast.LENGTH_SHORT).apply {
                        show()
                    }
                }
            }, {
                val context = requireActivity()
                if (NetworkUtils.isAvailable(context)) {
                    startCategoryDetailFragment(it)
                } else {
                    Toast.makeText(context, R.string.cannot_visit_server, Toast.LENGTH_SHORT).apply {
                        show()
                    }
                }
            }, {
                if (isRecyclerScroll) {
                    (adapter.items[it] as? Category)?.apply {
                        val scrollToPosition = findTabAnchorTarget(this.group.abbr)
                        if (scrollToPosition != -1) {
                            tabs.setScrollPosition(scrollToPosition, 0f, true)
                        }
                    }
                }
            })
        )
        // Same two actions as the tile binder but without the network check.
        adapter.register(CategoryList::class.java, CategoryItemListBinder({
            this@MusicFragment.start(SongsFragment.newInstance(it.id))
        }, {
            startCategoryDetailFragment(it)
        }))
        categoryList.adapter = adapter
        // Returning false leaves the touch to the RecyclerView's own scrolling; the listener only
        // marks the scroll as user-driven.
        categoryList.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN || event.action == MotionEvent.ACTION_MOVE) {
                isRecyclerScroll = true
            }
            false
        }
        itemPositionGetter = RecyclerViewItemPositionGetter(layoutManager, categoryList)
        val visibilityItemPositionGetter = RecyclerViewItemPositionGetter(layoutManager, categoryList)
        // Only this second position getter feeds the calculator that picks the active item.
        listItemVisibilityCalculator = SingleListViewItemActiveCalculator(adapter, visibilityItemPositionGetter)
        categoryList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                mScrollState = newState
                // The active item is recalculated when scrolling stops and on every scroll step,
                // and skipped while the list is empty.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && items.isNotEmpty()) {
                    listItemVisibilityCalculator
                        .onScrollStateIdle()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (items.isNotEmpty()) {
                    listItemVisibilityCalculator.onScrolled(mScrollState)
                }
                // Recomputed on every list scroll so it also reflects the list offset, not just
                // the outer layout.
                isSticky = scrollableLayoutY == 0 && categoryList.computeVerticalScrollOffset() == 0
            }
        })
        val header = HomeAppHeader(activity)
        // The refresh header stays at least 500 ms and takes 500 ms to close.
        refreshLayout.setLoadingMinTime(500)
        refreshLayout.setDurationToCloseHeader(500)
        refreshLayout.headerView = header
        refreshLayout.addPtrUIHandler(header)
        refreshLayout.setPtrHandler(object : PtrHandler {
            // With a banner or notice shown, refresh needs the whole screen at the top (isSticky);
            // otherwise only the list offset must be at most 0. Both paths refuse while isFirstIn
            // is true.
            override fun checkCanDoRefresh(frame: PtrFrameLayout?,
                                           content: View?,
                                           header: View?): Boolean {
                return if (musicAccessContent.visibility == View.VISIBLE || loopingPager.visibility == View.VISIBLE) {
                    refreshLayout.canRefresh() && isSticky && !isFirstIn
                } else {
                    refreshLayout.canRefresh() && categoryList.computeVerticalScrollOffset() <= 0 && !isFirstIn
                }
            }

            override fun onRefreshBegin(frame: PtrFrameLayout) {
                // The reload starts 300 ms after the pull is released.
                refreshLayout.postDelayed({
                    actionRefresh()
                }, 300)
            }
        })
    }

    /**
     * Without any device it shows a prompt toast and stops; a group with a null or empty sectionId
     * gets a different toast; only otherwise is the detail fragment opened.
     */
    private fun startCategoryDetailFragment(it: Group) {
        val deviceList = devicesStorage.deviceList
        if (deviceList == null || deviceList.isEmpty()) {
            toast(requireActivity(), "请先添加设备")
            return
        }
        if (it.sectionId.isNullOrEmpty()) {
            toast(requireActivity(), "该分类无法查看更多详情")
        } else {
            start(CategoryDetailFragment.newInstance(it))
        }
    }

    /**
     * Re-renders the loaded groups with a new device list without rebuilding tabs or banner; does
     * nothing until a load has succeeded.
     */
    private fun updateAdapter(deviceList: ArrayList<UserDeviceV1>?) {
        if (groupsInfo == null) {
            return
        }
        onSuccess(groupInfo = groupsInfo!!, deviceList = deviceList, isReloadTop = false)
    }

    /**
     * Called for every loader result, success or failure; clearing isFirstIn here is what enables
     * pull-to-refresh and the device-change reload.
     */
    private fun updateStatus() {
        isFirstIn = false
        isLoading = false
        refreshLayout.refreshComplete()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // view type 1 is the retry view, 0 the empty view
        stateView.setOnInflateListener { viewType, view ->
            when (viewType) {
                1 -> {
                    view.findViewById<TextView>(R.id.btn_retry).setOnClickListener(this@MusicFragment)
                }
                0 -> {
                    view.findViewById<TextView>(R.id.btn_add).setOnClickListener(this@MusicFragment)
                }
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the web page opened by the notice reloads the device list; while visible,
        // the new list arrives through devicesUpdateListener.
        if (requestCode == REQUEST_WEB_CODE) {
            devicesStorage.updateDevices()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Storage is set up here so it is ready before onCreateView and every callback that reads
        // it.
        devicesStorage = DevicesStorage.get(context)
    }


    companion object {
        /**
         * Intent extra key carrying the selected device id to the search screen.
         */
        const val DEVICE_ID = "device_id"
        private const val REQUEST_WEB_CODE = 0x47A7
        private const val DEFAULT_DISPLAY_MODE = "tile"
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_search_music -> {
                // The selected device's id is passed only when the fragment's device list is
                // non-empty; a null or empty list opens search without it.
                devices?.apply {
                    if (isNotEmpty()) {
                        val currentSelectedDevice = devicesStorage.currentSelectedDevice
                        startActivity(Intent(requireActivity(), MusicSearchActivity::class.java).apply {
                            putExtra(DEVICE_ID, currentSelectedDevice?.deviceId)
                        })
                    } else {
                        startActivity(Intent(requireActivity(), MusicSearchActivity::class.java))
                    }
                } ?: run {
                    startActivity(Intent(requireActivity(), MusicSearchActivity::class.java))
                }
            }
            R.id.btn_add -> {
                AddDeviceActivity.start(context)
            }
            // Shows loading and reloads only when the network is available; independently, an
            // empty device list triggers a device refresh.
            R.id.btn_retry -> {
                val context = requireActivity()
                if (NetworkUtils.isAvailable(context)) {
                    stateView.showLoading()
                    actionRefresh()
                }
                val deviceList = devicesStorage.deviceList
                if (deviceList == null || deviceList.isEmpty()) {
                    devicesStorage.updateDevices()
                }
            }
            R.id.add_device -> {
                startAddDeviceActivity()
            }
            R.id.music_access_content -> {
                val deviceList = devicesStorage.deviceList
                if (deviceList != null && deviceList.isNotEmpty()) {
                    // Uses storage's current index to pick the device; an empty redirectUrl opens
                    // nothing.
                    val device = deviceList[devicesStorage.currentSelectedIndex]
                    val url = device.music?.redirectUrl
                    if (!url.isNullOrEmpty()) {
                        Intent(requireActivity(), SDKWebViewActivity::class.java).apply {
                            putExtra("deviceId", device.deviceId)
                            putExtra("url", url)
                        }.run {
                            startActivityForResult(this, REQUEST_WEB_CODE)
                        }
                    }
                }
            }
            R.id.iv_playing -> {
                startMusicDetailActivity()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Views are looked up in this order because setupList reads refreshLayout,
        // scrollableLayout, musicAccessContent and loopingPager, and handleResult must come after
        // every view it updates.
        contentView = inflater.inflate(R.layout.fragment_music, container, false)
        musicViewModel = ViewModelProviders.of(this).get(MusicViewModel::class.java)
        toolbar = contentView.findViewById(R.id.toolbar)
        InsetsUtils.insetsStatusBar(requireActivity(), toolbar)
        requireActivity().window?.statusBarColor = Color.WHITE
        tabDivider = contentView.findViewById(R.id.tab_divider)
        ivStatus = contentView.findViewById(R.id.iv_status)
        addDeviceBtn = contentView.findViewById(R.id.add_device)
        ivPlaying = contentView.findViewById(R.id.iv_playing)
        ivPlaying.setOnClickListener(this)
        stateView = contentView.findViewById(R.id.state_view)
        tabs = contentView.findViewById(R.id.tabs)
        scrollableLayout = contentView.findViewById(R.id.scrollable_layout)
        musicAccessContent = contentView.findViewById(R.id.music_access_content)
        musicAccessContent.setOnClickListener(this)
        loopingPager = contentView.findViewById(R.id.viewpager)
        pagerIndicator = contentView.findViewById(R.id.pager_indicator)
        musicTextTips = contentView.findViewById(R.id.tv_tips)
        loopingPager.setIndicatorPageChangeListener(object : LoopingViewPager.IndicatorPageChangeListener {
            override fun onIndicatorProgress(selectingPosition: Int, progress: Float) {

            }

            override fun onIndicatorPageChange(newIndicatorPosition: Int) {
                pagerIndicator.setCurrentIndicator(newIndicatorPosition)
            }
        })
        loopingPager.pageMargin = dp2Px(16)
        refreshLayout = contentView.findViewById(R.id.refresh_layout)
        contentView.findViewById<ImageView>(R.id.iv_search_music).setOnClickListener(this)
        setupList()
        deviceMenu = contentView.findViewById(R.id.device_menu)
        selectedDevice = contentView.findViewById(R.id.selected_device)
        val radius = dp2Px(4f)
        // Values are x/y radius pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the two top corners are rounded by 4dp.
        menuForeground.cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
        menuForeground.setColor(Color.parseColor("#11000000"))
        menuForeground.alpha = 0
        deviceMenu?.foreground = menuForeground
        deviceMenu?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dialog is created once with the device list known at that moment; each show
                // passes storage's current list.
                if (deviceListDialog == null) {
                    deviceListDialog = DeviceListDialog(requireActivity(), devices)
                    deviceListDialog?.setonDeviceSelectedListener(onDeviceSelectedListener)
                }
                deviceListDialog?.show(devicesStorage.deviceList)
            }
        })
        addDeviceBtn.setOnClickListener(this)
        // Posted so it runs after the first layout pass; a non-empty adapter reloads quietly,
        // otherwise the refresh animation starts and its onRefreshBegin calls actionRefresh.
        refreshLayout.post {
            if (adapter.itemCount > 0) {
                actionRefresh()
            } else {
                refreshLayout.autoRefresh(true)
            }
        }
        handleResult()
        return contentView
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMusicStateUpdated(musicState: MusicState?) {
        if (musicState?.playState?.playing == true) {
            ivPlaying.playAnimation()
        } else {
            ivPlaying.progress = 0f
            ivPlaying.pauseAnimation()
        }

    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Must stay paired with the register in onSupportVisible, since EventBus throws when the
        // same subscriber registers twice.
        EventBus.getDefault().unregister(this)
        ivPlaying.pauseAnimation()
        loopingPager.pauseAutoScroll()
        devicesStorage.removeListener(devicesUpdateListener)
    }

    /**
     * Syncs what may have changed while hidden: play icon, list notice, device menu and, after the
     * first load, a reload when the selected device differs from lastDeviceId. The storage
     * listener is added last, after the menu has been updated from the current list.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        if (items.isNotEmpty()) {
            listItemVisibilityCalculator.onScrollStateIdle()
        }
        EventBus.getDefault().register(this)
        updatePlayState(ivPlaying, MusicStateStore.musicState?.playState)
        contentView.requestApplyInsets()
        loopingPager.resumeAutoScroll()
        updateAdapter(devicesStorage.deviceList)
        val currentDevice = devicesStorage.currentSelectedDevice
        if (!TextUtils.equals(lastDeviceId, currentDevice?.deviceId) && !isFirstIn) {
            actionRefresh()
        }
        devices = devicesStorage.deviceList
        musicViewModel.onUpdateDeviceMenu(devices)
        devicesStorage.addListener(devicesUpdateListener)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun loadDeviceInfo(deviceList: ArrayList<UserDeviceV1>?) {
        musicViewModel.onUpdateDeviceMenu(deviceList)
    }
}
