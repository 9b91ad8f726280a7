/*
 * Shows a three-column grid of products for one tag, loaded page by page from DeviceApi. Tapping a
 * product opens a network-configuration screen chosen by its first model's connectWay.
 * onViewCreated reads the tag from the arguments set by newInstance and requests page 1. A scroll
 * listener then moves currentPage forward and requests more pages, and each successful response is
 * passed to setupRecyclerView, which creates or extends the adapter. The network callbacks and the
 * scroll listener share isLoading, total and currentPage, which decide whether another page may be
 * requested.
 */
package com.iflytek.home.app.device.add

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.R
import com.iflytek.home.app.api.DeviceApi
import com.iflytek.home.app.device.WaitDeviceSmartConfigActivity
import com.iflytek.home.app.device.config.net.ap.InputWifiMessageActivity
import com.iflytek.home.app.device.config.net.ble2.WaitDeviceBluetoothActivity2
import com.iflytek.home.app.device.config.net.bluetooth.WaitDeviceBluetoothActivity
import com.iflytek.home.app.device.config.net.sound.WaitSoundConfigActivity
import com.iflytek.home.app.device.scan.WaitDeviceScanActivity
import com.iflytek.home.app.extensions.OnLoadMoreListener
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.model.ProductItem
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.view.LoadingView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.util.ArrayList

class DeviceFragment : Fragment() {

    /**
     * Filled by a safe cast in onViewCreated, so it stays null under any other host; then no
     * request is made and item taps do nothing.
     */
    private var activity: AddDeviceActivity? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: ProductItemAdapter? = null
    private var loadingView: LoadingView? = null
    private var emptyView: View? = null
    /**
     * Product count reported by the last successful response; it is compared with the adapter size
     * to decide whether more pages remain.
     */
    private var total: Int = 0
    /**
     * Set before each request and cleared in both callbacks, so onLoadMore cannot start a second
     * request while one is running.
     */
    private var isLoading: Boolean = false
    private var currentDeviceTag: String? = null
    /**
     * One-based page index; it is raised before a load-more request and lowered again when that
     * request fails.
     */
    private var currentPage = 1

