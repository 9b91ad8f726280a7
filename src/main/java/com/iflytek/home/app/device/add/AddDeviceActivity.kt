/*
 * Shows a screen for adding a device: it loads device tags from DeviceApi, lists them in a tag
 * RecyclerView and shows one DeviceFragment per tag in a ViewPager2. While the tags load, a
 * loading view replaces the main content; failures switch the StateView to its error layout, whose
 * refresh button retries. Picking a tag only moves the pager, since swiping is turned off. The
 * activity also binds BleService for its whole life, starting a scan when the service connects and
 * on each onStart, and stopping it on destroy.
 */
package com.iflytek.home.app.device.add

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.preference.PreferenceManager
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.github.nukc.stateview.StateView
import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.LifecycleController
import com.iflytek.home.app.R
import com.iflytek.home.app.api.DeviceApi
import com.iflytek.home.app.device.config.net.ble2.BleDeviceStorage
import com.iflytek.home.app.device.config.net.ble2.BleService
import com.iflytek.home.app.device.scan.ScanActivity
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.model.DeviceTag
import com.iflytek.home.app.push.SimpleCommonCallback
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.view.LoadingView
import com.iflytek.home.app.widget.InterceptLoopingViewPager
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.IFlyHomeLogoutCallback

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.ArrayList

@ParallaxBack
class AddDeviceActivity : AppCompatActivity() {

    private var bleService: BleService? = null
    /**
     * Created from HomeApplication on first read and cached in the backing field for later calls.
     */
    private var deviceApi: DeviceApi? = null
        get() {
            if (field == null) {
                field = HomeApplication.from(this).createApi(DeviceApi::class.java)
            }
            return field
        }
    /**
     * Filled by TagPagerAdapter.createFragment, keyed by pager position, so refreshFragmentData
     * can reach the fragment on screen.
     */
    private var fragments: SparseArray<DeviceFragment> = SparseArray()
    /**
     * Set once tags have loaded; the error refresh button then refreshes the current fragment
     * instead of reloading tags.
     */
    private var hasTag = false
    private var isFirstIn = true

    private var loadingView: LoadingView? = null
    private var mainContent: LinearLayout? = null
    private var stateView: StateView? = null
    private var tagAdapter: DeviceTagAdapter? = null
    private var tagList: RecyclerView? = null
    private var viewPager: ViewPager2? = null

    /**
     * Always shows the main content, but stops the loading view only if it is still visible.
     */
    private fun dismissLoading() {
        mainContent?.isVisible = true
        loadingView?.takeIf { it.isVisible }?.let {
            loadingView?.isVisible = false
            loadingView?.stop()
        }
    }

    /**
     * Both callbacks hide the loading view first, so the screen never stays in the loading state
     * after a reply or a failure.
     */
    private fun getDeviceTags() {
        deviceApi?.getDeviceTags()?.enqueue(object : Callback<ArrayList<DeviceTag>> {

            override fun onFailure(call: Call<ArrayList<DeviceTag>>, t: Throwable) {
                isFirstIn = false
                stateView?.showError()
                dismissLoading()
            }

            override fun onResponse(
                call: Call<ArrayList<DeviceTag>>,
                response: Response<ArrayList<DeviceTag>>
            ) {
                dismissLoading()
                isFirstIn = false
                if (response.isSuccessful) {
                    stateView?.showContent()
                    // A successful reply with no body shows the content state but builds no tabs,
                    // leaving hasTag false.
                    response.body()?.let { setupTags(it) }
                } else {
                    stateView?.showError()
                }
            }

        })
    }

    /**
     * After logout succeeds, clears the saved user keys, unbinds the push account and alias,
     * empties saved devices and returns to MainActivity.
     */
    private fun logout() {

        IFlyHome.logout(object : IFlyHomeLogoutCallback {
            override fun onLogoutFailed(throwable: Throwable?) {
                throwable?.printStackTrace()
                toast("退出登录失败");
            }

            override fun onLogoutSuccess() {
                val preferences = PreferenceManager.getDefaultSharedPreferences(this@AddDeviceActivity)
                val edit = preferences.edit()
                edit.remove("userInfo")
                edit.remove("has_bind_account")
                edit.apply()

                val pushService = PushServiceFactory.getCloudPushService()
                val callback = SimpleCommonCallback()
                pushService.unbindAccount(callback)
                pushService.removeAlias(null, callback)

                val storage = DevicesStorage[this@AddDeviceActivity]
                storage.saveDevices(null)

                startHomeActivity()
            }
        })

    }

    /**
     * Uses the pager's current item, or position 1 when there is no pager, as the key into
     * fragments.
     */
    private fun refreshFragmentData() {
        var position = 1
        viewPager?.let { position = it.currentItem }
        fragments.get(position).refreshData()
    }

    /**
     * The first tag gets a background with a different top-left corner, and every other tag gets
     * the plain page background. The pager jumps to the page without smooth scrolling.
     */
    private fun selectedItem(tag: DeviceTag, position: Int) {
        if (position == 0) {
            viewPager?.setBackgroundResource(R.drawable.bg_device_page_topleft_corner)
        } else {
            viewPager?.setBackgroundResource(R.drawable.bg_device_page)
        }
        viewPager?.setCurrentItem(position, false)
    }

