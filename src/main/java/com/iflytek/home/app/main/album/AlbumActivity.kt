/*
 * Shows one album's tracks under a collapsing, blurred-cover header and lets the user play the
 * whole album or a single track on the selected device, or collect and uncollect the album.
 * onCreate binds the views, reads the Song and page type from the intent, and loads page 1 after a
 * short delay. The scroll listener then requests later pages, and each response updates the header
 * through setupAlbumUI, the cover through setAlbum and the list through the adapter. Play and
 * collect requests go through IFlyHome callbacks that send server errors to handleError. While
 * resumed, the activity listens on EventBus for MusicState changes that drive the playing
 * indicator, and onDestroy may post the Song depending on flags set by earlier requests.
 */
package com.iflytek.home.app.main.album

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.LifecycleController
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.OnLoadMoreListener
import com.iflytek.home.app.extensions.dp2Px
import com.iflytek.home.app.main.music.MusicDetailActivity
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.main.music.SongsAdapter
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.Song
import com.iflytek.home.app.model.SongList
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.InsetsUtils
import com.iflytek.home.app.utils.ScreenUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.widget.InsetDividerDecoration
import com.iflytek.home.app.widget.InsetsToolbar
import com.iflytek.home.app.widget.MusicDialog
import com.iflytek.home.app.widget.SongDialog
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import com.iflytek.home.sdk.model.CollectionBody

import jp.wasabeef.blurry.Blurry

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Response

import kotlin.math.abs

/**
 *  专辑和历史播放都用这个localActivity，但是有些不需要和历史播放一样
 */
@ParallaxBack
class AlbumActivity : AppCompatActivity() {
    private lateinit var appBar: AppBarLayout
    private lateinit var songList: RecyclerView
    private lateinit var songListAlbum: ImageView
    private lateinit var ivBack: ImageView
    private lateinit var toolbar: InsetsToolbar
    private lateinit var collapsingToolbar: CollapsingToolbarLayout
    private lateinit var albumTitle: TextView
    private lateinit var albumToolbarTitle: TextView
    private lateinit var toolbarTitle: TextView
    private lateinit var albumCard: CardView
    private lateinit var album: ImageView
    private lateinit var playAll: LinearLayout
    private lateinit var tvSource: TextView

    private lateinit var ivPlaying: LottieAnimationView

    private lateinit var favContent: LinearLayout
    private lateinit var ivFav: ImageView
    private lateinit var tvFav: TextView
    private lateinit var tvAlbumArtist: TextView
    private lateinit var albumContent: LinearLayout

    /**
     * True while the app bar is at least partly expanded, so the offset listener changes elevation
     * and title only once per transition instead of on every scroll step; the first callback at
     * offset 0 sets it to true.
     */
    private var isExpanded = false
    /**
     * Song taken from the intent; its albumId, sourceType, business and tagId identify the album
     * in every request this page sends.
     */
    private var song: Song? = null
    /**
     * Copy of the song id, used only as a presence check before play requests.
     */
    private var sectionId: String? = null
    private var themeColor = 0
    /**
     * True while a getAlbum request is in flight, so the scroll listener cannot start overlapping
     * page requests.
     */
    private var isLoading = false
    /**
     * One-based number of the last requested page; it is raised before a next-page request and
     * lowered again when that request fails or returns nothing usable.
     */
    private var page = 1
    /**
     * Id of the track in the most recent MusicState delivered to onMusicStateUpdated.
     */
    private var currentPlayingSongId: String? = null
    private var adapter: SongsAdapter? = null
    private var songDialog: SongDialog? = null
    /**
     * Becomes true once the cover bitmap has arrived; until then, re-expanding the header does not
     * refill the big title.
     */
    private var pictureLoaded = false
    /**
     * Set when a play request succeeds on a playback-record page; onDestroy then posts the song.
     */
    private var notifyUpdateRecord = false
    /**
     * Set on an album page after a collect or an uncollect request succeeds; onDestroy then posts
     * the song.
     */
    private var shouldNotifyDeleteAlbum = false

