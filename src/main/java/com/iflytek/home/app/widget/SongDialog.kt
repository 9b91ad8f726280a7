/*
 * Shows a bottom sheet for one Song that lets the user play it, open its album, or add it to or
 * remove it from favourites on the server. show() stores the song and redraws the sheet through
 * updateFavState, and every click handler reads that stored song. The favourite toggle builds a
 * CollectionBody and sends it through IFlyHome. On a successful response the song's liked flag
 * flips, the sheet redraws, the collection listener is told, the dialog closes and
 * shouldUpdateAlbum becomes true. That flag is never reset to false here.
 */
package com.iflytek.home.app.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.iflytek.home.app.R
import com.iflytek.home.app.main.album.AlbumActivity
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.Song
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import com.iflytek.home.sdk.model.CollectionBody

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import retrofit2.Response
import retrofit2.Call

/**
 * type decides the album button: TYPE_SINGLE shows it only when the song has a non-empty albumId,
 * TYPE_ALBUM hides it, and any other value leaves its visibility as it was. onPlayClickListener
 * gets the song after the dialog closes. onMusicColletionListener gets it only after a successful
 * add or remove.
 */
class SongDialog(
        private val context: Context,
        val type: Int,
        private val onPlayClickListener: (Song) -> Unit,
        private val onMusicColletionListener: (Song) -> Unit
) {

    private val dialog: BottomSheetDialog
    private val tvTitle: TextView
    private val ivFav: ImageView
    private val tvFav: TextView
    private val favContent: FrameLayout
    private val albumContent: FrameLayout
    /**
     * Written only by updateFavState, so it stays null until show() is first called. While it is
     * null, play and favourite clicks do nothing, and the album click only dismisses.
     */
    private var song: Song? = null
    // 收藏状态改变后，是否需要更新专辑列表数据
    private var shouldUpdateAlbum: Boolean = false

    /**
     * Compared against type in updateFavState to choose whether the album button can appear.
     */
    companion object {
        const val TYPE_SINGLE = 0
        const val TYPE_ALBUM = 1
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_song_dialog, null)
        dialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
        dialog.setContentView(view)

        tvTitle = view.findViewById(R.id.tv_title)
        ivFav = view.findViewById(R.id.iv_fav)
        tvFav = view.findViewById(R.id.tv_fav)
        favContent = view.findViewById(R.id.fav_content)
        // Whether this adds or removes depends on the stored song's liked flag at click time.
        favContent.setOnClickListener { musicCollected() }
        view.findViewById<TextView>(R.id.play_song).apply {
            setOnClickListener {
                song?.also {
                    dialog.dismiss()
                    onPlayClickListener(it)
                }
            }
        }
        view.findViewById<TextView>(R.id.tv_cancel).apply {
            setOnClickListener {
                dialog.dismiss()
            }
        }

        albumContent = view.findViewById(R.id.album_content)
        albumContent.setOnClickListener {
            dialog.dismiss()
            Log.e("SongDialog", "song: $song")
            if (!song?.albumId.isNullOrEmpty()) {
                // Reached only when the stored song has a non-empty albumId; the dialog has
                // already been dismissed in either case.
                AlbumActivity.start(context, song, requestCode = 10002)
            }
        }
    }

    // 将服务端返回的 JSON 解析为 Message，为空或解析失败时返回 null
    private fun parseMessage(json: String?): Message? =
            if (!TextUtils.isEmpty(json)) {
                try {
                    // Any blank or malformed body yields null, so the toast that follows may have
                    // null text.
                    Gson().fromJson(json, Message::class.java) as Message
                } catch (e: JsonSyntaxException) {
                    e.printStackTrace()
                    null
                }
            } else {
                null
            }

    /**
     * When response.isSuccessful() is true, the song is marked liked, redrawn and passed to the listener,
     * then the dialog closes. Otherwise the message is parsed from response.errorBody()?.string(). The toast
     * text is null when that body is empty or fails to parse.
     */
    private fun addToServerAlbum(body: CollectionBody, song: Song) {
        IFlyHome.musicCollected(body, object : ResponseCallback {
            // A transport failure leaves the song, its liked flag and the dialog untouched and
            // shows only the fixed cannot-visit-server message.
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                Toast.makeText(context, R.string.cannot_visit_server, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(response: Response<String>) {
                val msg =
                        if (response.isSuccessful()) {
                            // liked is set before updateFavState so the heart, tint and label
                            // redraw as collected, and before the listener call so the listener
                            // sees the new state.
                            shouldUpdateAlbum = true
                            song.liked = true
                            updateFavState(song)
                            onMusicColletionListener(song)
                            dialog.dismiss()
                            parseMessage(response.body())?.message
                        } else {
                            parseMessage(response.errorBody()?.string())?.message
                        }
                // Shown for both outcomes; on success it appears after the dialog has already been
                // dismissed.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Mirrors addToServerAlbum with the opposite result: on success the song becomes not liked,
     * redraws and is passed to the listener.
     */
    private fun deleteCollected(body: CollectionBody, song: Song) {
        IFlyHome.deleteCollected(body, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                Toast.makeText(context, R.string.cannot_visit_server, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(response: Response<String>) {
                val msg =
                        if (response.isSuccessful()) {
                            shouldUpdateAlbum = true
                            song.liked = false
                            updateFavState(song)
                            onMusicColletionListener(song)
                            dialog.dismiss()
                            parseMessage(response.body())?.message
                        } else {
                            parseMessage(response.errorBody()?.string())?.message
                        }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * 收藏或取消收藏歌曲，收藏类型为 single（歌曲级别）
     */
    private fun musicCollected() {
        // Only liked == false chooses add; true or null chooses delete, so a song with liked null
        // is sent to deleteCollected. Adding sends id, business and albumId, while deleting sends
        // null for those three. Both send type single, sourceType, tagId and a one-element musicId
        // list holding the song id.
        song?.also {
            val body =
                    if (it.liked == false) CollectionBody(
                            type = "single",
                            id = it.id,
                            sourceType = it.sourceType,
                            business = it.business,
                            tagId = it.tagId,
                            albumId = it.albumId,
                            musicId = listOf(it.id)
                    ) else CollectionBody(
                            type = "single",
                            id = null,
                            sourceType = it.sourceType,
                            business = null,
                            tagId = it.tagId,
                            albumId = null,
                            musicId = listOf(it.id)
                    )
            if (it.liked == false) {
                addToServerAlbum(body, it)
            } else {
                deleteCollected(body, it)
            }
        }
    }

    /**
     * Redraws every part of the sheet from song and makes it the stored song, so show() and both
     * success callbacks pass through here.
     */
    @SuppressLint("SetTextI18n")
    private fun updateFavState(song: Song) {
        // 单曲类型且有专辑ID时显示“查看专辑”按钮，专辑类型不显示
        if (type == TYPE_SINGLE) {
            albumContent.visibility = View.VISIBLE
            albumContent.visibility = if (song.albumId.isNullOrEmpty()) View.GONE else View.VISIBLE
        } else if (type == TYPE_ALBUM) {
            albumContent.visibility = View.GONE
        }

        this.song = song
        // A null canLike leaves the favourite area as it was for the previous song.
        if (song.canLike == false) {
            favContent.visibility = View.GONE
        } else if (song.canLike == true) {
            favContent.visibility = View.VISIBLE
        }
        // liked true gives a filled heart tinted red_600 and 已收藏; false or null gives an outlined
        // black heart and 收藏.
        ivFav.setImageResource(if (song.liked == true) R.drawable.ic_favorite_black_24dp else R.drawable.ic_favorite_border_black_24dp)
        ivFav.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, if (song.liked == true) R.color.red_600 else R.color.black))
        tvFav.text = if (song.liked == true) "已收藏" else "收藏"
        tvTitle.text = song.name + " - " + song.artist
    }

    /**
     * True once any add or remove has succeeded since this dialog was built.
     */
    fun shouldUpdatedAlbum() = shouldUpdateAlbum

    /**
     * Must run before any click can act, because it sets the stored song that the handlers read.
     */
    fun show(song: Song) {
        updateFavState(song)
        dialog.show()
    }

}