    /**
     * Resets the "already_tts_prompt" flag in the default shared preferences before a
     * configuration screen opens; it does nothing once the fragment is detached.
     */
    private fun clearTtsPromptState() {
        val activity = this.activity
        if (activity != null && isAdded) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val edit = sharedPreferences.edit()
            edit.putBoolean("already_tts_prompt", false)
            edit.apply()
        }
    }

    /**
     * Acts only while the view is visible, so calling it again, or before showLoading, has no
     * effect.
     */
    private fun dismissLoading() {
        val loadingView = loadingView
        if (loadingView != null) {
            if (loadingView.visibility == View.VISIBLE) {
                loadingView.isVisible = false
                loadingView.stop()
            }
        }
    }

    /**
     * Returns null when there is no AddDeviceActivity host or the fragment is detached, and
     * loadTagDetail then sends no request.
     */
    private fun getDeviceApi(): DeviceApi? {
        val activity = activity
        if (activity != null && isAdded) {
            return HomeApplication.from(activity)
                .createApi(DeviceApi::class.java)
        }
        return null
    }

    /**
     * Requests page currentPage of the tag asynchronously; results arrive on the callbacks below.
     */
    private fun loadTagDetail(tag: String) {
        isLoading = true
        val deviceApi = getDeviceApi()
        if (deviceApi != null) {
            val call = deviceApi.getTagDetail(tag, currentPage)
            if (call != null) {
                call.enqueue(object : Callback<ProductItem> {
                    override fun onFailure(call: Call<ProductItem>, t: Throwable) {
                        t.printStackTrace()
                        isLoading = false
                        // Callbacks can arrive after the fragment has left its activity; this
                        // check drops them so no views or host methods are touched.
                        val context = context
                        if (context != null && isAdded) {
                            // A failed later page is rolled back so the next scroll retries it: if
                            // page 3 fails, currentPage returns to 2 and the next onLoadMore asks
                            // for 3 again. Only a failed first page shows the host's error state.
                            if (currentPage > 1) {
                                currentPage--
                            } else {
                                activity?.showError()
                            }
                            dismissLoading()
                        }
                    }

                    override fun onResponse(call: Call<ProductItem>, response: Response<ProductItem>) {
                        val context = context
                        if (context != null && isAdded) {
                            isLoading = false
                            dismissLoading()
                            if (response.isSuccessful) {
                                activity?.showContent()
                                val body = response.body()
                                // A missing body counts as total 0, which leads to the empty view.
                                total = body?.total ?: 0
                                // Items with a total of 0 still show the empty view, because both
                                // conditions must hold to fill the grid.
                                if (body?.items != null && total > 0) {
                                    val emptyView = emptyView
                                    emptyView?.isVisible = false
                                    setupRecyclerView(body.items!!)
                                } else {
                                    val emptyView = emptyView
                                    emptyView?.isVisible = true
                                }
                            } else {
                                // An HTTP error status gets the same page rollback or error state
                                // as a network failure.
                                if (currentPage > 1) {
                                    currentPage--
                                } else {
                                    activity?.showError()
                                }
                            }
                        }
                    }
                })
            }
        }
    }

    private fun onItemClick(product: Product) {
        val activity = activity
        if (activity != null) {
            val models = product.models
            if (models != null && models.isNotEmpty()) {
                // Only the first model's connectWay picks the screen. Values 1 to 6 each map to
                // one activity, and every mapped case clears the TTS prompt flag first.
                val intent = when (models[0].connectWay) {
                    1 -> {
                        clearTtsPromptState()
                        val intent = Intent(activity, WaitDeviceSmartConfigActivity::class.java)
                        intent.putExtra("type", "")
                        intent
                    }
                    2 -> {
                        clearTtsPromptState()
                        Intent(activity, WaitDeviceScanActivity::class.java)
                    }
                    3 -> {
                        clearTtsPromptState()
                        Intent(activity, WaitDeviceBluetoothActivity::class.java)
                    }
                    4 -> {
                        clearTtsPromptState()
                        Intent(activity, WaitSoundConfigActivity::class.java)
                    }
                    5 -> {
                        clearTtsPromptState()
                        Intent(activity, WaitDeviceBluetoothActivity2::class.java)
                    }
                    6 -> {
                        clearTtsPromptState()
                        Intent(activity, InputWifiMessageActivity::class.java)
                    }
                    else -> {
                        // An unknown connectWay shows a toast and returns before any intent is
                        // built or the prompt flag is cleared.
                        toast(activity, "当前应用版本暂不支持此配网方式，请升级到新版客户端")
                        return
                    }
                }
                // Every target screen receives the tapped product under the "product" extra.
                intent.putExtra("product", product)
                startActivity(intent)
            } else {
                toast(activity, "该设备没有配置任何配网方式")
            }
        }
    }

    /**
     * The first page creates the adapter and attaches it; later pages are appended to it. The
     * adapter size minus one counts products without the final full-width row. For example, with
     * total 25, a size of 26 gives 25 >= 25, so loadingFinish(true) marks the end.
     */
    private fun setupRecyclerView(items: ArrayList<Product>) {
        if (adapter == null) {
            adapter = ProductItemAdapter { onItemClick(it) }
            adapter?.setItems(items)
            recyclerView?.adapter = adapter
        } else {
            adapter?.addItems(items)
            adapter?.notifyDataSetChanged()
        }
        if ((adapter?.getItemCount() ?: 0) - 1 >= total) {
            adapter?.loadingFinish(true)
        }
    }

    private fun showLoading() {
        loadingView?.isVisible = true
        loadingView?.start()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_devices, container, false)
    }

    /**
     * The host and views are only read here, so every member that uses them stays inert until the
     * view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity = getActivity() as? AddDeviceActivity
        recyclerView = view.findViewById(R.id.recycler_view)
        loadingView = view.findViewById(R.id.loading_view)
        emptyView = view.findViewById(R.id.empty_view)

        currentDeviceTag = arguments?.getString(EXTRA_TAG)
        val tag = currentDeviceTag
        // A null or empty tag loads nothing and never shows the loading view.
        if (!tag.isNullOrEmpty()) {
            showLoading()
            loadTagDetail(tag)
        }
        recyclerView?.addOnScrollListener(OnLoadMoreListener(object : OnLoadMoreListener.Callback {
            override fun onLoadMore() {
                // Another page is requested only while fewer products than total are shown and no
                // request is running.
                if ((adapter?.getItemCount() ?: 0) - 1 < total && !isLoading) {
                    currentPage++
                    val tag = currentDeviceTag
                    if (!tag.isNullOrEmpty()) {
                        loadTagDetail(currentDeviceTag!!)
                    }
                }
            }
        }))

        val manager = GridLayoutManager(activity, 3)
        recyclerView?.layoutManager = manager
        // The last item spans the whole row
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With no adapter the count is 0, so no position matches and every cell gets a
                // span of 1.
                return if (position + 1 == adapter?.getItemCount() ?: 0) 3 else 1
            }
        }
    }

    /**
     * Requests currentPage again without resetting it and without showing the loading view; a
     * successful result goes through setupRecyclerView, which appends to an existing adapter.
     */
    fun refreshData() {
        val tag = currentDeviceTag
        if (!tag.isNullOrEmpty()) {
            loadTagDetail(tag)
        }
    }

    companion object {
        private const val EXTRA_TAG = "tag"

        /**
         * The tag, even if null, is stored under EXTRA_TAG; a null or empty tag gives a fragment
         * that never loads.
         */
        fun newInstance(tag: String?): DeviceFragment {
            return DeviceFragment().apply {
                arguments = bundleOf(
                    EXTRA_TAG to tag
                )
            }
        }
    }
}
