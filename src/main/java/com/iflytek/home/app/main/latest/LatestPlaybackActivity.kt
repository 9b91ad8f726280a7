/*
 * Shows recently played media for the selected device, grouped into one tab per tag. onCreate
 * wires the views, fills the device header from DevicesStorage and asks IFlyHome for the tags; the
 * response moves the StateView to retry, empty or content, and content builds a pager whose
 * fragments register in collectionMap by tag id. Choosing another device in the dialog stores its
 * id, calls MusicFetcher and reloads the tags. EventBus is registered only between onResume and
 * onPause, and its events go to the fragment whose id equals currentTagId, which only
 * updateCurrentTagId changes.
 */
package com.iflytek.home.app.main.latest

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.github.nukc.stateview.StateView
import com.google.android.material.tabs.TabLayout
import com.iflytek.home.app.R
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.main.music.MusicDetailActivity
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.CollectionTag
import com.iflytek.home.app.model.MultiSelectAction
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.Song
import com.iflytek.home.app.model.Tags
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.MusicFetcher
import com.iflytek.home.app.widget.DeviceListDialog
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import me.yokeyword.fragmentation.SupportActivity

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Response
import retrofit2.Call

@ParallaxBack
class LatestPlaybackActivity : SupportActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Plain assignment replaces any earlier flags. Layout-fullscreen lets the content draw
        // under the status bar.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so it is ORed in only there,
        // giving dark status icons.
        if (Build.VERSION.SDK_INT >= 23)
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_collection_v3)
        // storage is nullable, so every later use goes through a safe call.
        storage = DevicesStorage.get(this)
        stateView = findViewById(R.id.state_view)
        tabLayout = findViewById(R.id.tabs)
        viewPager = findViewById(R.id.view_pager)
        tvDeviceName = findViewById(R.id.selected_device)
        ivDeviceStatus = findViewById(R.id.iv_status)
        ivPlaying = findViewById(R.id.iv_playing)
        ivPlaying.setOnClickListener {
            startMusicDetailActivity()
        }
        stateView.setOnInflateListener { statusId: Int, view: View ->
            when (statusId) {
                // retry button of the error state
                1 -> view.findViewById<TextView>(R.id.btn_refresh).setOnClickListener {
                    // The view goes back to loading first; the request callback then moves it to
                    // retry, empty or content again.
                    stateView.showLoading()
                    loadRecordTags()
                }
            }
        }

        val back = findViewById<ImageView>(R.id.title_back)
        back.setOnClickListener { onBackPressed() }
        val device = findViewById<FrameLayout>(R.id.device_menu)
        if (device != null) {
            device.setOnClickListener {
                // The dialog is built once and reused, but each show passes storage's current
                // device list.
                if (deviceListDialog == null) {
                    deviceListDialog = DeviceListDialog(this, storage?.deviceList)
                    deviceListDialog?.setonDeviceSelectedListener(onDeviceSelectedListener)
                }
                deviceListDialog?.show(storage?.deviceList)
            }
        }
        val device1 = storage?.currentSelectedDevice
        // The alias wins and the name is the fallback. With no selected device the text is null
        // and the status icon is unselected, because TextUtils.equals handles null.
        tvDeviceName.text = device1?.alias ?: device1?.name
        ivDeviceStatus.isSelected = TextUtils.equals("online", device1?.status)
        loadRecordTags()
    }

    private fun loadRecordTags() {
        IFlyHome.getRecordTags(object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                stateView.showRetry() // error status
                t.printStackTrace()
            }

            override fun onResponse(tag: Response<String>) {
                // A non-successful HTTP response goes straight to the error state.
                if (tag.isSuccessful()) {
                    val resultTag: CollectionTag?
                    val data = tag.body()
                    // An empty body or a parse failure gives null, and then the state view shows
                    // the error status so the user can retry.
                    resultTag = if (TextUtils.isEmpty(data)) null else {
                        try {
                            Gson().fromJson(data, CollectionTag::class.java) as CollectionTag
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                            null
                        }
                    }
                    if (resultTag == null) stateView.showRetry() // error status
                    resultTag?.let {
                        if (it.tags.isEmpty()) stateView.showEmpty() // empty status

                        else {
                            stateView.showContent() // success status
                            setupPager(resultTag.tags)
                        }
                    }
                } else stateView.showRetry() // error status
            }
        })
    }

    /**
     * Finds the position of the tag whose id equals currentTagId; if several match, the last one
     * wins. With ids [5, 7, 9] and currentTagId 7 the index is 1. With no match the pager stays on
     * page 0.
     */
    private fun setupPager(tags: ArrayList<Tags>) {
        //select the tab of the current tag if it is present
        var defaultIndexTabId = -1
        tags.forEachIndexed { index, collectionTag ->
            if (collectionTag.id == currentTagId) {
                defaultIndexTabId = index
            }
        }
        // A new adapter is built on every load, including reloads after a device change.
        adapter = Adapter(supportFragmentManager)
        tags.forEach { tag -> adapter?.addFragment(tag, tag.name) }
        // Keeps two pages on each side of the current one alive, so their fragments are not
        // rebuilt while swiping nearby.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        // More than four tabs scroll; four or fewer share the width. For example, 5 tags give
        // MODE_SCROLLABLE.
        tabLayout.tabMode = if (tabLayout.tabCount > 4) TabLayout.MODE_SCROLLABLE else TabLayout.MODE_FIXED
        if (defaultIndexTabId != -1) viewPager.currentItem = defaultIndexTabId
    }

    /**
     * titles and tags are parallel lists kept in step only by addFragment; a position indexes
     * both.
     */
    inner class Adapter constructor(sm: androidx.fragment.app.FragmentManager) : FragmentPagerAdapter(sm) {
        private val titles = ArrayList<String>()
        private val tags = ArrayList<Tags>()

        fun addFragment(tag: Tags, title: String) {
            tags.add(tag)
            titles.add(title)
        }

        override fun getCount() = tags.size

        /**
         * The pager calls this only when it holds no fragment for the position. Each new fragment
         * is stored under its tag id, replacing any earlier entry with that id, so the event
         * handlers below can reach it.
         */
        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            val collectionTag = tags[position]
            return LatestMediaFragment.newInstance(collectionTag.id).apply {
                collectionMap.put(collectionTag.id, this)
            }
        }

        override fun getPageTitle(position: Int) = titles[position]
    }

    private val onDeviceSelectedListener = object : DeviceListDialog.OnDeviceSelectedListener {
        override fun onAddNewDevice() = startAddDeviceActivity()

        // A null device is ignored. deviceId!! throws if the chosen device has no id. The tags are
        // reloaded for the new device.
        override fun onDeviceSelected(device: UserDeviceV1?) {
            device?.let {
                storage?.selectedItemId = device.deviceId
                ivDeviceStatus.isSelected = TextUtils.equals("online", device.status)
                tvDeviceName.text = device.alias ?: device.name
                MusicFetcher.fetchMusic(device.deviceId!!)
                loadRecordTags()
            }
        }
    }

    private fun startAddDeviceActivity() {
        val intent = Intent(this, AddDeviceActivity::class.java)
        // If AddDeviceActivity is already in the task, CLEAR_TOP finishes the activities above it
        // and reuses that instance.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityForResult(intent, 20121)
    }

    private fun startMusicDetailActivity() = MusicDetailActivity.start(this)

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDataSetChanged(action: MultiSelectAction<Int>) {
        // The sticky event is removed once handled, so the next register in onResume does not
        // deliver it again.
        EventBus.getDefault().removeStickyEvent(action)
        // Only the fragment of the current tag is told. If no fragment is stored under
        // currentTagId, for example while it is -1, nothing happens.
        collectionMap[currentTagId]?.onDataSetChange(action.items)
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAlbumUpdated(ret: Song) {
        EventBus.getDefault().removeStickyEvent(ret)
        collectionMap[currentTagId]?.updateRecords()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMusicStateUpdated(state: MusicState?) {
        // Only an explicit playing == true starts the animation. A null state or playState rewinds
        // it to frame 0 and pauses it.
        if (state?.playState?.playing == true) {
            ivPlaying.playAnimation()
        } else {
            ivPlaying.progress = 0f
            ivPlaying.pauseAnimation()
        }
    }

    override fun onPause() {
        super.onPause()
        ivPlaying.pauseAnimation()
        // Unregistering here pairs with register in onResume. Sticky events posted meanwhile
        // arrive on the next register; plain ones are lost.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        // Replays the last stored music state, because updates posted while paused were not
        // received.
        onMusicStateUpdated(MusicStateStore.musicState)
    }

    private var storage: DevicesStorage? = null
    /**
     * The lateinit views are all assigned in onCreate before any listener or event can use them.
     */
    private lateinit var ivDeviceStatus: ImageView
    private lateinit var tvDeviceName: TextView
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private var adapter: Adapter? = null
    private lateinit var stateView: StateView
    private var deviceListDialog: DeviceListDialog? = null
    private lateinit var ivPlaying: LottieAnimationView
    /**
     * Maps a tag id to the fragment the adapter created for it.
     */
    private var collectionMap = SparseArray<LatestMediaFragment>()
    /**
     * -1 means no tag has been chosen, so it matches no tag unless a tag's id is -1.
     */
    private var currentTagId = -1

    fun updateCurrentTagId(id: Int) {
        currentTagId = id
    }
}
