/*
 * Shows one tag's playback history for the currently selected device as a paged list, fetched with
 * IFlyHome.loadPlaybackRecord and parsed by Gson into ResponseResult<LatestRecord>. onViewCreated
 * finds the views, reads tagId from the arguments and builds the adapter. onLazyInitView then
 * shows loading and requests page 1, and the scroll listener asks for later pages, with
 * currentPage, isLoading and totalCount tracking progress. Adapter callbacks play a record on the
 * device or open a bottom sheet for deleting it or opening its album. Between onStart and onStop
 * the fragment listens on EventBus for MusicState updates and moves the playing record to the top,
 * reloading when that record is not in the list.
 */
package com.iflytek.home.app.main.latest

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.stateview.StateView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.OnLoadMoreListener
import com.iflytek.home.app.extensions.dp2Px
import com.iflytek.home.app.main.BaseFragment
import com.iflytek.home.app.main.album.AlbumActivity
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.LatestRecord
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.ResponseResult
import com.iflytek.home.app.model.Song
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.widget.InsetDividerDecoration
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import com.google.gson.reflect.TypeToken
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import retrofit2.Response
import retrofit2.Call

class LatestMediaFragment : BaseFragment(), View.OnClickListener {

    /**
     * -1 means no tag, and loadPlaybackRecords returns early on -1 or null; onViewCreated fills it
     * from the "tagId" argument, with -1 as the default.
     */
    private var tagId: Int? = -1

    /**
     * 1-based page number sent with each request: a clearing load resets it to 1, load-more
     * increments it, and a failed request for a later page steps it back.
     */
    private var currentPage: Int = 1

    private lateinit var recyclerView: RecyclerView
    private lateinit var stateView: StateView
    private var adapter: LatestMediaAdapter? = null
    /**
     * Total reported by the last parsed response; load-more stops once the adapter holds this many
     * items.
     */
    private var totalCount: Int = 0
    /**
     * Set before a request is sent and cleared when it answers; it blocks load-more and the reload
     * in stickLatestPlayingItem while a request is pending.
     */
    private var isLoading: Boolean = false
    private lateinit var playAll: LinearLayout

    companion object {
        /**
         * Puts tagId in the arguments under the key that onViewCreated reads back.
         */
        fun newInstance(tagId: Int): LatestMediaFragment {
            val bundle = bundleOf(
                "tagId" to tagId
            )
            val fragment = LatestMediaFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_latest_media, container, false)
    }

    /**
     * Uses stateView, playAll, recyclerView and tagId, so it needs the assignments made in
     * onViewCreated.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // show loading
        stateView.showLoading()
        if (tagId != -1) {
            // Tag 3 hides the play-all bar and turns on covers in the adapter; every other tag
            // keeps play-all and gets a 0.5dp divider inset 20dp from the start.
            if (tagId == 3) {
                playAll.visibility = View.GONE
                adapter?.isShowCover(true)
            } else {
                playAll.visibility = View.VISIBLE
                val decoration = InsetDividerDecoration(
                    dp2Px(0.5f).toInt(),
                    Color.parseColor("#E6E6E6"), LinearLayout.VERTICAL
                )
                decoration.setStartPadding(dp2Px(20))
                recyclerView.addItemDecoration(decoration)
            }
            loadPlaybackRecords(tagId)
        }
    }

    /**
     * EventBus delivers to this method only while the fragment is registered, which is from
     * onStart to onStop.
     */
    @Subscribe
    fun onMusicStateUpdated(musicState: MusicState?) {
        stickLatestPlayingItem(musicState)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Reports this page's tagId to a LatestPlaybackActivity host. It then re-sorts from the stored
     * state, because updates posted while unregistered are not delivered.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        if (requireActivity() is LatestPlaybackActivity) {
            tagId?.let {
                val activity = requireActivity() as LatestPlaybackActivity
                activity.updateCurrentTagId(it)
            }
        }
        stickLatestPlayingItem(MusicStateStore.getMusicState())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recycler_view)
        stateView = view.findViewById(R.id.state_view)
        playAll = view.findViewById(R.id.play_all)
        playAll.setOnClickListener(this)
        view.findViewById<View>(R.id.multi_select).setOnClickListener(this)
        stateView.setOnInflateListener { position, inflated ->
            // 0: empty view, 1: retry view
            if (position == 0) {
                val tv = inflated.findViewById<TextView>(R.id.tv_empty)
                tv.text = "你还没有播放记录"
            } else if (position == 1) {
                val reload = inflated.findViewById<View>(R.id.reload)
                // Retry clears the finished flag so paging can resume, then starts a fresh load
                // from page 1.
                reload.setOnClickListener {
                    adapter?.loadingFinish(false)
                    stateView.showLoading()
                    loadPlaybackRecords(tagId)
                }
            }
        }

        tagId = arguments?.getInt("tagId", -1)

