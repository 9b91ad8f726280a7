/*
 * Shows one song collection: a collapsing header with album art over a blurred backdrop, a paged
 * song list, and buttons that play one song or the whole collection on the selected device.
 * onCreateView creates the view model and calls setup, which binds views, installs the header fade
 * listener, blurs a placeholder backdrop, builds the list and attaches the LiveData observers.
 * Each time the fragment becomes visible it reloads page 1 with shouldClear set and registers for
 * EventBus music-state events, and it unregisters when hidden. Load results go through
 * handleSuccess, which replaces or appends songs, while play results update MusicStateStore and
 * pick a toast from playType.
 */
package com.iflytek.home.app.main.music

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.OnLoadMoreListener
import com.iflytek.home.app.extensions.dp2Px
import com.iflytek.home.app.main.BaseSwipeFragment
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

import jp.wasabeef.blurry.Blurry

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SongsFragment : BaseSwipeFragment() {

  private lateinit var contentView: View
  private lateinit var toolbar: InsetsToolbar
  private lateinit var appBar: AppBarLayout
  private lateinit var collapsingToolbar: CollapsingToolbarLayout
  private lateinit var albumTitle: TextView
  private lateinit var tvSource: TextView
  private lateinit var toolbarTitle: TextView
  private lateinit var songListAlbum: ImageView
  private lateinit var album: ImageView
  private lateinit var albumCard: CardView
  private lateinit var ivBack: ImageView
  private lateinit var songList: RecyclerView
  private lateinit var playAll: LinearLayout
  private lateinit var ivPlaying: LottieAnimationView
  private lateinit var albumContent: LinearLayout
  private lateinit var albumToolbarTitle: TextView

  private lateinit var songViewModel: SongViewModel
  private var adapter: SongsAdapter? = null
  /**
   * Read from the "id" argument in setup; when it is null or empty, setup returns early, so the
   * adapter stays null and no observers or scroll listener are attached.
   */
  private var sectionId: String? = null
  /**
   * Set once Glide delivers a bitmap; when true, the header restores albumTitle from the adapter's
   * list name on expanding.
   */
  private var pictureLoaded = false
  /**
   * Starts false, so the first expanded offset runs the expanded branch; afterwards it lets the
   * elevation and title changes run only when the state flips.
   */
  private var isExpanded = false
  private var themeColor = 0
  /**
   * 1-based number of the last requested page; load-more increments it before requesting, and a
   * failed append rolls it back.
   */
  private var page = 1
  private var hasMoreResult = true
  private var isLoading = false
  /**
   * True for a page-1 refresh, so results replace the adapter contents and a failure leaves page
   * alone; false for load-more, so results are appended.
   */
  private var shouldClear = false
  private var currentPlayingSongId: String? = null
  /**
   * Holds -1 until the first play request and is never reset, so every later successful play
   * response shows the toast of the last request type.
   */
  private var playType = -1
  private var songDialog: SongDialog? = null

  companion object {
    /**
     * Page size: a page shorter than this ends paging, and load-more starts only once the adapter
     * holds at least this many items.
     */
    private const val PAGE_LIMIT = 20
    private const val TYPE_PLAY_MUSIC = 10323
    private const val TYPE_PLAY_ALL = 10324

    @JvmStatic
    fun newInstance(groupId: String): SongsFragment {
      // The group id is stored under "id", the key setup reads back into sectionId.
      return SongsFragment().apply { arguments = bundleOf("id" to groupId) }
    }
  }

  // Shifts the header views by the display cutout's safe inset.
  private fun fitAlbumContent() {
    // displayCutout exists only from API 28, so older devices keep the layout unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      requireActivity().window?.decorView?.apply {
        // Posted so the decor view is attached and rootWindowInsets is available; with no cutout
        // the block returns without changing anything.
        post {
          val displayCutout = requireActivity().window?.decorView?.rootWindowInsets?.displayCutout
              ?: return@post
          val statusBarHeight = displayCutout.safeInsetTop
          val screenStatusBarHeight = ScreenUtils.getStatusBarHeight(requireActivity())
          (albumContent.layoutParams as CollapsingToolbarLayout.LayoutParams).apply {
            // Net shift is the safe inset minus half the status bar: inset 80 px with a 60 px
            // status bar moves the header content down 50 px and makes the app bar 50 px taller.
            topMargin += statusBarHeight
            topMargin -= screenStatusBarHeight.div(2)
            // Reassigning the params object makes the view lay out again with the new margin.
            albumContent.layoutParams = this
          }
          (appBar.layoutParams as CoordinatorLayout.LayoutParams).apply {
            height += statusBarHeight
            height -= screenStatusBarHeight.div(2)
            appBar.layoutParams = this
          }
          (songListAlbum.layoutParams as CollapsingToolbarLayout.LayoutParams).apply {
            topMargin += statusBarHeight
            // The backdrop subtracts the full status bar height instead, so with the same numbers
            // it moves down only 20 px.
            topMargin -= screenStatusBarHeight
            songListAlbum.layoutParams = this
          }
        }
      }
    }
  }

  /**
   * Parses the error body as a Message; only code "3001" opens MusicDialog, and any other code,
   * empty body or malformed JSON hands the raw string to ErrorResponse.
   */
  private fun handleError(result: String?) {
    val message = if (!result.isNullOrEmpty()) {
      try {
        Gson().fromJson(result, Message::class.java)
      } catch (e: JsonSyntaxException) {
        e.printStackTrace()
        null
      }
    } else {
      null
    }
    if (message?.code == "3001") {
      showMusicDialog(message)
    } else {
      ErrorResponse.showMessage(requireActivity(), result)
    }
  }

  private fun handleObserver() {
    songViewModel.let { songViewModel ->
      songViewModel.loader.observe(this, Observer { result ->
        isLoading = false
        if (result.isSuccess) {
          handleSuccess(result.getOrNull())
        } else if (result.isFailure) {
          // Rolling back a failed load-more makes the next scroll request the same page again.
          if (!shouldClear) {
            page -= 1
          }
          val message = result.exceptionOrNull()?.message
          if (message.isNullOrEmpty()) {
            requireActivity().toast(getString(R.string.cannot_visit_server))
          } else {
            ErrorResponse.showMessage(requireActivity(), message)
          }
        }
      })
      songViewModel.playMusic.observe(this, Observer {
        if (it.isSuccess) {
          val result = it.getOrNull()
          val music = if (!result.isNullOrEmpty()) {
            try {
              Gson().fromJson(result, MusicState::class.java)
            } catch (e: JsonSyntaxException) {
              e.printStackTrace()
              null
            }
          } else {
            null
          }
          // Null when the body is empty or not valid JSON; the list is then redrawn with the new
          // state.
          MusicStateStore.musicState = music
          adapter?.notifyDataSetChanged()
          when (playType) {
            TYPE_PLAY_MUSIC -> {
              requireActivity().toast(getString(R.string.playing_music, MusicStateStore.musicState?.music?.name))
            }
            TYPE_PLAY_ALL -> {
              requireActivity().toast(getString(R.string.start_playing_all))
            }
            else -> {
            }
          }
        } else if (it.isFailure) {
          val errorMessage = it.exceptionOrNull()?.message
          // With no error text only the generic toast is shown; otherwise handleError can still
          // open the dialog for code "3001".
          if (errorMessage.isNullOrEmpty()) {
            Toast.makeText(requireActivity(), R.string.cannot_visit_server, Toast.LENGTH_SHORT)
                .show()
          } else {
            handleError(errorMessage)
          }
        }
      })
    }
  }

  private fun handleSuccess(result: String?) {
    // An empty or malformed body yields null, and then nothing in the list or header changes.
    val songList = if (!result.isNullOrEmpty()) {
      try {
        Gson().fromJson(result, SongList::class.java)
      } catch (e: JsonSyntaxException) {
        e.printStackTrace()
        null
      }
    } else {
      null
    }
    if (songList != null) {
      // Header texts come only from the first page, so later pages cannot overwrite them.
      if (page == 1) {
        albumTitle.text = songList.name
        toolbarTitle.text = songList.name
        tvSource.text = songList.from
      }
      // The tag holds the image URL last loaded by setAlbum (null becomes ""), so the same art is
      // not fetched again for every page.
      val albumTag = (songListAlbum.tag ?: "").toString()
      if (albumTag != songList.image) {
        setAlbum(songList)
      }
      if (shouldClear) {
        adapter?.setSongList(songList)
      } else {
        // An appended page with no items marks the list footer finished.
        if ((songList.items?.size ?: 0) > 0) {
          adapter?.appendSongs(songList.items ?: ArrayList())
        } else {
          adapter?.loadingFinish(true)
        }
      }
      // With PAGE_LIMIT 20, a page of 13 items stops further load-more requests.
      if ((songList.items?.size ?: 0) < PAGE_LIMIT) {
        hasMoreResult = false
        adapter?.loadingFinish(true)
      }
      if (adapter!!.itemCount > 1 && songList.items?.size == 0) {
        hasMoreResult = false
      }
      adapter?.notifyDataSetChanged()
    }
  }

  /**
   * Sends a null song id so the whole section plays on the device at the stored selected index; it
   * does nothing when that device has no id.
   */
  private fun playAll() {
    val deviceList = DevicesStorage.get(requireActivity()).deviceList
    if (!deviceList.isNullOrEmpty()) {
      val deviceId = deviceList[DevicesStorage.get(requireActivity()).currentSelectedIndex].deviceId
      if (deviceId != null && sectionId != null) {
        playType = TYPE_PLAY_ALL
        songViewModel.playMusic(deviceId, null, sectionId!!)
      }
    } else {
      Toast.makeText(requireActivity(), R.string.no_devices, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Same device lookup as playAll, but passes the song's id so only that song plays.
   */
  fun playMusic(song: Song) {
    val deviceList = DevicesStorage.get(requireActivity()).deviceList
    if (!deviceList.isNullOrEmpty()) {
      val deviceId = deviceList[DevicesStorage.get(requireActivity()).currentSelectedIndex].deviceId
      if (deviceId != null && sectionId != null) {
        playType = TYPE_PLAY_MUSIC
        songViewModel.playMusic(deviceId, song.id, sectionId!!)
      }
    } else {
      Toast.makeText(requireActivity(), R.string.no_devices, Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Loads the cover as a Bitmap into a custom target, showing the square placeholder in the album
   * view while loading.
   */
  private fun setAlbum(songList: SongList) {
    Glide.with(requireActivity()).asBitmap().load(songList.image)
        .apply(RequestOptions().placeholder(R.drawable.ic_placeholder_square))
        .transition(BitmapTransitionOptions.withCrossFade())
        .into(object : SimpleTarget<Bitmap>() {
      override fun onLoadStarted(placeholder: Drawable?) {
        super.onLoadStarted(placeholder)
        Log.d("Glide", "loadStarted")
        album.setImageDrawable(placeholder)
      }

      override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        pictureLoaded = true
        // The crossfade runs through a ViewAdapter that fades from the placeholder into album;
        // when there is no transition or it declines, the bitmap is set directly.
        if (transition?.transition(
                resource, object : Transition.ViewAdapter {

                  override fun getCurrentDrawable(): Drawable? {
                    return ContextCompat.getDrawable(
                        requireActivity(),
                        R.drawable.ic_placeholder_square
                    )
                  }

                  override fun getView(): View = album

                  override fun setDrawable(drawable: Drawable?) {
                    album.setImageDrawable(drawable)
                  }
                }
            ) != true
        ) {
          album.setImageBitmap(resource)
        }
        // The plain bitmap is set first, then Blurry replaces it with a radius-4 blurred copy
        // tinted with translucent black; the tag records the URL for handleSuccess.
        songListAlbum.setImageBitmap(resource)
        songListAlbum.tag = songList.image
        Blurry.with(requireActivity()).let { blur ->
          blur.radius(4)
          blur.color(Color.argb(50, 0, 0, 0))
          blur.from(resource).into(songListAlbum)
        }
      }
    })
  }

  private fun setup(view: View) {
    toolbar = view.findViewById(R.id.toolbar)
    collapsingToolbar = view.findViewById(R.id.collapsing_toolbar)
    appBar = view.findViewById(R.id.app_bar)
    albumCard = view.findViewById(R.id.album_card)
    albumTitle = view.findViewById(R.id.album_title)
    tvSource = view.findViewById(R.id.tv_source)
    toolbarTitle = view.findViewById(R.id.toolbar_title)
    songListAlbum = view.findViewById(R.id.song_list_album)
    album = view.findViewById(R.id.album)
    ivBack = view.findViewById(R.id.iv_back)
    songList = view.findViewById(R.id.song_list)
    playAll = view.findViewById(R.id.play_collection)
    albumContent = view.findViewById(R.id.album_content)
    albumToolbarTitle = view.findViewById(R.id.album_toolbar_title)
    // Keeps the toolbar and its title clear of the status bar, since onSupportVisible lets content
    // draw under it.
    InsetsUtils.insetsStatusBar(requireActivity(), toolbar)
    InsetsUtils.insetsStatusBar(requireActivity(), toolbarTitle)
    ivBack.setOnClickListener {
      pop()
    }
    // Everything after the early return needs a section id to load or play.
    sectionId = arguments?.getString("id")
    if (sectionId.isNullOrEmpty()) {
      return
    }
    val value = TypedValue()
    requireActivity().theme.resolveAttribute(R.attr.colorPrimary, value, true)
    themeColor = value.data
    collapsingToolbar.title = null
    // Transparent scrims keep the blurred backdrop visible behind the toolbar while collapsing.
    collapsingToolbar.contentScrim = ColorDrawable(Color.TRANSPARENT)
    collapsingToolbar.statusBarScrim = ColorDrawable(Color.TRANSPARENT)
    // The header fade completes over 120 dp of scroll.
    val totalRange = ScreenUtils.dpToPx(120)
    appBar.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {

      // Fades the header views with the collapse progress.
      override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Offset 0 gives alpha 1 and offset -totalRange gives 0; with totalRange 360 px, offset
        // -90 gives 0.75, so the title and source get (0.75-0.5)*2 = 0.5 and toolbarTitle gets
        // 2*0.25-1 = -0.5, which becomes positive only past half the range.
        val alpha = (verticalOffset + totalRange).toFloat() / totalRange
        albumCard.alpha = alpha
        albumTitle.alpha = Math.max(0.0f, (alpha - 0.5f) * 2)
        tvSource.alpha = Math.max(0.0f, (alpha - 0.5f) * 2)
        toolbarTitle.alpha = Math.min(1.0f, 2 * (1.0f - alpha) - 1)
        albumToolbarTitle.alpha = albumTitle.alpha
        // At full collapse the title is cleared and a 4 dp shadow added; on any partial expansion
        // the shadow is removed and the title restored once the cover has loaded.
        if (Math.abs(verticalOffset) >= appBarLayout.totalScrollRange) {
          if (isExpanded) {
            albumTitle.text = null
            ViewCompat.setElevation(appBar, dp2Px(4.0f))
            isExpanded = false
          }
        } else {
          if (!isExpanded) {
            ViewCompat.setElevation(appBar, 0.0f)
            if (pictureLoaded) {
              albumTitle.text = adapter?.songList?.name
            }
            collapsingToolbar.contentScrim = ColorDrawable(Color.TRANSPARENT)
            isExpanded = true
          }
        }
      }
    })
    // The placeholder is drawn into a bitmap of its intrinsic size and blurred into the backdrop,
    // so the header has a backdrop before the network image arrives.
    val drawable = ContextCompat.getDrawable(requireActivity(), R.drawable.ic_placeholder_square)
    if (drawable != null) {
      album.setImageDrawable(drawable)
      val bitmap = Bitmap.createBitmap(
          drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
      )
      val canvas = Canvas(bitmap)
      drawable.setBounds(0, 0, canvas.width, canvas.height)
      drawable.draw(canvas)
      Blurry.with(requireActivity()).let { blur ->
        blur.radius(4)
        blur.color(Color.argb(50, 0, 0, 0))
        blur.from(bitmap).into(songListAlbum)
      }
    }
    playAll.setOnClickListener {
      playAll()
    }
    // The adapter is built before the observers are attached, so handleSuccess finds it when
    // results arrive.
    setupRecyclerView()
    fitAlbumContent()
    handleObserver()
  }

  private fun setupRecyclerView() {
    // The first callback plays the tapped song and needs it non-null; the second opens a
    // SongDialog that is created once and reused, whose callbacks play a song or redraw the list.
    adapter = SongsAdapter({
      playMusic(it!!)
    }, { _, song ->
      if (songDialog == null) {
        songDialog = SongDialog(requireActivity(), 0, {
          playMusic(it)
        }, {
          adapter?.notifyDataSetChanged()
        })
      }
      songDialog?.show(song)
    })
    // 1 dp light-grey dividers, inset 20 dp from the start edge.
    val dividerDecoration = InsetDividerDecoration(dp2Px(1),
        ContextCompat.getColor(requireActivity(), R.color.light_grey), 1)
    dividerDecoration.setStartPadding(dp2Px(20))
    songList.addItemDecoration(dividerDecoration)
    songList.itemAnimator = DefaultItemAnimator()
    songList.adapter = adapter
    songList.addOnScrollListener(OnLoadMoreListener(object : OnLoadMoreListener.Callback {
      override fun onLoadMore() {
        // All three guards must pass: no request in flight, the last page was full, and the list
        // already holds a full page, so a short first page never triggers paging.
        if (!isLoading) {
          if (hasMoreResult) {
            if (adapter!!.itemCount >= PAGE_LIMIT) {
              page += 1
              shouldClear = false
              isLoading = true
              songViewModel.loadData(sectionId!!, page)
            }
          }
        }
      }
    }))
  }

  private fun showMusicDialog(message: Message?) {
    MusicDialog().apply {
      // bundleOf accepts the Message only if it is Parcelable or Serializable, otherwise it
      // throws.
      arguments = bundleOf("message" to message)
    }.show(childFragmentManager, "Music")
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    contentView = inflater.inflate(R.layout.fragment_songs, container, false)
    // The view model is scoped to this fragment and must exist before setup attaches the
    // observers.
    songViewModel = ViewModelProviders.of(this).get(SongViewModel::class.java)
    ivPlaying = contentView.findViewById(R.id.iv_playing)
    ivPlaying.setOnClickListener {
      startMusicDetailActivity()
    }
    setup(contentView)
    return attachToSwipeBack(contentView)
  }

  /**
   * Runs on the main thread for EventBus events and is also called directly from onSupportVisible
   * with the stored state.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMusicStateUpdated(musicState: MusicState?) {
    adapter?.notifyDataSetChanged()
    currentPlayingSongId = musicState?.music?.id
    if (musicState?.playState?.playing == true) {
      ivPlaying.playAnimation()
    } else {
      // When not playing, the Lottie indicator is reset to its first frame and paused.
      ivPlaying.progress = 0.0f
      ivPlaying.pauseAnimation()
    }
  }

  override fun onSupportInvisible() {
    super.onSupportInvisible()
    // Pairs with the register call in onSupportVisible, so events reach the fragment only while it
    // is visible.
    EventBus.getDefault().unregister(this)
  }


  override fun onSupportVisible() {
    super.onSupportVisible()
    contentView.requestApplyInsets()
    // Stable fullscreen layout with a transparent status bar lets the header draw behind the
    // status bar.
    requireActivity().window?.decorView?.systemUiVisibility =
      (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
              View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    requireActivity().window?.statusBarColor = Color.TRANSPARENT

    // After 200 ms, paging is reset and page 1 is reloaded with shouldClear, so the list is
    // replaced rather than appended.
    contentView.postDelayed({
      sectionId?.let {
        page = 1
        hasMoreResult = true
        adapter?.loadingFinish(false)
        adapter?.notifyDataSetChanged()
        shouldClear = true
        songViewModel.loadData(it, 1)
      }
    }, 200L)
    // Syncs the playing indicator with the stored state before registering, because events sent
    // while hidden were missed.
    onMusicStateUpdated(MusicStateStore.musicState)
    EventBus.getDefault().register(this)
  }
}
