/*
 * Shows one tag's collection for the currently selected device, split into a single-song list and
 * an album list that are hosted as two child fragments. The view model must exist from
 * onCreateView before onLazyInitView reads the tag id, starts the first load and registers both
 * LiveData observers in handleResult. Each load goes through loadData, which records shouldClear
 * so the loader observer knows whether to rebuild the children or push fresh lists into the
 * existing ones. The sync row starts a sync through the view model, and the async observer and the
 * EventBus subscriber update its label. Tab clicks record collectionType, which multiSelected uses
 * to choose which list to hand to the multi-select screen.
 */
package com.iflytek.home.app.main.collection

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.Observer

import com.github.nukc.stateview.StateView
import com.iflytek.home.app.R
import com.iflytek.home.app.model.CollectionSong
import com.iflytek.home.app.model.CollectionV3
import com.iflytek.home.app.model.SyncResult
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.view.LoadingView

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import kotlin.Result

import me.yokeyword.fragmentation.SupportFragment

import java.util.ArrayList

import org.greenrobot.eventbus.EventBus

import org.json.JSONException
import org.json.JSONObject

class CollectionFragment : SupportFragment() {

    /**
     * Assigned only when the state view inflates the layout containing loading_view, so the start
     * and stop calls use safe calls until then.
     */
    var loadingView: LoadingView? = null

    companion object {

        /**
         * The tag id stored here is read back in onLazyInitView.
         */
        fun newInstance(tagId: Int) = CollectionFragment().apply {
            arguments = bundleOf(Pair("tagId", tagId))
        }

        /**
         * These values are stored in collectionType and passed to the multi-select screen as
         * "collectionType".
         */
        const val TYPE_SINGLE = 0

        const val TYPE_ALBUM = 1

        /**
         * Request code passed to startActivityForResult when the multi-select screen opens.
         */
        private const val REQUEST_MULTI_DELETE = 10323
    }

    /**
     * Stays null until onLazyInitView runs, and stays null after it only when the fragment has no
     * arguments. A missing "tagId" key yields -1.
     */
    private var collectionTagId: Int? = null

    private var albumFragment: AlbumFragment? = null

    private var collectionListFragment: CollectionListFragment? = null

    /**
     * Starts at TYPE_SINGLE, matching the single tab being preselected in onViewCreated.
     */
    private var collectionType = 0

    private lateinit var stateView: StateView

    private lateinit var singleTag: TextView

    private lateinit var albumTag: TextView

    private lateinit var multiSelect: LinearLayout

    private lateinit var syncContent: LinearLayout

    /**
     * Overwritten by every loadData call. True makes the next result rebuild the children through
     * setupFragment, and false refreshes their data in place.
     */
    private var shouldClear = true

    /**
     * Holds the last parsed response, or null if parsing failed. multiSelected reads its lists.
     */
    private var collection: CollectionV3? = null

    private lateinit var collectionViewModel: CollectionViewModel

    private lateinit var tvSync: TextView