        // The first callback plays the tapped record, the second opens its bottom sheet, and the
        // third has an empty body.
        adapter = LatestMediaAdapter({ latestRecord, position ->
            playRecord(latestRecord, position)
        }, { latestRecord, position ->
            showBottomDialog(latestRecord, position)
        }, {

        })

        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(OnLoadMoreListener(object : OnLoadMoreListener.Callback {
            override fun onLoadMore() {
                val size = adapter?.items?.size ?: 0
                // Example: totalCount 25, 20 items held, no request pending and not finished, so
                // currentPage goes from 2 to 3 and the page is appended without clearing.
                if (!isLoading && size < totalCount && adapter != null && !adapter!!.isLoadingFinish()) {
                    currentPage++
                    loadPlaybackRecords(tagId, false)
                }
            }
        }))
    }

    /**
     * Both methods clear the finished flag and reload from page 1, replacing the current list.
     */
    fun onDataSetChange(ids: ArrayList<Int>) {
        adapter?.loadingFinish(false)
        loadPlaybackRecords(tagId)
    }

    fun updateRecords() {
        adapter?.loadingFinish(false)
        loadPlaybackRecords(tagId)
    }

    /**
     * With clear true, it loads page 1, replaces the items and drives the StateView; with clear
     * false, it appends currentPage and leaves the StateView alone on failure. With no selected
     * device it returns before setting isLoading.
     */
    private fun loadPlaybackRecords(tagId: Int?, clear: Boolean = true) {
        val context = context
        if (tagId == null || tagId == -1 || context == null) {
            return
        }
        if (clear) currentPage = 1
        val deviceId = DevicesStorage.get(context).currentSelectedDevice?.deviceId
            ?: return
        isLoading = true
        IFlyHome.loadPlaybackRecord(deviceId, tagId, currentPage, object : ResponseCallback {
            // Stepping the page back means the next scroll asks for the same page again; only a
            // clearing load switches to the retry view.
            override fun onFailure(call: Call<String?>, t: Throwable) {
                t.printStackTrace()
                isLoading = false
                if (currentPage > 1) {
                    currentPage--
                }
                if (clear) {
                    // show retry
                    stateView.showRetry()
                }
            }

            override fun onResponse(response: Response<String?>) {
                // Returns before touching any view once the fragment is detached.
                if (this@LatestMediaFragment.context == null || !isAdded) {
                    return
                }
                isLoading = false
                if (response.isSuccessful()) {
                    val body = response.body()
                    val type = object : TypeToken<ResponseResult<LatestRecord>>() {}.type
                    val result = Gson().fromJson<ResponseResult<LatestRecord>>(body, type)
                    if (result != null) {
                        totalCount = result.total
                        // An empty page shows the empty view only on a clearing load; an empty
                        // appended page keeps what is already listed.
                        if (result.result.isNullOrEmpty() && clear) {
                            // show empty
                            stateView.showEmpty()
                        } else {
                            // show content
                            stateView.showContent()
                            setupRecyclerView(result.result, clear)
                        }
                        // more pages may follow, so loading is not finished yet
                        if ((adapter?.items?.size != totalCount && totalCount >= 10) &&
                            (!result.result.isNullOrEmpty() || clear)
                        ) {
                            // Paging stays open while the adapter count differs from totalCount,
                            // totalCount is at least 10, and the page had items or was a clearing
                            // load. Example: total 25 with 20 held returns here; a total of 8 or
                            // an empty appended page falls through to finished.
                            return
                        }
                        // Once finished, load-more stays off until a reload path calls
                        // loadingFinish(false).
                        adapter?.loadingFinish(true)
                    }
                } else {
                    // An HTTP error gets the same rollback and retry handling as a network
                    // failure.
                    if (currentPage > 1) {
                        currentPage--
                    }
                    if (clear) {
                        stateView.showRetry()
                    }
                }
            }
        })
    }

    private fun setupRecyclerView(results: ArrayList<LatestRecord>?, clear: Boolean) {
        // An empty result leaves the adapter's items untouched.
        if (results.isNullOrEmpty()) {
            return
        }
        // clear is handed to the adapter, and the whole list is redrawn afterwards.
        adapter?.setItems(results, clear)
        adapter?.notifyDataSetChanged()
    }

    /**
     * Asks the device to play the record under the current tagId. A missing context, tag, device,
     * musicId or sourceType ends it silently. Success toasts the music name; an error body is
     * shown through ErrorResponse.
     */
    private fun playRecord(latestRecord: LatestRecord, position: Int) {
        val context = context
        if (context == null || !isAdded) {
            return
        }
        val tagId = tagId ?: return
        val deviceId = DevicesStorage.get(context).currentSelectedDevice?.deviceId
            ?: return
        val musicId = latestRecord.musicId ?: return
        val sourceType = latestRecord.sourceType ?: return
        IFlyHome.playRecord(deviceId, tagId, musicId, sourceType, object : ResponseCallback {
            override fun onFailure(call: Call<String?>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String?>) {
                val context = this@LatestMediaFragment.context
                if (context == null || !isAdded) {
                    return
                }
                if (response.isSuccessful()) {
                    context.toast("播放《${latestRecord.musicName}》")
                } else {
                    ErrorResponse.showMessage(context, response.errorBody()?.string())
                }
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun showBottomDialog(latestRecord: LatestRecord, position: Int) {
        val context = context
        if (context == null || !isAdded) {
            return
        }
        val view = LayoutInflater.from(context).inflate(R.layout.bottom_latest_dialog, null)
        val dialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
        val tvTitle: TextView = view.findViewById(R.id.tv_title)
        val albumContent: View = view.findViewById(R.id.album_content)
        view.findViewById<View>(R.id.btn_close).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.btn_delete).setOnClickListener {
            deleteRecord(latestRecord, position)
            dialog.dismiss()
        }
        val musicArtist = latestRecord.musicArtist
        val text = if (musicArtist.isNullOrEmpty()) {
            latestRecord.musicName
        } else {
            latestRecord.musicName + " - " + latestRecord.musicArtist
        }
        tvTitle.text = text
        albumContent.visibility = if (!latestRecord.albumId.isNullOrEmpty()) View.VISIBLE else View.GONE
        albumContent.setOnClickListener {
            openAlbum(latestRecord)
            dialog.dismiss()
        }
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Only musicId is required; the other Song fields are copied from the record even when null.
     */
    private fun openAlbum(latestRecord: LatestRecord) {
        val context = context
        if (context == null || !isAdded) {
            return
        }
        val albumId = latestRecord.albumId
        val business = latestRecord.business
        val musicName = latestRecord.musicName
        val musicArtist = latestRecord.musicArtist
        val sourceType = latestRecord.sourceType
        val musicId = latestRecord.musicId ?: return
        val song = Song(id = musicId, name = musicName, artist = musicArtist, sourceType = sourceType, business = business, albumId = albumId)
        AlbumActivity.start(context, song, 10002)
    }

    /**
     * Sends a single-id delete. On success it removes the item locally, using the position
     * captured when the sheet was opened.
     */
    private fun deleteRecord(latestRecord: LatestRecord, position: Int) {
        val playRecordIds = arrayListOf<Int>()
        playRecordIds.add(latestRecord.id)
        IFlyHome.deleteRecord(playRecordIds, object : ResponseCallback {
            override fun onFailure(call: Call<String?>, t: Throwable) {
                t.printStackTrace()
                context?.toast(R.string.cannot_visit_server)
            }

            override fun onResponse(response: Response<String?>) {
                if (context == null || !isAdded) {
                    return
                }
                if (response.isSuccessful()) {
                    context?.toast("删除成功")
                    updateDataSet(latestRecord, position)
                } else {
                    ErrorResponse.showMessage(context!!, response.errorBody()?.string())
                }
            }
        })
    }

    /**
     * While music is playing, it moves the first item whose musicId matches the playing id to
     * index 0, so [A, B, C] with C playing becomes [C, A, B]. When nothing is playing it only
     * redraws.
     */
    private fun stickLatestPlayingItem(musicState: MusicState?) {
        if (musicState?.playState?.playing == true) {
            val items = adapter?.items ?: return
            var latestRecord: LatestRecord? = null
            for (item in items) {
                if (item.musicId == musicState?.music?.id) {
                    latestRecord = item
                    break
                }
            }
            // When the playing track is not listed, it refreshes from page 1 unless a request is
            // already pending.
            if (latestRecord == null) {
                if (!isLoading) {
                    adapter?.loadingFinish(false)
                    loadPlaybackRecords(tagId)
                }
                return
            }
            items.remove(latestRecord)
            items.add(0, latestRecord)
            adapter?.notifyDataSetChanged()
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Removes the record by equality, then rebinds the rows after it so their positions stay
     * current. Example: 5 items with position 1 deleted leaves 4, so rows 1 to 3 are rebound.
     */
    private fun updateDataSet(latestRecord: LatestRecord, position: Int) {
        val items = adapter?.items
        if (items.isNullOrEmpty()) {
            return
        }
        items.remove(latestRecord)
        adapter?.notifyItemRemoved(position)
        if (position < (adapter?.itemCount ?: -1)) {
            adapter?.notifyItemRangeChanged(position, adapter!!.itemCount - position)
        }
    }

    /**
     * Multi-select hands the current items to MultiSelectActivity through LatestRecordStorage,
     * passing whether tagId is 3. Play-all plays the first item, if there is one.
     */
    override fun onClick(v: View?) {
        val viewId = v?.id
        if (viewId == R.id.multi_select) {
            val context = context
            if (context == null || !isAdded) {
                return
            }
            val records = adapter?.items
            LatestRecordStorage.setItems(records)
            MultiSelectActivity.start(context, (tagId == 3))
        } else if (viewId == R.id.play_all) {
            val item = adapter?.getItem(0)
            if (item  != null) {
                playRecord(item, 0)
            }
        }
    }
}
