/*
 * Shows a checkable list of collected songs or albums and deletes the checked ones from a
 * collection tag. onCreate reads the list, tag id, type and scroll position from the launching
 * intent. It puts the list into one of two adapters, chosen by collectionType, and pre-checks one
 * item if given. Item state changes and the select-all toggle both recompute the delete button's
 * label and enablement. Confirming deletion calls IFlyHome.deleteCollected; on success the
 * remaining items go out as a sticky EventBus event and the activity finishes. unlikeSource is a
 * separate path that removes a whole source and reports back through setResult and the codes in
 * the companion.
 */
package com.iflytek.home.app.main.collection

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.DefaultItemAnimator
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.dp2Px
import com.iflytek.home.app.model.CollectionSong
import com.iflytek.home.app.model.CollectionSource
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.MultiSelectAction
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.view.OnItemStateChangedListener
import com.iflytek.home.app.widget.InsetDividerDecoration
import com.iflytek.home.app.widget.ProgressDialog
import com.iflytek.home.app.widget.WarningActionDialog
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import com.iflytek.home.sdk.model.CollectionBody
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.google.gson.JsonParser
import kotlinx.android.synthetic.main.activity_multi_select_collection.*
import org.greenrobot.eventbus.EventBus
import retrofit2.Response
import retrofit2.Call

class MultiSelectCollectionActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "MultiSelectCollection"
        /**
         * Label pattern for the delete button: the base text followed by the checked count in
         * parentheses, e.g. base text with 3 checked gives "text(3)".
         */
        private const val BUTTON_DELETE_TEXT = "%s(%s)"
        /**
         * Set only by unlikeSource after a successful response; RESULT_CANCEL is set by
         * onBackPressed while requestSuccess is still false.
         */
        const val RESULT_SUCCESS = 11001
        const val RESULT_CANCEL = 11002
    }

    /**
     * List used when collectionType is 0 (songs).
     */
    internal val adapter = CollectionAdapterV2()

    /**
     * List used for every other collectionType (albums).
     */
    internal val albumSelectedAdapter = AlbumMultiSelectedAdapter()

    /**
     * Picked in onCreate from DevicesStorage; stays null when the stored device list is null or
     * empty.
     */
    private var currentDevice: UserDeviceV1? = null

    /**
     * Read from the "source" parcelable extra; unlikeSource sends no request while it is null.
     */
    private var source: CollectionSource? = null
    /**
     * Read from the "tagId" extra with default -1; unlikeSongs does nothing while it is null or
     * negative.
     */
    private var tagId: Int? = null

    /**
     * 0 selects songs; most branches treat any other value as albums, but selectAll and the delete
     * confirmation act only on 0 and 1.
     */
    internal var collectionType = 0

    /**
     * Only the dialog from the latest showProgress call is kept, so dismissProgress closes that
     * one alone.
     */
    private var progressDialog: ProgressDialog? = null

    private fun dismissProgress() {
        progressDialog?.dismiss()
    }

    /**
     * Scrolls so that position sits offset pixels from the top. If the RecyclerView has no child
     * views yet, it re-posts itself every 100 ms until at least one child has been laid out.
     */
    private fun offsetCollections(
        position: Int,
        offset: Int = 0
    ) {
        val layoutManager = selectable_collections.layoutManager as LinearLayoutManager
        if (selectable_collections.childCount > 0) {
            layoutManager.scrollToPositionWithOffset(position, offset)
        } else {
            // the list has not been laid out yet, retry a little later
            selectable_collections.postDelayed(object : Runnable {
                override fun run() {
                    offsetCollections(position, offset)
                }

            }, 100)
        }
    }

    /**
     * Toggles select-all on the active adapter by reading the current flag before flipping it.
     * Deselecting clears checkedCollections; selecting only sets the flag and adds nothing to the
     * set here. The button count reflects whatever the set holds afterwards.
     */
    private fun selectAll() {
        when (collectionType) {
            0 -> {
                val selectAll = adapter.isSelectedAll
                adapter.isSelectedAll = !selectAll
                if (selectAll) {
                    adapter.checkedCollections.clear()
                }
                adapter.notifyDataSetChanged()
                // With nothing checked the button stops taking clicks and fades to 40% alpha.
                unlike_songs.isClickable = (adapter.checkedCollections.isNotEmpty())
                unlike_songs.alpha = if (!unlike_songs.isClickable) 0.4f else 1.0f
                if (adapter.checkedCollections.isEmpty()) {
                    unlike_songs.setText(R.string.delete_from_collections)
                } else {
                    unlike_songs.text = String.format(
                        BUTTON_DELETE_TEXT,
                        getString(R.string.delete_from_collections),
                        adapter.checkedCollections.size
                    )
                }
                // selectAll holds the old value: if everything was selected it is now cleared, so
                // the label offers "select all" again.
                select_all.setText(when {
                    selectAll -> R.string.select_all
                    else -> R.string.unselect_all
                })
            }
            1 -> {
                val selectAll = albumSelectedAdapter.isSelectedAll
                albumSelectedAdapter.isSelectedAll = !selectAll
                if (selectAll) {
                    albumSelectedAdapter.checkedCollections.clear()
                }
                albumSelectedAdapter.notifyDataSetChanged()
                unlike_songs.isClickable = (albumSelectedAdapter.checkedCollections.isNotEmpty())
                unlike_songs.alpha = if (!unlike_songs.isClickable) 0.4f else 1.0f
                if (albumSelectedAdapter.checkedCollections.isEmpty()) {
                    unlike_songs.setText(R.string.delete_from_collections)
                } else {
                    unlike_songs.text = String.format(
                        BUTTON_DELETE_TEXT,
                        getString(R.string.delete_from_collections),
                        albumSelectedAdapter.checkedCollections.size
                    )
                }
                select_all.setText(when {
                    selectAll -> R.string.select_all
                    else -> R.string.unselect_all
                })
            }
        }

    }

    /**
     * Each call builds a new dialog, passes a fixed message through its arguments and replaces the
     * stored reference.
     */
    private fun showProgress() {
        val progress = ProgressDialog()
        val args = Bundle()
        args.putString("message", "请稍候")
        progress.arguments = args
        progress.show(supportFragmentManager, "Progress")
        progressDialog = progress
    }

    /**
     * Set only from unlikeSource's response; onBackPressed reads it to decide whether to report
     * RESULT_CANCEL.
     */
    internal var requestSuccess = false


    /**
     * The optional task runs 200 ms after the snackbar appears, not after it hides. unlikeSource
     * uses this to leave the screen while the message is still visible.
     */
    internal fun showSnackBar(text: String, task: Runnable? = null) {
        val snackbar = Snackbar.make(
            multi_select_collection_container,
            text,
            Snackbar.LENGTH_SHORT
        )
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onShown(sb: Snackbar?) {
                multi_select_collection_container.postDelayed(object : Runnable {
                    override fun run() {
                        task?.run()
                    }

                }, 200)
            }

        })
        snackbar.show()
    }


    /**
     * Deletes the given item ids from the tag on the server. On success it filters the current
     * dataSet down to the items whose id is not in ids, e.g. ids a,b,c with ids [b] leaves [a,c].
     * It posts that list as a sticky MultiSelectAction for the tag, then finishes without calling
     * setResult.
     */
    internal fun unlikeSongs(ids: Array<String>) {
        // A null or -1 tag returns before any progress dialog is shown.
        if ((tagId ?: -1) < 0) {
            return
        }
        showProgress()
        // The server-side type string: "single" for songs, "album" for any other collectionType.
        val type = when (collectionType) {
            0 -> "single" // 歌曲
            else -> "album"     // 专辑
        }
        // Only the type, the tag id and a fresh list copy of the ids are passed; the other fields
        // are null.
        val body = CollectionBody(type, null, null, null,
                tagId, null, ArrayList(ids.asList()))
        IFlyHome.deleteCollected(body, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                dismissProgress()
                t.printStackTrace()
                showSnackBar("服务器出了点差错，请稍候再试哦~")
            }

            override fun onResponse(response: Response<String>) {
                dismissProgress()

                when {
                    response.isSuccessful() -> {
                        val songs = when (collectionType) {
                            0 -> adapter.dataSet
                            else -> albumSelectedAdapter.dataSet
                        }
                        val result = ArrayList<CollectionSong>()
                        result.addAll(songs.filter { !ids.contains(it.id) })
                        // tagId cannot be null here because the guard at the top returned for
                        // null.
                        EventBus.getDefault().postSticky(MultiSelectAction(tagId!!, result))
                        finish()
                    }
                    else -> {
                        // The error body is parsed as a Message. If it is empty or not valid JSON,
                        // message stays null and the toast gets no text from it.
                        val jsonError = response.errorBody()?.string()

                        var message: Message? = null

                        if (!TextUtils.isEmpty(jsonError)) {
                            message = try {
                                Gson().fromJson(jsonError, Message::class.java) as Message
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                                null
                            }
                        }

                        Toast.makeText(this@MultiSelectCollectionActivity, message?.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }

    /**
     * Removes the whole source identified by sourceType. The success body or the error body is
     * parsed into a JsonObject; an error body that fails to parse becomes an empty object and
     * falls through to the generic snackbar.
     */
    private fun unlikeSource() {
        val source = this.source ?: return
        showProgress()
        IFlyHome.unlikeSource(source.sourceType, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                val message = "服务器出了点差错，请稍候再试哦~"
                showSnackBar(message)
                dismissProgress()
            }

            override fun onResponse(response: Response<String>) {
                // Stored before parsing, so onBackPressed later skips RESULT_CANCEL and keeps the
                // RESULT_SUCCESS set below.
                requestSuccess = response.isSuccessful()
                val obj: JsonObject = when {
                    response.isSuccessful() -> {
                        val json = response.body()
                        val jsonObj = JsonParser().parse(json).asJsonObject
                        jsonObj
                    }
                    else -> try {
                        val json = response.errorBody()?.string()
                        val jsonObj = JsonParser().parse(json).asJsonObject
                        jsonObj
                    } catch (e: Exception) {
                        e.printStackTrace()
                        JsonObject()
                    }
                }

                // A "message" field is required in both outcomes: on success it is shown and the
                // screen then goes back, on failure it is only shown.
                if (obj.has("message")) {
                    if (response.isSuccessful()) {
                        if (requestSuccess) {
                            val intent = Intent()
                            // The success result carries the source and an empty "data" list.
                            intent.putExtra("source", source)

                            val list = arrayListOf<CollectionSong>()
                            intent.putExtra("data", list)

                            setResult(RESULT_SUCCESS, intent)
                        }
                        val message = obj.get("message").asString
                        showSnackBar(message, object : Runnable {
                            override fun run() {
                                onBackPressed()
                            }
                        })
                    } else {
                        val message = obj.get("message").asString
                        showSnackBar(message)
                    }
                } else {
                    showSnackBar("服务器出了点差错，请稍候再试哦~")
                }
                // The progress dialog is closed after every branch, including the generic-error
                // one.
                dismissProgress()
            }

        })
    }

    /**
     * Syncs the button and checkbox with the current selection without changing isSelectedAll. The
     * label mapping is the reverse of selectAll's because here the flag is the current state, e.g.
     * flag true shows "unselect all".
     */
    private fun updateDeleteButtonText() {
        when (collectionType) {
            0 -> {
                val selectAll = adapter.isSelectedAll
                unlike_songs.isClickable = (adapter.checkedCollections.isNotEmpty())
                unlike_songs.alpha = if (!unlike_songs.isClickable) 0.4f else 1.0f

                if (adapter.checkedCollections.isEmpty()) {
                    unlike_songs.setText(R.string.delete_from_collections)
                } else {
                    unlike_songs.text = String.format(
                        BUTTON_DELETE_TEXT,
                        getString(R.string.delete_from_collections),
                        adapter.checkedCollections.size
                    )
                }
                select_all.isChecked = selectAll
                select_all.setText(when {
                    selectAll -> R.string.unselect_all
                    else -> R.string.select_all
                })
            }
            else -> {
                val selectAll = albumSelectedAdapter.isSelectedAll
                unlike_songs.isClickable = (albumSelectedAdapter.checkedCollections.isNotEmpty())
                unlike_songs.alpha = if (!unlike_songs.isClickable) 0.4f else 1.0f
                if (albumSelectedAdapter.checkedCollections.isEmpty()) {
                    unlike_songs.setText(R.string.delete_from_collections)
                } else {
                    unlike_songs.text = String.format(
                        BUTTON_DELETE_TEXT,
                        getString(R.string.delete_from_collections),
                        albumSelectedAdapter.checkedCollections.size
                    )
                }
                select_all.isChecked = selectAll
                select_all.setText(when {
                    selectAll -> R.string.unselect_all
                    else -> R.string.select_all
                })
            }
        }
    }

    /**
     * Reports RESULT_CANCEL only when no unlikeSource request succeeded, then plays the close
     * animation.
     */
    override fun onBackPressed() {
        if (!requestSuccess) {
            setResult(RESULT_CANCEL)
        }
        finish()
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit)
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lays the content out behind the status bar. From API 23 it also switches to dark
        // status-bar icons on a white bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = 0xFFFFFFFF.toInt()
        }
        setContentView(R.layout.activity_multi_select_collection)
        // "data" is the full list; "selected_item" is an index into it to pre-check (-1 for none).
        // "first_visible_item" and "item_offset" restore the scroll position.
        val songs = intent.getSerializableExtra("data") as ArrayList<CollectionSong>
        source = intent.getParcelableExtra("source")
        val itemOffset = intent.getIntExtra("item_offset", 0)
        val selectedItem = intent.getIntExtra("selected_item", -1)
        val firstVisibleItem = intent.getIntExtra("first_visible_item", 0)

        tagId = intent.getIntExtra("tagId", -1)
        collectionType = intent.getIntExtra("collectionType", 0)

        close.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        select_all.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                selectAll()
            }
        })

        delete_content.elevation = dp2Px(24f)

        // A stored index of -1 falls back to the first device.
        val devicesStorage = DevicesStorage.get(this)
        val devices = devicesStorage.deviceList
        if (devices != null) {
            val deviceIndex = devicesStorage.currentSelectedIndex
            if (devices.isNotEmpty()) {
                currentDevice = devices[if (deviceIndex == -1) 0 else deviceIndex]
            }
        }



        when (collectionType) {
            0 -> {
                // Song rows are checkable and the extra "more" action is disabled.
                adapter.setCheckable(true)
                adapter.setMoreEnable(false)
                // The pre-selected item is checked before dataSet is filled, so
                // updateDeleteButtonText already shows a count of 1 and enables the button.
                if (selectedItem != -1) {
                    adapter.checkedCollections.add(
                        songs[selectedItem]
                    )
                    updateDeleteButtonText()
                }
                adapter.dataSet.addAll(songs)
                // Each check or uncheck recomputes the label, count and enabled state.
                adapter.setOnItemStateChangedListener(object : OnItemStateChangedListener {
                    override fun onItemStateChanged(parent: ViewGroup, itemView: View, state: Int) {
                        updateDeleteButtonText()
                    }

                })
                adapter.setLoadFinished(true)
                selectable_collections.itemAnimator = DefaultItemAnimator()
                selectable_collections.adapter = adapter
            }
            1 -> {
                albumSelectedAdapter.setCheckable(true)
                // Same setup as the song branch, for albums.
                if (selectedItem != -1) {
                    albumSelectedAdapter.checkedCollections.add(
                        songs[selectedItem]
                    )
                    updateDeleteButtonText()
                }
                albumSelectedAdapter.dataSet.addAll(songs)
                albumSelectedAdapter.setOnItemStateChangedListener(object : OnItemStateChangedListener {
                    override fun onItemStateChanged(parent: ViewGroup, itemView: View, state: Int) {
                        updateDeleteButtonText()
                    }

                })
                albumSelectedAdapter.setLoadFinished(true)
                selectable_collections.itemAnimator = DefaultItemAnimator()
                selectable_collections.adapter = albumSelectedAdapter
            }
        }


        // Draws a coloured divider of divider_height between rows, inset at the start by the list
        // margin.
        val divider = InsetDividerDecoration(resources.getDimensionPixelSize(R.dimen.divider_height),
                androidx.core.content.ContextCompat.getColor(this, R.color.light_periwinkle),
                1)
        divider.setStartPadding(resources.getDimensionPixelSize(R.dimen.collection_list_divider_margin))
        selectable_collections.addItemDecoration(divider)

        // Posting delays the scroll until after the current layout pass; offsetCollections keeps
        // retrying if the list still has no child views.
        selectable_collections.post {
            offsetCollections(firstVisibleItem, itemOffset)
        }
        // Asks for confirmation first. Only the positive button collects the ids of the checked
        // items and calls unlikeSongs.
        unlike_songs.setOnClickListener {
            val deleteWarning = WarningActionDialog()
            val args = Bundle()
            args.putString("title", "确定删除这些收藏吗")
            args.putString("message", "删除后不可恢复")
            args.putString("positive", "删除")
            args.putString("negative", "取消")
            deleteWarning.arguments = args
            deleteWarning.setOnActionClickListener(object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    if (i == DialogInterface.BUTTON_POSITIVE) {
                        when (collectionType) {
                            0 -> unlikeSongs(adapter.checkedCollections.map { it.id }.toTypedArray())
                            1 -> unlikeSongs(albumSelectedAdapter.checkedCollections.map{it.id}.toTypedArray())
                        }
                    }
                }
            })
            deleteWarning.show(supportFragmentManager, "Unlike")
        }
        // Final sync after setup, so the button reflects the pre-checked item or the empty
        // selection.
        updateDeleteButtonText()
        // The checkbox and its text follow the active adapter's isSelectedAll flag at start.
        if (when (collectionType) {
                0 -> adapter.isSelectedAll
                else -> albumSelectedAdapter.isSelectedAll
            }
        ) {
            select_all.isChecked = true
            select_all.setText(R.string.unselect_all)
        } else {
            select_all.isChecked = false
            select_all.setText(R.string.select_all)
        }
    }


}