    private var isSync: Boolean = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Created here rather than in onLazyInitView, because handleResult and loadData both need
        // it.
        collectionViewModel = ViewModelProviders.of(this).get(CollectionViewModel::class.java)
        return LayoutInflater.from(requireActivity())
            .inflate(R.layout.fragment_collection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        stateView = view.findViewById(R.id.state_view)
        singleTag = view.findViewById(R.id.single_tag)
        albumTag = view.findViewById(R.id.album_tag)
        multiSelect = view.findViewById(R.id.multi_select)
        syncContent = view.findViewById(R.id.sync_content)
        tvSync = view.findViewById(R.id.tv_sync)
        // Matches the initial collectionType of TYPE_SINGLE.
        singleTag.isSelected = true
        singleTag.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                collectionType = CollectionFragment.TYPE_SINGLE
                singleTag.isSelected = true
                albumTag.isSelected = false
                showHideFragment(collectionListFragment)
            }
        })

        albumTag.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                collectionType = TYPE_ALBUM
                albumTag.isSelected = true
                singleTag.isSelected = false
                showHideFragment(albumFragment)
            }
        })
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        // Reads the tag id here rather than earlier, so the host activity is told the current tag
        // each time this page is lazily initialised.
        collectionTagId = arguments?.getInt("tagId", -1)
        if (requireActivity() is CollectionActivityV3 && collectionTagId != null) {
            val activity = requireActivity() as CollectionActivityV3
            activity.updateCurrentTagId(collectionTagId!!)
        }
        val id = collectionTagId ?: -1
        // Only positive ids start a load. For example, -1 or 0 skip it, leaving the state view
        // untouched.
        if (id > 0) {
            loadData(id, true)
        }

        multiSelect.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                multiSelected(collectionTagId)
            }
        })

        syncContent.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                isSync = true
                // The outcome arrives through the async observer registered in handleResult.
                collectionViewModel.asyncCollection()
            }
        })

        stateView.setOnInflateListener(object : StateView.OnInflateListener {
            override fun onInflate(viewType: Int, view: View) {
                // Type 1 inflates the layout holding tv_error, whose click retries a full reload.
                // Type 2 inflates the layout holding loading_view, which is captured for start and
                // stop calls.
                if (viewType == 1) {
                    view.findViewById<TextView>(R.id.tv_error)
                        .setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val id = collectionTagId ?: -1
                                if (id > 0) {
                                    loadData(id, true)
                                }
                            }
                        })
                } else if (viewType == 2) {
                    loadingView = view.findViewById(R.id.loading_view)
                }
            }
        })
        // Registers the observers once, bound to this fragment's lifecycle.
        handleResult()
    }

    private fun handleResult() {
        collectionViewModel.loader.observe(this, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                // The spinner stops on both success and failure.
                loadingView?.stop()
                if (t.isSuccess) {
                    stateView.showContent()
                    val data: String? = (if (t.isFailure) null else t.getOrNull()) as String?
                    var collection: CollectionV3? = null
                    // A null or empty body, or malformed JSON (which is logged), leaves collection
                    // null. The content view is still shown, but neither child is created or
                    // updated.
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            collection = Gson()
                                .fromJson(data, CollectionV3::class.java)
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }
                    this@CollectionFragment.collection = collection
                    if (collection != null) {
                        // A true sync status shows the row with the in-sync label. A sync result
                        // with a false status changes nothing, and an absent one hides the row.
                        if (collection.syncResult != null && collection.syncResult!!.status) {
                            syncContent.visibility = View.VISIBLE
                            tvSync.text = requireActivity().getString(R.string.in_sync)
                        } else {
                            if (collection.syncResult == null) {
                                syncContent.visibility = View.GONE
                            }
                        }
                        // True after the first load, a retry or a sync-triggered reload, all of
                        // which call loadData with clear set to true. False after
                        // onDataSetChanged.
                        if (shouldClear) {
                            setupFragment(collection)
                        } else {
                            val album = collection.album.collections
                            albumFragment?.onDataSetChanged(album)
                            collectionListFragment?.onDataSetChanged(collection.single.collections)
                        }
                    }
                } else if (t.isFailure) {
                    // The retry view's tv_error click reloads with clear set to true.
                    stateView.showRetry()
                }
            }
        })
        collectionViewModel.async.observe(this, object : Observer<Result<String>> {
            override fun onChanged(t: Result<String>) {
                if (t.isSuccess) {
                    val data: String? =
                        (if (t.isFailure) null else t.getOrNull()) as String?
                    val res = try {
                        // A null or invalid body becomes an empty object, so the lookup below
                        // returns null and the label is left unchanged.
                        JSONObject(data ?: "")
                    } catch (e: JSONException) {
                        JSONObject()
                    }
                    // The sync status is nested under this key. It is re-serialised to a string so
                    // Gson can map it onto SyncResult.
                    val syncResultObj = res.optJSONObject("kugou_sync_result")
                    var syncResult: SyncResult? = null
                    val syncData = syncResultObj?.toString()
                    if (!TextUtils.isEmpty(syncData)) {
                        try {
                            syncResult = Gson()
                                .fromJson(syncData, SyncResult::class.java)
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }
                    // Only a true status switches the label to in-sync. A false or missing status
                    // leaves it as it was.
                    if (syncResult != null && syncResult.status) {
                        tvSync.text = requireActivity().getString(R.string.in_sync)
                    }
                } else if (t.isFailure) {
                    // On failure the label returns to its idle text, and the error message is
                    // shown only when it is non-empty.
                    tvSync.text = requireActivity().getString(R.string.sync)
                    val err = t.exceptionOrNull()
                    val message = err?.message
                    if (!message.isNullOrEmpty()) {
                        toast(requireActivity(), message)
                    }
                }
            }
        })
    }

    fun loadData(tagId: Int, clear: Boolean) {
        val activity = requireActivity()

        // Without a selected device or a device id, this returns silently: no loading view appears
        // and shouldClear keeps its previous value.
        val selectedDevice = DevicesStorage.get(activity).currentSelectedDevice ?: return
        val deviceId = selectedDevice.deviceId ?: return

        // Only full reloads replace the content with the loading state. Background refreshes keep
        // the current lists visible.
        if (clear) {
            stateView.showLoading()
            loadingView?.start()
        }
        // Set before the request so the loader observer applies the result in the matching mode.
        shouldClear = clear
        collectionViewModel.loadCollection(deviceId, tagId);
    }

    private fun setupFragment(collection: CollectionV3) {
        val collectionId = collectionTagId ?: -1
        // The -1 fallback makes this return without creating any children.
        if (collectionId < 0) return

        collectionListFragment = CollectionListFragment().apply {
            arguments = bundleOf(
                Pair("collections", collection.single.collections),
                Pair("tagId", collectionId)
            )
        }
        albumFragment = AlbumFragment().apply {
            arguments = bundleOf(
                Pair("collections", collection.album.collections),
                Pair("tagId", collectionId)
            )
        }

        // Both children are attached to R.id.fragment. Index 0 shows the single-song list first,
        // and the album fragment starts hidden.
        loadMultipleRootFragment(
            R.id.fragment,
            0,
            collectionListFragment,
            albumFragment
        )
    }

    /**
     * 收藏歌曲发生变化，维护Fragment显示
     */
    fun onDataSetChanged(tagId: Int) {
        // Refreshes without the loading state, so the observer updates both children in place
        // instead of replacing them.
        loadData(tagId, false)
    }

    private fun multiSelected(tagId: Int?) {
        val activity = requireActivity()
        var list: ArrayList<CollectionSong>? = null
        // Any type other than TYPE_SINGLE uses the album list.
        if (collectionType == TYPE_SINGLE) {
            collection?.let {
                list = it.single.collections
            }
        } else {
            collection?.let {
                list = it.album.collections
            }
        }
        // Nothing opens when no collection has been parsed or when the chosen list is empty.
        if (list == null || list!!.isEmpty()) return
        val intent = Intent(activity, MultiSelectCollectionActivity::class.java)
        intent.putExtra("data", list)
        intent.putExtra("tagId", tagId)
        intent.putExtra("collectionType", collectionType)
        startActivityForResult(intent, REQUEST_MULTI_DELETE)
        requireActivity().overridePendingTransition(
            R.anim.activity_open_enter,
            R.anim.activity_open_exit
        )
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        // Pairs with the register call in onSupportVisible, so onSyncFinished only receives events
        // while this page is visible.
        EventBus.getDefault().unregister(this)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Re-reports the tag id on every return to visibility, so the host activity tracks the
        // page being shown.
        if (requireActivity() is CollectionActivityV3 && collectionTagId != null) {
            val activity = requireActivity() as CollectionActivityV3
            activity.updateCurrentTagId(collectionTagId!!)
        }
        EventBus.getDefault().register(this)
    }

    /**
     * Delivered on the main thread, which lets the handler touch views directly.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = org.greenrobot.eventbus.ThreadMode.MAIN)
    fun onSyncFinished(syncResult: SyncResult) {
        tvSync.text = requireActivity().getString(R.string.sync)
        toast(requireActivity(), syncResult.message.toString())
        // A false status triggers a full reload. Unlike the other reload paths, this check also
        // accepts a tag id of 0.
        if (!syncResult.status) {
            val tagId = collectionTagId ?: -1
            if (tagId >= 0) {
                loadData(tagId, true)
            }
        }
    }

}
