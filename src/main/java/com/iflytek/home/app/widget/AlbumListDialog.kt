/*
 * Shows a bottom sheet listing songs, marks the song MusicStateStore reports as current, and on
 * tap asks the selected device to play a song through IFlyHome. A caller passes songs to show,
 * which copies them into songList through onDataSetChanged, opens the dialog and scrolls to the
 * current song. The inner adapter reads songList and the shared MusicStateStore on every bind. A
 * row tap dismisses the sheet and calls playMusic, whose success stores the new state and rebinds
 * all rows. A failed response is routed through handleError.
 */
package com.iflytek.home.app.widget

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.dp2Px
import com.iflytek.home.app.extensions.getColorFromRes
import com.iflytek.home.app.extensions.getScreenHeight
import com.iflytek.home.app.main.album.AlbumActivity
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.Song
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.ScreenUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import retrofit2.Call
import retrofit2.Response

class AlbumListDialog(internal val context: Context) {
    private var adapter: AlbumListAdapter? = null
    private var songList = ArrayList<Song>()
    private lateinit var albumList: MaxHeightRecyclerView
    internal lateinit var dialog: BottomSheetDialog

    init {
        val contentView = LayoutInflater.from(context).inflate(R.layout.layout_album_dialog, null)
        albumList = contentView.findViewById(R.id.album_list)
        val toolbar = contentView.findViewById<Toolbar>(R.id.toolbar)
        dialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
        dialog.setContentView(contentView)
        // The parent only exists after setContentView, since BottomSheetDialog wraps the content
        // in its sheet container, so this lookup must follow the line above.
        val parent = contentView.parent as View
        val bottomSheetBehavior = BottomSheetBehavior.from(parent)
        val screenHeight = context.getScreenHeight()
        // On a 2000px screen the peek height is 1760px, so the sheet opens nearly fully expanded.
        bottomSheetBehavior.peekHeight = (screenHeight * 0.88f).toInt()

        contentView.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }

        // On the same 2000px screen the list is capped at 1560px, which is 200px below the peek
        // height.
        albumList.setMaxHeight((screenHeight * 0.78f).toInt())
        val divider = InsetDividerDecoration(
            ScreenUtils.dpToPx(0.5f),
            context.getColorFromRes(R.color.light_grey),
            RecyclerView.VERTICAL
        )
        divider.setStartPadding(dp2Px(20))
        albumList.addItemDecoration(divider)

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        albumList.layoutManager = layoutManager
        albumList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // With an empty list, size - 1 is -1, which equals the NO_POSITION value this
                // returns, so the toolbar stays flat.
                val lastItem = layoutManager.findLastCompletelyVisibleItemPosition()
                // The shadow is shown while rows remain below the fold and is removed once the
                // last row is fully visible.
                toolbar.elevation =
                    if (lastItem == songList.size - 1) 0f else dp2Px(24f).toFloat()
            }
        })
        adapter = AlbumListAdapter()
        albumList.adapter = adapter
    }

    /**
     * Tries to read the error body as a Message. If the body is empty, malformed JSON or parses to
     * null, the raw string is shown instead, and that string may itself be null.
     */
    private fun handleError(response: String?) {
        var message: Message? = null
        if (!TextUtils.isEmpty(response)) {
            try {
                message = Gson().fromJson(response, Message::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }

        }
        if (message != null) {
            ErrorResponse.showMessage(context, message.message)
        } else {
            ErrorResponse.showMessage(context, response)
        }
    }

    internal fun playMusic(song: Song) {
        val storage = DevicesStorage.get(context)
        val deviceList = storage.deviceList
        // With no stored devices there is nothing to target, so the call returns without any
        // feedback.
        if (deviceList == null || deviceList.isEmpty()) return
        val selectedIndex = storage.currentSelectedIndex
        val deviceId = deviceList[selectedIndex].deviceId
        // The device at currentSelectedIndex is told to play the playlist identified by this
        // song's id.
        IFlyHome.playPlaylist(deviceId!!, song.id, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                context.toast(context.getString(R.string.cannot_visit_server))
            }

            override fun onResponse(response: Response<String>) {
                val isSuccessful = response.isSuccessful
                if (isSuccessful) {
                    // This stays null when the body is empty or malformed. The null is still
                    // stored below, so no row is then marked as current.
                    var musicState: MusicState? = null
                    val body = response.body()
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            musicState = Gson().fromJson(body, MusicState::class.java)
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }

                    }
                    MusicStateStore.setMusicState(musicState)
                    // Rebinding moves the playing indicator to the new current song in every row.
                    adapter?.notifyDataSetChanged()
                    context.toast(context.getString(R.string.playing_music, song.name))
                } else {
                    handleError(response.errorBody()?.string())
                }
            }
        })
    }

    inner class AlbumListAdapter : RecyclerView.Adapter<AlbumListAdapter.AlbumListHolder>() {
        inner class AlbumListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivPlaying: LottieAnimationView = itemView.findViewById(R.id.iv_playing)
            val tvSong: TextView = itemView.findViewById(R.id.tv_song)
            val tvPlayingSong: TextView = itemView.findViewById(R.id.tv_playing_song)
            val tvAlbumList: TextView = itemView.findViewById(R.id.tv_album_list)
            val divider: View = itemView.findViewById(R.id.divider)
            val itemContent: RelativeLayout = itemView.findViewById(R.id.item_content)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumListHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_album_dialog, parent, false)
            return AlbumListHolder(view)
        }

        override fun onBindViewHolder(holder: AlbumListHolder, position: Int) {
            val song = songList[position]
            holder.tvSong.text = song.name
            holder.tvPlayingSong.text = song.name

            // TextUtils.equals treats two nulls as equal, so a song with a null id matches when no
            // music is current.
            val curMusic = MusicStateStore.musicState?.music
            val isCur = TextUtils.equals(curMusic?.id, song.id)
            if (isCur) {
                holder.ivPlaying.visibility = View.VISIBLE
                holder.tvPlayingSong.visibility = View.VISIBLE
                holder.tvSong.visibility = View.GONE
                // A null playState or playing flag counts as paused.
                if (MusicStateStore.musicState?.playState?.playing == true) {
                    holder.ivPlaying.playAnimation()
                } else {
                    holder.ivPlaying.pauseAnimation()
                }
                // The album link appears only on the current row, and only when that song has an
                // albumId.
                holder.tvAlbumList.visibility =
                    if (song.albumId.isNullOrEmpty()) View.GONE else View.VISIBLE
            } else {
                holder.ivPlaying.visibility = View.GONE
                holder.tvPlayingSong.visibility = View.GONE
                holder.tvSong.visibility = View.VISIBLE
                // Holders are recycled, so a view that last showed the current song may still be
                // animating and must be paused here.
                holder.ivPlaying.pauseAnimation()
                holder.tvAlbumList.visibility = View.GONE
            }
            // A null available flag disables the title just as false does.
            holder.tvSong.isEnabled = song.available == true
            // The divider view is shown on the last row only; the other rows rely on the item
            // decoration.
            holder.divider.visibility =
                if (position == songList.size - 1) View.VISIBLE else View.GONE
            // Unavailable songs are not played; their errorReason is toasted only when it is
            // non-empty.
            holder.itemContent.setOnClickListener {
                if (song.available == true) {
                    dialog.dismiss()
                    playMusic(song)
                } else {
                    if (!song.errorReason.isNullOrEmpty()) {
                        context.toast(song.errorReason)
                    }
                }
            }

            /** 专辑列表 */
            holder.tvAlbumList.setOnClickListener {
                // The sheet is closed before AlbumActivity opens for this song.
                dialog.dismiss()
                AlbumActivity.start(context, song, 10001)
            }
        }

        override fun getItemCount() = songList.size
    }

    /**
     * The songs are copied into the dialog's own list, so later changes to the caller's list do
     * not reach the adapter until this is called again.
     */
    fun onDataSetChanged(songs: ArrayList<Song>) {
        this.songList.clear()
        this.songList.addAll(songs)
        adapter?.notifyDataSetChanged()
    }

    fun show(songs: ArrayList<Song>) {
        onDataSetChanged(songs)
        // The dialog is shown before scrolling so the list is attached when it receives the scroll
        // request.
        dialog.show()

        var position = -1
        // The loop does not stop at a match, so with duplicate ids the last matching index wins;
        // for ids [a, b, a] with current a, the position is 2.
        for ((index, song) in songs.withIndex()) {
            if (TextUtils.equals(song.id, MusicStateStore.musicState?.music?.id))
                position = index
        }
        // When no song matches, the list keeps its existing scroll position.
        if (position != -1)
            albumList.scrollToPosition(position)
    }
}