    /**
     * Value passed as requestCode to start, expected to be TYPE_ALBUM or TYPE_PLAYBACK_RECORD, and
     * -1 when the extra is absent.
     */
    private var pageType: Int? = -1

    /**
     * Cleared once the server returns a short or empty page; after that, load-more requests stop.
     */
    private var hasMoreResult = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lays the content out under a transparent status bar so the blurred cover can fill the
        // top of the screen; the insetsStatusBar calls below push the toolbar and its title back
        // below the status bar.
        window?.decorView?.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window?.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_album)

        ivPlaying = findViewById(R.id.iv_playing)
        ivPlaying.setOnClickListener {
            startMusicDetailActivity()
        }
        this.toolbar = findViewById(R.id.toolbar)
        collapsingToolbar = findViewById(R.id.collapsing_toolbar)
        appBar = findViewById(R.id.app_bar)
        albumCard = findViewById(R.id.album_card)
        albumTitle = findViewById(R.id.album_title)
        tvSource = findViewById(R.id.tv_source)
        toolbarTitle = findViewById(R.id.toolbar_title)
        songListAlbum = findViewById(R.id.song_list_album)
        album = findViewById(R.id.album)
        ivBack = findViewById(R.id.iv_back)
        songList = findViewById(R.id.song_list)
        playAll = findViewById(R.id.play_collection)
        albumContent = findViewById(R.id.album_content)
        ivFav = findViewById(R.id.iv_fav)
        tvFav = findViewById(R.id.tv_fav)
        tvAlbumArtist = findViewById(R.id.tv_album_author)
        albumToolbarTitle = findViewById(R.id.album_toolbar_title)
        favContent = findViewById(R.id.fav_content)
        favContent.setOnClickListener {
            musicCollected()
        }

        InsetsUtils.insetsStatusBar(this, toolbar)

        InsetsUtils.insetsStatusBar(this, toolbarTitle)

        ivBack.setOnClickListener { onBackPressed() }
        // Both extras are read before the first load, and loadSongs, playAll and playMusic all
        // depend on song being present.
        pageType = intent?.getIntExtra("type", -1)
        song = intent?.getParcelableExtra("song")
        sectionId = song?.id

        val typedValue = TypedValue()
        theme?.resolveAttribute(R.attr.colorPrimary, typedValue, true)
        themeColor = typedValue.data
        collapsingToolbar.title = null
        // make collapsing status bar transparent
        collapsingToolbar.contentScrim = ColorDrawable(Color.TRANSPARENT)
        collapsingToolbar.statusBarScrim = ColorDrawable(Color.TRANSPARENT)

        // Scroll distance, in pixels, over which the header fades; the alphas below are computed
        // as fractions of it.
        val collapsingHeight = ScreenUtils.dpToPx(120)
        appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val offset = (verticalOffset + collapsingHeight).toFloat() / collapsingHeight
            albumCard.alpha = offset
            albumTitle.alpha = maxOf(0f, offset * 2 - 1)
            tvAlbumArtist.alpha = albumTitle.alpha
            tvSource.alpha = maxOf(0f, offset * 2 - 1)
            toolbarTitle.alpha = minOf(1f, -1 + 2 * (1 - offset))
            albumToolbarTitle.alpha = albumTitle.alpha

            // Fully collapsed: clear the big title and lift the bar with a 4dp shadow; the
            // isExpanded check makes this run once per collapse rather than on every callback.
            if (abs(verticalOffset) >= appBarLayout.totalScrollRange) {
                if (isExpanded) {
                    isExpanded = false
                    albumTitle.text = null
                    ViewCompat.setElevation(appBar, ScreenUtils.dpToPx(4).toFloat())
                }
            } else {
                if (!isExpanded) {
                    ViewCompat.setElevation(appBar, 0f)
                    // The big title is restored only after the cover has loaded, so it reappears
                    // together with the real header image.
                    if (pictureLoaded)
                        albumTitle.text = adapter?.songList?.name
                    collapsingToolbar.contentScrim = ColorDrawable(Color.TRANSPARENT)
                    isExpanded = true
                }
            }
        })

        // Draws the placeholder into a bitmap at its intrinsic size, because Blurry blurs a
        // bitmap; the blurred placeholder fills the header background until setAlbum replaces it
        // with the real cover.
        ContextCompat.getDrawable(this, R.drawable.ic_placeholder_square)?.let {
            album.setImageDrawable(it)
            // blur
            val bitmap = Bitmap.createBitmap(
                it.intrinsicWidth,
                it.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            it.setBounds(0, 0, canvas.width, canvas.height)
            it.draw(canvas)
            Blurry.with(this)
                .radius(4)
                .color(Color.argb(50, 0, 0, 0))
                .from(bitmap)
                .into(songListAlbum)
        }

        playAll.setOnClickListener { playAll() }
        setupRecyclerView()
        fitAlbumContent()
        // The first page is requested 200 ms later, through the playAll view's message queue, as a
        // full replacement of the list.
        playAll.postDelayed({
            loadSongs(1)
        }, 200)
    }

    override fun onDestroy() {
        super.onDestroy()
        //只有列表更新状态了才更新
        when (pageType) {
            TYPE_ALBUM -> {
                if (shouldNotifyDeleteAlbum || songDialog?.shouldUpdatedAlbum() == true) {
                    song.let {
                        EventBus.getDefault().post(song)
                    }
                }
            }
            TYPE_PLAYBACK_RECORD -> {
                if (notifyUpdateRecord) {
                    song.let {
                        EventBus.getDefault().post(song)
                    }
                }
            }
        }
    }

    private fun fitAlbumContent() {
        // Display cutout insets exist only from API 28 on, so older devices keep the layout as
        // inflated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        // make album card fit under the status cutout
        window?.decorView?.post {
            // Posted so that the decor view is attached and its root insets are known; when there
            // is no cutout, nothing changes.
            val cutout = window?.decorView?.rootWindowInsets?.displayCutout ?: return@post
            // With safeInsetTop 100 px and a status bar of 80 px, the content margin and the app
            // bar height each grow by 100 - 40 = 60 px and the background margin by 100 - 80 = 20
            // px. Margins are added to the current values, so this must run only once, as it does
            // from onCreate.
            val safeInsertTop = cutout.safeInsetTop
            val statusHeight = ScreenUtils.getStatusBarHeight(this)
            (albumContent.layoutParams as CollapsingToolbarLayout.LayoutParams).let { params ->
                params.topMargin += safeInsertTop - statusHeight / 2
                albumContent.layoutParams = params
            }
            (appBar.layoutParams as CoordinatorLayout.LayoutParams).let { params ->
                params.height += safeInsertTop - statusHeight / 2
                appBar.layoutParams = params
            }
            (songListAlbum.layoutParams as CollapsingToolbarLayout.LayoutParams).let { params ->
                params.topMargin += safeInsertTop - statusHeight
                songListAlbum.layoutParams = params
            }
        }
    }

    private fun setupRecyclerView() {
        // The first callback plays a tapped row. The second creates one SongDialog on first use
        // and reuses it for every row; its callbacks play the chosen song or refresh the list.
        adapter = SongsAdapter(
            { song -> playMusic(song!!) },
            { _, song ->
                if (songDialog == null)
                    songDialog = SongDialog(
                        this,
                        1,
                        {
                            playMusic(it)
                        },
                        {
                            adapter?.notifyDataSetChanged()
                        }
                    )
                songDialog?.show(song)
            }
        )
        // One-dp light grey divider, inset 20dp from the start edge so that it does not run under
        // the row's leading content.
        val dividerItemDecoration = InsetDividerDecoration(
            1.dp2Px(),
            ContextCompat.getColor(this, R.color.light_grey),
            DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.startPadding = 20.dp2Px()
        songList.addItemDecoration(dividerItemDecoration)
        songList.itemAnimator = DefaultItemAnimator()
        songList.adapter = adapter

        songList.addOnScrollListener(
            OnLoadMoreListener(object : OnLoadMoreListener.Callback {
                override fun onLoadMore() {
                    // Skips the request while one is in flight or after the last page has been
                    // seen.
                    if (isLoading || !hasMoreResult)
                        return
                    // Requests the next page only when at least a full page is already shown, so a
                    // first page shorter than PAGE_LIMIT never triggers paging. Example: 20 rows
                    // after page 1 raise page to 2 and append the result.
                    if (adapter!!.itemCount >= PAGE_LIMIT) {
                        page += 1
                        loadSongs(page, false)
                    }
                }
            })
        )
    }

    /**
     * Convenience overload that replaces the whole list, used for the first load.
     */
    private fun loadSongs(page: Int) {
        loadSongs(page, true)
    }

    private fun loadSongs(page: Int, isReplaceAll: Boolean) {
        // With no selected device, no request is sent and isLoading stays false; albumId and
        // deviceId must be non-null or the call throws.
        val device = DevicesStorage.get(this).currentSelectedDevice

        if (device != null) {
            isLoading = true
            IFlyHome.getAlbum(
                albumId = song?.albumId!!, deviceId = device.deviceId!!,
                sourceType = song?.sourceType, business = song?.business,
                page = page, pageSize = PAGE_LIMIT,
                callback = object : ResponseCallback {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        // Rolls the page counter back so that the next scroll retries the same
                        // page.
                        this@AlbumActivity.page--
                        isLoading = false
                        Toast.makeText(
                            this@AlbumActivity,
                            R.string.cannot_visit_server,
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onResponse(response: Response<String>) {
                        isLoading = false
                        // An empty body or invalid JSON leaves songList null and is handled by the
                        // else branch below.
                        var songList: SongList? = null
                        if (!TextUtils.isEmpty(response.body())) {
                            try {
                                songList = Gson().fromJson(response.body(), SongList::class.java)
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }
                        }
                        if (songList != null) {
                            // Header fields are taken only from the first page's response.
                            if (page == 1) {
                                setupAlbumUI(songList)
                            }
                            // The background's tag holds the image URL last loaded by setAlbum, so
                            // the cover is fetched again only when the response names a different
                            // image.
                            if (songListAlbum.tag?.toString()
                                    ?: "" != songList.image
                            ) {
                                setAlbum(songList)
                            }
                            // A first load replaces the adapter content, a later page is appended,
                            // and an empty later page marks loading as finished.
                            if (isReplaceAll) {
                                adapter?.setSongList(songList)
                            } else {
                                if ((songList.items?.size ?: 0) > 0) {
                                    adapter?.appendSongs(songList.items ?: ArrayList())
                                } else {
                                    adapter?.loadingFinish(true)
                                }
                            }
                            // A page shorter than PAGE_LIMIT is the last one; for example, 13
                            // items against a limit of 20 stops paging and ends the footer.
                            if ((songList.items?.size ?: 0) < PAGE_LIMIT) {
                                hasMoreResult = false
                                adapter?.loadingFinish(true)
                            }
                            // Also stops paging when rows are already shown and the server returns
                            // an empty page.
                            if (adapter!!.itemCount > 1 && songList.items?.size == 0) {
                                hasMoreResult = false
                            }
                            adapter?.notifyDataSetChanged()
                        } else {
                            // No usable SongList: the page counter is rolled back and the error
                            // body is shown.
                            this@AlbumActivity.page--
                            ErrorResponse.showMessage(this@AlbumActivity, response.errorBody()?.string())
                        }
                    }
                }
            )
        }
    }

    /**
     * Acts only once the album and the intent song are both known. An album whose liked value is
     * exactly false is collected with its full identifiers. Any other value, true or null, is
     * uncollected with only tagId and the album id in musicId.
     */
    private fun musicCollected() {
        adapter?.let { it1 ->
            it1.songList?.let { songList ->
                song?.let {
                    if (songList.liked == false) {
                        val body = CollectionBody(
                            type = "album", id = it.albumId,
                            sourceType = it.sourceType,
                            business = it.business, tagId = it.tagId, albumId = it.albumId,
                            musicId = listOf(it.albumId)
                        )
                        addToServerAlbum(body, songList)
                    } else {
                        val body = CollectionBody(
                            type = "album", id = null,
                            sourceType = null,
                            business = null, tagId = it.tagId, albumId = null,
                            musicId = listOf(it.albumId)
                        )
                        deleteCollected(body, songList)
                    }
                }
            }
        }
    }

    /**
     * On success this shows the server's message when the body parses, marks the album uncollected
     * and redraws the header; any other HTTP status goes to handleError.
     */
    private fun deleteCollected(body: CollectionBody, songList: SongList) {
        IFlyHome.deleteCollected(body, object : ResponseCallback {
            // A network failure is logged and reported. The liked state and the icon stay as they
            // were.
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                toast(R.string.cannot_visit_server)
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    var m: Message? = null
                    if (!TextUtils.isEmpty(response.body())) {
                        try {
                            m = Gson().fromJson(
                                response
                                    .body(),
                                Message::class.java
                            )
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }
                    m?.message?.let { toast(it.toString()) }
                    // Makes onDestroy post the song so that the opening album screen can refresh.
                    if (pageType == TYPE_ALBUM) {
                        shouldNotifyDeleteAlbum = true
                    }
                    songList.liked = false
                    setupAlbumUI(songList)
                } else {
                    handleError(response.errorBody()?.string())
                }
            }
        })
    }

    /**
     * Mirror of deleteCollected that marks the album collected on success; a network failure is
     * only logged, and no toast or state change follows.
     */
    private fun addToServerAlbum(body: CollectionBody, songList: SongList) {
        IFlyHome.musicCollected(body, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    var m: Message? = null
                    if (!TextUtils.isEmpty(response.body())) {
                        try {
                            m = Gson().fromJson(
                                response
                                    .body(),
                                Message::class.java
                            )
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }
                    m?.message?.let { toast(it.toString()) }
                    if (pageType == TYPE_ALBUM) {
                        shouldNotifyDeleteAlbum = true
                    }
                    songList.liked = true
                    setupAlbumUI(songList)
                } else {
                    handleError(response.errorBody()?.string())
                }
            }
        })
    }

    /**
     * The collect button is shown only when canLike is true, and its icon and label follow liked,
     * with null treated as not collected.
     */
    private fun setupAlbumUI(songList: SongList) {
        tvAlbumArtist.text = songList.artist
        albumTitle.text = songList.name
        toolbarTitle.text = songList.name
        tvSource.text = songList.from
        favContent.visibility = if (songList.canLike == true) View.VISIBLE else View.GONE
        ivFav.setImageResource(
            if (songList.liked == true) R.drawable.ic_favorite_black_24dp else R.drawable.ic_favorite_border_black_24dp
        )
        ivFav.imageTintList = ColorStateList.valueOf(Color.WHITE)
        tvFav.text = if (songList.liked == true) "已收藏" else "收藏专辑"
    }

    /**
     * Shows the no-devices toast when there are no devices or no section id. It returns silently
     * when the song, the selected device's id, or any of albumId, sourceType and business is
     * missing or empty.
     */
    private fun playAll() {
        val deviceList = DevicesStorage.get(this).deviceList
        if (deviceList.isNullOrEmpty() || sectionId.isNullOrEmpty()) {
            Toast.makeText(this, R.string.no_devices, Toast.LENGTH_SHORT).show()
            return
        }
        val song = song ?: return
        val deviceId = deviceList[DevicesStorage.get(this).currentSelectedIndex].deviceId ?: return
        val albumId = song.albumId
        val sourceType = song.sourceType
        val business = song.business
        if (albumId.isNullOrEmpty() || sourceType.isNullOrEmpty() || business.isNullOrEmpty()) {
            return
        }
        // Passing null as the track id asks the device to play the album from its start.
        IFlyHome.playAlbum(
            deviceId,
            albumId, null, sourceType, business,
            callback = object : ResponseCallback {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                    Toast.makeText(
                        this@AlbumActivity,
                        R.string.cannot_visit_server,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }

                override fun onResponse(response: Response<String>) {
                    when (response.isSuccessful) {
                        true -> {
                            // A play on a record page makes onDestroy post the song so that the
                            // history list can refresh.
                            if (pageType == TYPE_PLAYBACK_RECORD) {
                                notifyUpdateRecord = true
                            }
                            // The body is parsed as the new MusicState; an empty or invalid body
                            // stores null, and the list is redrawn either way.
                            val musicState: MusicState? = if (!TextUtils.isEmpty(response.body())) {
                                try {
                                    Gson().fromJson(
                                        response
                                            .body(),
                                        MusicState::class.java
                                    )
                                } catch (e: JsonSyntaxException) {
                                    e.printStackTrace()
                                    null
                                }
                            } else {
                                null
                            }
                            MusicStateStore.musicState = musicState
                            adapter?.notifyDataSetChanged()
                            this@AlbumActivity.toast(getString(R.string.start_playing_all))
                        }
                        else -> {
                            handleError(response.errorBody()?.string())
                        }
                    }
                }
            }
        )
    }

    /**
     * Same request as playAll, but it passes the tapped track's id. The album identifiers come
     * from the intent song and are asserted non-null, and a missing device id throws.
     */
    internal fun playMusic(song: Song) {
        val deviceList = DevicesStorage.get(this).deviceList
        if (deviceList.isNullOrEmpty() || sectionId.isNullOrEmpty()) {
            Toast.makeText(this, R.string.no_devices, Toast.LENGTH_SHORT).show()
            return
        }
        // album, source and business come from the album this page shows
        val albumSong = this.song ?: return
        IFlyHome.playAlbum(
            deviceList[DevicesStorage.get(this).currentSelectedIndex].deviceId!!,
            albumSong.albumId!!, song.id, albumSong.sourceType!!, albumSong.business!!,
            object : ResponseCallback {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                    Toast.makeText(
                        this@AlbumActivity,
                        R.string.cannot_visit_server,
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }

                override fun onResponse(response: Response<String>) {
                    when (response.isSuccessful) {
                        true -> {
                            if (pageType == TYPE_PLAYBACK_RECORD) {
                                notifyUpdateRecord = true
                            }
                            val musicState: MusicState? = if (!TextUtils.isEmpty(response.body())) {
                                try {
                                    Gson().fromJson(
                                        response
                                            .body(),
                                        MusicState::class.java
                                    )
                                } catch (e: JsonSyntaxException) {
                                    e.printStackTrace()
                                    null
                                }
                            } else {
                                null
                            }
                            MusicStateStore.musicState = musicState
                            adapter?.notifyDataSetChanged()
                            this@AlbumActivity.toast(
                                getString(R.string.playing_music, song.name)
                            )
                        }
                        else -> {
                            handleError(response.errorBody()?.string())
                        }
                    }
                }
            }
        )
    }

    /**
     * Parses the error body as a Message. Code "3001" opens a MusicDialog carrying that message.
     * Any other code, an empty body or invalid JSON falls back to ErrorResponse.showMessage with
     * the raw text.
     */
    private fun handleError(it: String?) {
        var m: Message? = null
        if (!TextUtils.isEmpty(it)) {
            try {
                m = Gson().fromJson(it, Message::class.java)
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
        }
        if (m?.code == "3001") {
            showMusicDialog(m)
        } else {
            ErrorResponse.showMessage(this, it)
        }
    }

    private fun setAlbum(songList: SongList) {
        // Glide will not start a load for an activity that is finishing or destroyed, so the cover
        // is skipped in those states.
        if (!isFinishing && !isDestroyed) {
            val requestBuilder =
                Glide.with(this).asBitmap().load(songList.image)
            requestBuilder.apply(RequestOptions().placeholder(R.drawable.ic_placeholder_square))
            requestBuilder.transition(BitmapTransitionOptions.withCrossFade())
            requestBuilder.into(object : SimpleTarget<Bitmap>() {
                // Shows the placeholder in the card while the bitmap downloads.
                override fun onLoadStarted(placeholder: Drawable?) {
                    super.onLoadStarted(placeholder)
                    Log.d("Glide", "loadStarted")
                    album.setImageDrawable(placeholder)
                }

                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    pictureLoaded = true
                    // Runs the cross-fade by giving it an adapter over the album view that starts
                    // from the placeholder. If the transition is null or reports it did not
                    // animate, the bitmap is set directly.
                    val animated = transition?.transition(resource, object : Transition.ViewAdapter {
                        override fun getCurrentDrawable(): Drawable? {
                            return ContextCompat.getDrawable(this@AlbumActivity, R.drawable.ic_placeholder_square)
                        }

                        override fun setDrawable(drawable: Drawable?) {
                            album.setImageDrawable(drawable)
                        }

                        override fun getView(): View {
                            return album
                        }

                    })
                    if (animated != true)
                        album.setImageBitmap(resource)

                    // The raw bitmap goes in first, then Blurry draws a darkened, blurred copy
                    // over it. The tag records the URL so that later pages with the same image do
                    // not reload it.
                    songListAlbum.setImageBitmap(resource)
                    songListAlbum.tag = songList.image
                    // blur
                    Blurry.with(this@AlbumActivity)
                        .radius(4)
                        .color(Color.argb(50, 0, 0, 0))
                        .from(resource)
                        .into(songListAlbum)
                }

            })
        }
    }

    private fun startMusicDetailActivity() {
        MusicDetailActivity.start(this)
    }

    /**
     * Passes the Message to MusicDialog under the "message" argument key.
     */
    private fun showMusicDialog(it: Message?) {
        val dialog = MusicDialog()
        dialog.arguments = bundleOf("message" to it)
        dialog.show(supportFragmentManager, "Music")
    }

    /**
     * Delivered on the main thread. Redrawing the rows lets the adapter reflect the new state; the
     * Lottie indicator plays while playing and otherwise resets to its first frame and pauses.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMusicStateUpdated(musicState: MusicState?) {
        adapter?.notifyDataSetChanged()
        currentPlayingSongId = musicState?.music?.id
        if (musicState?.playState?.playing == true) {
            ivPlaying.playAnimation()
        } else {
            ivPlaying.setProgress(0f)
            ivPlaying.pauseAnimation()
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistered while paused, so updates that arrive in the background are not received
        // here.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        // Applies the stored state before registering, to catch any change missed while paused.
        onMusicStateUpdated(MusicStateStore.musicState)
        EventBus.getDefault().register(this)
    }

    companion object {
        /**
         * Page types passed to start as requestCode and read back as pageType.
         */
        const val TYPE_ALBUM = 10001
        const val TYPE_PLAYBACK_RECORD = 10002
        /**
         * Page size sent to getAlbum and used as the threshold for both load-more and the end of
         * results.
         */
        private const val PAGE_LIMIT = 20

        /**
         * Finishes every AlbumActivity still on the LifecycleController stack, so that only the
         * new one remains, then starts it with the song and the page type as extras; requestCode
         * is not used as a result code.
         */
        fun start(context: Context, song: Song?, requestCode: Int) {
            val list = LifecycleController.get().activityStack
            for (temp in list)
                if (temp is AlbumActivity)
                    temp.finish()
            val intent = Intent(context, AlbumActivity::class.java)
            intent.putExtra("song", song)
            intent.putExtra("type", requestCode)
            context.startActivity(intent)
        }
    }
}