    /**
     * The tag adapter is created and attached only on the first call; later calls reuse it and
     * only notify it of changes.
     */
    private fun setupTags(items: ArrayList<DeviceTag>) {
        tagAdapter = tagAdapter.let {
            if (it == null) {
                val newAdapter = DeviceTagAdapter(items) { tag, position ->
                    selectedItem(tag, position)
                }
                tagList?.adapter = newAdapter
                newAdapter
            } else {
                it.notifyDataSetChanged()
                it
            }
        }
        hasTag = true

        // A new pager adapter is built on each call, so its fragments are created again and put
        // back into fragments.
        val pagerAdapter = TagPagerAdapter(items, this)
        viewPager?.adapter = pagerAdapter
        // Opens on the second tag. For example, with tags [A, B, C] the page for B is shown first.
        viewPager?.setCurrentItem(1, false)
    }

    private fun showLoading() {
        mainContent?.isVisible = false
        loadingView?.isVisible = true
        loadingView?.start()
    }

    /**
     * With CLEAR_TOP, an existing MainActivity in the task is brought forward and the activities
     * above it are closed.
     */
    private fun startHomeActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
    }

    /**
     * LifecycleController gets the first chance to handle back; the default behaviour runs only if
     * it returns false.
     */
    override fun onBackPressed() {
        if (!LifecycleController.get().resolveBackPressed(this)) {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val window = window

        // The light status bar flag exists only from API 23, so older devices get just the layout
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            //设置全屏
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        setContentView(R.layout.activity_add_device)
        mainContent = findViewById(R.id.main_content)
        viewPager = findViewById(R.id.view_pager)
        stateView = findViewById(R.id.state_view)
        loadingView = findViewById(R.id.loading_view)
        tagList = findViewById(R.id.tag_list)
        // Only the inflated state with status 1, whose layout holds btn_refresh, gets a retry
        // listener.
        stateView?.setOnInflateListener(object : StateView.OnInflateListener {
            override fun onInflate(status: Int, view: View) {
                if (status == 1) {
                    val btnRefresh = view.findViewById<TextView>(R.id.btn_refresh)
                    btnRefresh.setOnClickListener {
                        stateView?.showLoading()
                        if (!hasTag) {
                            getDeviceTags()
                        } else {
                            refreshFragmentData()
                        }
                    }
                }
            }
        })
        // Swiping is turned off, so pages change only through selectedItem when a tag is picked.
        viewPager?.isUserInputEnabled = false
        val viewpager = findViewById<InterceptLoopingViewPager>(R.id.viewpager)
        viewpager?.offscreenPageLimit = 4
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        findViewById<LinearLayout>(R.id.search_view).setOnClickListener {
            startActivity(Intent(this, SearchDeviceActivity::class.java))
        }
        // BIND_AUTO_CREATE starts the service if needed, and bleService stays null until
        // onServiceConnected runs.
        bindService(Intent(this, BleService::class.java), bleServiceConnection, BIND_AUTO_CREATE)
        findViewById<ImageView>(R.id.iv_scan).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@AddDeviceActivity, ScanActivity::class.java))
            }
        })
        // The loading view stays up until getDeviceTags reaches dismissLoading from either
        // callback.
        showLoading()

        getDeviceTags()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the scan only if one is running, then clears BleDeviceStorage and unbinds. This
        // must match the bindService call made in onCreate.
        if (bleService?.isScanning() == true) {
            bleService?.stopScan()
        }
        BleDeviceStorage.clear(false)
        unbindService(bleServiceConnection)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The home button is sent through onBackPressed so LifecycleController can handle it; the
        // super call still runs afterwards.
        if (item?.itemId == android.R.id.home) onBackPressed()
        return super.onOptionsItemSelected(item)
    }

    override fun onStart() {
        super.onStart()
        // Does nothing on the first start, because the service has not connected yet;
        // onServiceConnected starts that scan.
        bleService?.startScan()

    }

    fun showContent() {
        stateView?.showContent()
    }

    fun showError() {
        stateView?.showError()
    }

    inner class TagPagerAdapter(val items: ArrayList<DeviceTag>, activity: FragmentActivity) : FragmentStateAdapter(activity){
        /**
         * Each fragment it creates is stored under its position, replacing any fragment stored
         * there before.
         */
        override fun createFragment(position: Int): Fragment {
            val tag = items[position]
            val newInstance = DeviceFragment.newInstance(tag.tag)
            fragments.put(position, newInstance)
            return newInstance
        }

        override fun getItemCount(): Int = items.size

    }

    private val bleServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder of any other type leaves bleService null, so the scan calls after it do
            // nothing.
            bleService = (service as? BleService.BleServiceBinder)?.service
            bleService?.startScan()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bleService = null
        }

    }

    companion object {
        const val AP_WAY = 6
        const val BLUETOOTH_WAY = 3
        const val BLUETOOTH_WAY_2 = 5
        const val EXIT_APP = 10323;
        const val QR_CODE_WAY = 2
        const val SMART_CONFIG_WAY = 1
        const val SOUND_WAY = 4;
        private const val TAG = "AddDeviceActivity"
        /**
         * A null context starts nothing.
         */
        fun start(context: Context?) {
            context?.startActivity(Intent(context, AddDeviceActivity::class.java))
        }

    }
}
