/*
 * Shows a user's collected albums in a RecyclerView, with a StateView switching between the empty
 * and content screens. The album list and tag id come from the fragment arguments. A row's first
 * callback opens AlbumActivity, and its second opens a bottom sheet that can delete or play the
 * album. Delete and play requests go through AlbumViewModel, and handleResult observes their
 * LiveData results. It parses the JSON payloads with Gson, then updates the adapter rows, the
 * empty state or MusicStateStore. onDataSetChanged relies on stateView, so it can only be called
 * after onViewCreated has run.
 */
package com.iflytek.home.app.main.collection

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.stateview.StateView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.R
import com.iflytek.home.app.main.album.AlbumActivity
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.CollectionSong
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.Song
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.toast
import com.iflytek.home.sdk.model.CollectionBody

@SuppressLint("NotifyDataSetChanged")
class AlbumFragment : Fragment() {
    private lateinit var albumViewModel: AlbumViewModel
    private lateinit var albumList: RecyclerView
    private lateinit var stateView: StateView
    /**
     * Stays null when the arguments hold no list, so every later use of it goes through a safe
     * call.
     */
    private var adapter: MusicAlbumAdapter? = null
    private var dataList: ArrayList<CollectionSong>? = null
    /**
     * Null when the fragment has no arguments. If arguments exist but lack the key, Bundle.getInt
     * gives 0 instead.
     */
    private var tagId: Int? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to this fragment, so the same AlbumViewModel instance is returned on later calls
        // for this fragment.
        albumViewModel = ViewModelProviders.of(this).get(AlbumViewModel::class.java)
        return LayoutInflater.from(requireActivity())
            .inflate(R.layout.fragment_album, container, false)
    }

    /**
     * Replaces the adapter's list and redraws every row. If no adapter was built, only the
     * empty/content screen changes.
     */
    fun onDataSetChanged(items: ArrayList<CollectionSong>) {
        if (items.isEmpty()) {
            stateView.showEmpty()
        } else {
            stateView.showContent()
        }
        // The adapter may be null when no list was passed in the arguments, and then the new items
        // are dropped.
        adapter?.setDataList(items)
        adapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        albumList = view.findViewById(R.id.album_list)
        stateView = view.findViewById(R.id.state_view)
        dataList = arguments?.getParcelableArrayList("collections")
        tagId = arguments?.getInt("tagId")
        // Without a "collections" list, no adapter is attached and the StateView keeps its initial
        // state.
        dataList?.let {
            if (it.isEmpty()) {
                stateView.showEmpty()
            } else {
                stateView.showContent()
            }
            // The first lambda handles opening the album and the trailing lambda opens the
            // delete/play sheet.
            adapter = MusicAlbumAdapter(it, { collectionSong ->
                startAlbumActivity(collectionSong)
            }) { song ->
                showAlbumDialog(song)
            }
            albumList.adapter = adapter
        }
        // Observers are bound to viewLifecycleOwner, so they are removed with the view and added
        // again when the view is recreated.
        handleResult()
    }

    private fun startAlbumActivity(collectionSong: CollectionSong) {
        val albumId = collectionSong.albumId
        val tagId = this.tagId
        // Does nothing when the row has no album id or no tag id was passed.
        if (!albumId.isNullOrEmpty() && tagId != null) {
            // Only the id, tag, name, artist, source, availability, business, album id and error
            // reason are carried over, and the remaining Song fields are left null or false.
            val song = Song(
                collectionSong.id,
                tagId,
                collectionSong.name,
                collectionSong.artist,
                null,
                null,
                collectionSong.sourceType,
                null,
                null,
                null,
                null,
                null,
                collectionSong.available,
                collectionSong.business,
                collectionSong.albumId,
                collectionSong.errorReason,
                false
            )
            AlbumActivity.start(requireActivity(), song, 10001)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showAlbumDialog(song: CollectionSong) {
        val mBottomSheetDialog = BottomSheetDialog(requireActivity(), R.style.BottomSheetDialog)
        val view =
            LayoutInflater.from(requireActivity()).inflate(R.layout.bottom_album_delete_dialog, null)
        val songInfo = view.findViewById<TextView>(R.id.tv_title)
        // A null name or artist is shown as the text "null" by the string template.
        songInfo.text = "${song.name} - ${song.artist}"
        //删除专辑
        view.findViewById<View>(R.id.delete_album).setOnClickListener {
            // Each button dismisses the sheet before it acts, so the sheet never stays open over
            // the follow-up toast.
            mBottomSheetDialog.dismiss()
            deleteCollected(song)
        }
        //关闭
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            mBottomSheetDialog.dismiss()
        }
        //播放专辑
        view.findViewById<View>(R.id.play_album).setOnClickListener {
            mBottomSheetDialog.dismiss()
            playAll(song)
        }
        mBottomSheetDialog.setContentView(view)
        mBottomSheetDialog.show()
    }

    private fun handleResult() {
        // On success, data.message is a JSON string holding a Message, and data.extra is the id of
        // the deleted row.
        albumViewModel.delete.observe(viewLifecycleOwner, Observer { result ->
            if (result.isSuccess) {
                val data = result.getOrNull()
                val message = data?.message
                val msg =
                    if (TextUtils.isEmpty(message)) null else try {
                        Gson().fromJson(message, Message::class.java)
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        null
                    }
                // Nothing is shown when the message is empty, is not valid JSON, or has no inner
                // message.
                msg?.message?.let { toast(requireActivity(), it.toString()) }
                handleDeletedAlbum(data?.extra)
            } else if (result.isFailure) {
                // A failure's exception message may itself be a JSON Message. An empty one falls
                // back to the generic server-unreachable text.
                val e = result.exceptionOrNull()
                val errorMessage = e?.message
                if (errorMessage.isNullOrEmpty()) {
                    Toast.makeText(
                        requireActivity(),
                        R.string.cannot_visit_server,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } else {
                    val error = if (TextUtils.isEmpty(errorMessage)) null else try {
                        Gson().fromJson(errorMessage, Message::class.java)
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        null
                    }
                    // Gets null when the error text is not valid JSON.
                    ErrorResponse.showMessage(requireActivity(), error?.message)
                }
            }
        })
        albumViewModel.playAll.observe(
            viewLifecycleOwner,
            Observer { result ->
                if (result.isSuccess) {
                    val data = result.getOrNull()
                    // The success payload is a JSON MusicState. Empty or malformed text yields
                    // null.
                    val state = if (TextUtils.isEmpty(data)) null else try {
                        Gson().fromJson(data, MusicState::class.java)
                    } catch (e: JsonSyntaxException) {
                        e.printStackTrace()
                        null
                    }
                    // The state is stored even when it is null, and then every row is rebound.
                    MusicStateStore.setMusicState(state)
                    adapter?.notifyDataSetChanged()
                    val message = getString(R.string.start_playing_all)
                    toast(requireActivity(), message)
                } else if (result.isFailure) {
                    val e = result.exceptionOrNull()
                    val errorMessage = e?.message
                    if (errorMessage.isNullOrEmpty()) {
                        Toast.makeText(
                            requireActivity(),
                            R.string.cannot_visit_server,
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    } else {
                        val error = if (TextUtils.isEmpty(errorMessage)) null else try {
                            Gson().fromJson(errorMessage, Message::class.java)
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                            null
                        }
                        ErrorResponse.showMessage(requireActivity(), error?.message)
                    }
                }
            })
    }

    private fun handleDeletedAlbum(data: String?) {
        // Keeps the last matching index, so if ids repeat, only the last of them is removed.
        var deletedPosition = -1
        adapter?.dataList?.forEachIndexed { index, collectionSong ->
            if (TextUtils.equals(collectionSong.id, data)) {
                deletedPosition = index
            }
        }
        if (deletedPosition != -1) {
            adapter?.dataList?.removeAt(deletedPosition)
            // Once the last row is gone, a full refresh clears the list and the empty screen is
            // shown.
            if (adapter?.dataList.isNullOrEmpty()) {
                adapter?.notifyDataSetChanged()
                stateView.showEmpty()
            } else {
                // Count is read after the removal. With 4 rows left and deletedPosition 1, rows 1
                // to 3 are rebound, so they show their shifted positions.
                val count = adapter?.itemCount ?: 0
                stateView.showContent()
                adapter?.notifyItemRemoved(deletedPosition)
                // Skipped when the removed row was the last one: with 3 rows and deletedPosition
                // 2, count becomes 2 and no rows follow.
                if (deletedPosition < count) {
                    adapter?.notifyItemRangeChanged(deletedPosition, count - deletedPosition)
                }
            }
        }
    }

    private fun deleteCollected(song: CollectionSong) {
        // Without a tag id, no delete request is sent.
        val tagId = this.tagId ?: return
        // The body names the "album" type and lists only this row's album id, together with the
        // tag id.
        val requestBody = CollectionBody(
            "album",
            null,
            null,
            null,
            tagId,
            null,
            arrayListOf(song.albumId)
        )
        // The row is passed along with the request body.
        albumViewModel.deleteSong(requestBody,song)
    }

    private fun playAll(song: CollectionSong) {
        val deviceList =
            DevicesStorage.get(requireActivity()).deviceList
        // With no stored devices, the user gets a toast and no request is sent.
        if (deviceList.isNullOrEmpty()) {
            Toast.makeText(requireActivity(), R.string.no_devices, Toast.LENGTH_SHORT).show()
        } else {
            // The device is picked by the stored selected index. A null device id silently skips
            // the play request.
            val deviceId = deviceList[DevicesStorage.get(requireActivity()).currentSelectedIndex].deviceId
            if (deviceId != null) {
                albumViewModel.playAll(deviceId, song)
            }
        }
    }
}
