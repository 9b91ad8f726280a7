/*
 * Shows the user's music collection as tabbed pages, one CollectionFragment per tag fetched from
 * IFlyHome, with a device selector and a playing indicator in the header. onCreate binds the
 * views, shows the selected device from DevicesStorage and calls loadCollectionTags, whose
 * callback switches the StateView between retry, empty and content and builds the pager through
 * setupPager. The Adapter records each fragment it creates in collectionMap by tag id, and the
 * EventBus handlers look fragments up there to tell them to reload. EventBus registration lasts
 * only from onResume to onPause, so sticky events posted while paused are delivered on the next
 * resume.
 */
package com.iflytek.home.app.main.collection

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
import com.iflytek.home.app.model.CollectionSong
import com.iflytek.home.app.model.CollectionTag
import com.iflytek.home.app.model.MultiSelectAction
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.MusicStateAction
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
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Response
import retrofit2.Call

@ParallaxBack
class CollectionActivityV3 : SupportActivity() {
    lateinit var stateView: StateView
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager
    private lateinit var ivPlaying: LottieAnimationView
    private lateinit var tvDeviceName: TextView
    private lateinit var ivDeviceStatus: ImageView
    private var storage: DevicesStorage? = null
    private var deviceListDialog: DeviceListDialog? = null
    private var adapter: Adapter? = null
    /**
     * Keyed by tag id and filled only when the Adapter creates a fragment; an event for a tag with
     * no entry is dropped by the null-safe calls below.
     */
    private var collectionMap = SparseArray<CollectionFragment>()
    /**
     * Stays -1 until updateCurrentTagId is called; the Song and MusicStateAction handlers use it
     * to pick which fragment refreshes.
     */
    private var currentTagId = -1

    fun updateCurrentTagId(tagId: Int) {
        currentTagId = tagId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw under the status bar; the later branch ORs in the light-status-bar
        // flag on Android M and above, so these two flags are kept.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility
                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        setContentView(R.layout.activity_collection_v3)
        storage = DevicesStorage.get(this)
        stateView = findViewById(R.id.state_view)
        tabLayout = findViewById(R.id.tabs)
        viewPager = findViewById(R.id.view_pager)
        tvDeviceName = findViewById(R.id.selected_device)
        ivDeviceStatus = findViewById(R.id.iv_status)
        ivPlaying = findViewById(R.id.iv_playing)
        ivPlaying.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startMusicDetailActivity()
            }
        })
        // The retry view is inflated lazily, so its button can only be wired here, once the view
        // exists.
        stateView.setOnInflateListener(object : StateView.OnInflateListener {
            override fun onInflate(viewState: Int, inflatedView: View) {
                // 1 is the retry (error) state view
                if (viewState == 1) {
                    val btnRetry: TextView = inflatedView.findViewById(R.id.btn_retry)
                    btnRetry.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {
                            // Shows loading before the reload; the loadCollectionTags callback
                            // then replaces it with retry, empty or content.
                            stateView.showLoading()
                            // load data
                            loadCollectionTags()
                        }
                    })
                }
            }
        })
        val ivBack: ImageView = findViewById(R.id.iv_back)
        ivBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }

        })

        // Nullable because the layout may not contain this view; without it the device selector is
        // simply not clickable.
        val deviceMenu: FrameLayout? = findViewById(R.id.device_menu)
        if (deviceMenu != null) {
            deviceMenu.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The dialog is created once and reused, but each show passes the current
                    // device list so later changes appear.
                    if (deviceListDialog == null) {
                        deviceListDialog = DeviceListDialog(this@CollectionActivityV3, storage?.deviceList);
                        deviceListDialog?.setonDeviceSelectedListener(onDeviceSelectedListener)
                    }
                    deviceListDialog?.show(storage?.deviceList)
                }
            })
        }
        val selectedDevice = storage?.getCurrentSelectedDevice()
        // Prefers the alias over the name; with no selected device both are null and the label is
        // empty.
        tvDeviceName.text = if (selectedDevice?.alias != null) selectedDevice?.alias else selectedDevice?.name
        // The status icon is selected only for the exact status "online"; a null status counts as
        // offline.
        ivDeviceStatus.isSelected = TextUtils.equals("online", selectedDevice?.status)

        loadCollectionTags()
    }

    /**
     * Runs on create, on retry and after a device change. A failed HTTP response, a network
     * failure, an empty body or malformed JSON all end in the retry view; an empty tag list shows
     * the empty view; otherwise the content view is shown and a new Adapter is built.
     */
    fun loadCollectionTags() {
        IFlyHome.getCollectionTags(object : ResponseCallback {
            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful()) {
                    var tags: CollectionTag? = null
                    var json: String? = response.body()
                    if (!TextUtils.isEmpty(json)) {
                        try {
                            // Only JsonSyntaxException is caught; it leaves tags null, which leads
                            // to the retry view.
                            tags = Gson().fromJson(json, CollectionTag::class.java) as CollectionTag
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }

                    if (tags == null) {
                        stateView.showRetry()
                    }
                    tags?.let {
                        if (it!!.tags.isEmpty()) {
                            stateView.showEmpty()
                        } else {
                            stateView.showContent()
                            setupPager(tags!!.tags)
                        }
                    }
                } else {
                    stateView.showRetry()
                }
            }

            override fun onFailure(call: Call<String>, e: Throwable) {
                stateView.showRetry()
                e.printStackTrace()
            }
        })
    }

    private fun setupPager(tags: ArrayList<Tags>) {
        val manager: androidx.fragment.app.FragmentManager? = supportFragmentManager
        adapter = Adapter(manager!!)
        for (tag in tags) {
            adapter?.addFragment(tag, tag.name)
        }
        // Keeps every page alive, so each tag's fragment stays created and stays in collectionMap;
        // with 6 tags the limit is 6.
        viewPager.offscreenPageLimit = tags.size
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        // Up to 4 tags share the width as fixed tabs; 5 or more become scrollable, so 3 tags are
        // fixed and 6 scroll.
        tabLayout.tabMode = if (tags.size <= 4) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE
    }


    /**
     * tags and titles are parallel lists: index i in both describes page i, and addFragment keeps
     * them the same length.
     */
    inner class Adapter(sm: androidx.fragment.app.FragmentManager) : FragmentPagerAdapter(sm) {
        private val tags: ArrayList<Tags>
        private val titles: ArrayList<String>

        init {
            tags = ArrayList<Tags>()
            titles = ArrayList<String>()
        }

        fun addFragment(tag: Tags, title: String) {
            tags.add(tag)
            titles.add(title)
        }

        override fun getCount(): Int {
            return tags.size
        }

        /**
         * FragmentPagerAdapter calls this only when the FragmentManager has no fragment for the
         * position, and the new fragment replaces any earlier entry for the same tag id.
         */
        override fun getItem(position: Int): CollectionFragment {
            val tag = tags.get(position)
            val fragment = CollectionFragment.newInstance(tag.id)
            collectionMap.put(tag.id, fragment)
            return fragment
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }
    }

    /**
     * A null selection is ignored. Otherwise the choice is saved, the header is updated, the
     * device's music is fetched and the tags are reloaded for it.
     */
    private val onDeviceSelectedListener = object : DeviceListDialog.OnDeviceSelectedListener {
        override fun onDeviceSelected(userDevice: UserDeviceV1?) {
            if (userDevice != null) {
                storage?.setSelectedItemId(userDevice!!.deviceId)
                ivDeviceStatus.isSelected = TextUtils.equals("online", userDevice!!.status)
                tvDeviceName.text = if (userDevice!!.alias != null) userDevice!!.alias else userDevice!!.name
                MusicFetcher.fetchMusic(userDevice!!.deviceId!!)
                loadCollectionTags()
            }
        }

        override fun onAddNewDevice() {
            startAddDeviceActivity()
        }
    }

    private fun startAddDeviceActivity() {
        val intent = Intent(this, AddDeviceActivity::class.java)
        // CLEAR_TOP makes the add-device screen replace any copy of itself already on the back
        // stack.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivityForResult(intent, 20121)
    }

    private fun startMusicDetailActivity() {
        MusicDetailActivity.start(this)
    }

    /**
     * Sticky handlers remove their event once handled, so the same event is not delivered again
     * when onResume registers.
     */
    @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onAlbumUpdated(updateSong: Song) {
        EventBus.getDefault().removeStickyEvent(updateSong)
        // The update carries no tag, so only the fragment of the current tag refreshes.
        val currentFragment = collectionMap.get(currentTagId)
        currentFragment?.onDataSetChanged(currentTagId)
    }

    @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onDataSetChanged(action: MultiSelectAction<CollectionSong>) {
        EventBus.getDefault().removeStickyEvent(action)
        // The action names its own tag, so that tag's fragment refreshes, whether or not it is the
        // current one.
        val currentFragment = collectionMap.get(action.tagId)
        currentFragment?.onDataSetChanged(action.tagId)
    }

    @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onUpdatedCollectionState(action: MusicStateAction) {
        // Reads the stored sticky event instead of using the parameter; if it has already been
        // removed, nothing refreshes.
        val currentAction = EventBus.getDefault().getStickyEvent(MusicStateAction::class.java)
        if (null != currentAction) {
            EventBus.getDefault().removeStickyEvent(currentAction)
            val currentFragment = collectionMap.get(currentTagId)
            currentFragment?.onDataSetChanged(currentTagId)
        }
    }

    /**
     * Not sticky, so states posted while unregistered are missed; onResume makes up for this by
     * passing the stored state in directly.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    fun onMusicStateUpdated(musicState: MusicState?) {
        if (musicState?.playState?.playing == true) {
            ivPlaying.playAnimation()
        } else {
            // Resetting progress before pausing puts the indicator back on its first frame instead
            // of freezing mid-animation.
            ivPlaying.setProgress(0f)
            ivPlaying.pauseAnimation()
        }
    }

    override fun onPause() {
        super.onPause()
        ivPlaying.pauseAnimation()
        // Pairs with the register call in onResume; EventBus throws if the same subscriber
        // registers twice, so the two calls must stay balanced.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)
        // Applies the latest known play state at once so the indicator is correct before any new
        // event arrives.
        onMusicStateUpdated(MusicStateStore.getMusicState())
    }


}
