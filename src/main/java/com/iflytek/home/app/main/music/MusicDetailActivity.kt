/*
 * Shows and controls music playback on the currently selected device: playback, volume, like,
 * playlist and voice commands go out through IFlyHome, and their JSON string replies are parsed
 * with Gson. Parsed MusicState values are written to the shared MusicStateStore and pushed through
 * MusicDetailViewModel.updateUI, whose observed updater calls setup to redraw every view from one
 * state. EventBus state pushes arrive only between onResume and onPause, and onResume first
 * replays the stored state so changes made while paused are shown. Playback commands show a
 * blocking progress dialog that each reply path dismisses. Volume keys step the seek bar locally
 * through LongPressHandler and send one absolute volume when the key is released.
 */
package com.iflytek.home.app.main.music

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.iflytek.home.app.LifecycleController
import com.iflytek.home.app.R
import com.iflytek.home.app.model.AccountInfo
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.MusicStateAction
import com.iflytek.home.app.model.PlayList
import com.iflytek.home.app.model.PlayState
import com.iflytek.home.app.model.Song
import com.iflytek.home.app.model.TransformVoice
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.model.Voice
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.NetworkUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.view.MarqueeTextView
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.AlbumListDialog
import com.iflytek.home.app.widget.LoadingProgress
import com.iflytek.home.app.widget.MusicDialog
import com.iflytek.home.app.widget.ProgressDialog
import com.iflytek.home.app.widget.VoiceListDialog
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback
import com.iflytek.home.sdk.callback.ResponseCallback
import com.iflytek.home.sdk.model.CollectionBody
import com.jakewharton.rxbinding3.view.clicks
import com.makeramen.roundedimageview.RoundedImageView
import com.warkiz.widget.IndicatorSeekBar
import com.warkiz.widget.OnSeekChangeListener
import com.warkiz.widget.SeekParams

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Response

import java.lang.ref.SoftReference
import java.util.ArrayList
import java.util.concurrent.TimeUnit

import kotlin.math.max
import kotlin.math.min

/**
 * Serves as the click listener for the back, like, album-list and voice views; prev, play/pause
 * and next are wired through throttled Rx click streams in onCreate instead.
 */
@ParallaxBack
class MusicDetailActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the three button click subscriptions so onDestroy can dispose them together.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Assigned in onCreate before any other member touches it; obtained from ViewModelProviders,
     * so the same instance survives configuration changes of this activity.
     */
    private lateinit var musicDetailViewModel: MusicDetailViewModel

    /**
     * The views below are looked up lazily on first access, which is only valid after
     * setContentView in onCreate has inflated the layout.
     */
    private val ivBack by lazy { findViewById<ImageView>(R.id.iv_back) }
    private val deviceName by lazy { findViewById<TextView>(R.id.tv_device_name) }
    private val musicAlbum by lazy { findViewById<RoundedImageView>(R.id.music_album) }
    private val musicLike by lazy { findViewById<ImageView>(R.id.music_like) }
    private val musicTitle by lazy { findViewById<MarqueeTextView>(R.id.music_title_expanded) }
    private val musicSubTitle by lazy { findViewById<TextView>(R.id.music_subtitle_expanded) }
    private val playPrev by lazy { findViewById<ImageView>(R.id.iv_prev) }
    private val playPause by lazy { findViewById<ImageView>(R.id.iv_play_pause) }
    private val playNext by lazy { findViewById<ImageView>(R.id.iv_next) }
    private val volumeSeekBar by lazy { findViewById<IndicatorSeekBar>(R.id.music_volume_seek_bar) }
    private val sourceIcon by lazy { findViewById<ImageView>(R.id.source_icon) }
    private val sourceDesc by lazy { findViewById<TextView>(R.id.source_description) }
    private val ivDeviceStatus by lazy { findViewById<ImageView>(R.id.iv_device_status) }
    private val ivAlbumList by lazy { findViewById<ImageView>(R.id.iv_album_list) }
    private val voiceContent by lazy { findViewById<LinearLayout>(R.id.voice_content) }
    private val tvVoice by lazy { findViewById<TextView>(R.id.tv_voice) }
    private val iconTriangle by lazy { findViewById<ImageView>(R.id.icon_triangle) }

    /**
     * Created on first use and then reused, so each later opening shows the same dialog with a new
     * list.
     */
    private var albumListDialog: AlbumListDialog? = null

    /**
     * When loaded, index 0 is a placeholder entry with a null voiceId and the server's voices
     * follow it; an empty list means nothing has been loaded yet or the server returned no voices.
     */
    private var voiceList: ArrayList<Voice> = arrayListOf()
    private var voiceListDialog: VoiceListDialog? = null

    /**
     * Null until a playlist reply arrives, and also null when the reply body is empty or cannot be
     * parsed.
     */
    private var songList: ArrayList<Song>? = null
    /**
     * The song id last seen in an EventBus state push; a different id there triggers a playlist
     * reload.
     */
    private var currentPlayingId: String? = null
    /**
     * Set by showLoading before a voice change request and dismissed in both callbacks of that
     * request.
     */
    private var loadingProgress: LoadingProgress? = null
    /**
     * Copied from the account info reply; while it is null or empty, a tap on the voice row opens
     * the web page instead of the voice list.
     */
    private var bindPhone: String? = null

    /**
     * The volume that a volume-key release reports to the device; setup and offsetVolume keep it
     * equal to the seek bar's progress.
     */
    private var currentVolume = 0

    /**
     * At most one request dialog exists at a time, because showRequestDialog dismisses the
     * previous one before creating a new one.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Set once a like or unlike succeeds for the song still playing, so onDestroy knows to
     * broadcast the changed state.
     */
    private var shouldUpdateFav = false

    /**
     * Choosing an entry changes the device voice; adding a new voice opens the web page with
     * startActivity, so unlike the voice-row path it does not reload account info on return.
     */
    private val onVoiceItemClickListener = object : VoiceListDialog.OnVoiceItemClickListener{
        override fun onVoiceItemClick(position: Int) {
            changeLiuShengVoice(position)
        }

        override fun onAddNewVoice() {
            val intent = Intent(this@MusicDetailActivity, SDKWebViewActivity::class.java)
            intent.putExtra("target", "personal-sounds")
            startActivity(intent)
        }

    }

    /**
     * Sets the window flags and layout, wires the controls, loads state for an online device, then
     * starts the playlist and account loads and finally observes the view model so every later
     * updateUI call redraws through setup.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the layout draw behind the status bar; the light status bar flag only exists from
        // API 23, hence the version check.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }

        setContentView(R.layout.activity_music_detail)

        musicDetailViewModel = ViewModelProviders.of(this).get(MusicDetailViewModel::class.java)

        ivBack.setOnClickListener(this)
        musicLike.setOnClickListener(this)
        ivAlbumList.setOnClickListener(this)
        voiceContent.setOnClickListener(this)

        // throttleFirst keeps the first click in each 500 ms window and drops the rest, so a quick
        // double tap sends one command; the dialog is shown before the request so the reply
        // callbacks always have one to dismiss.
        compositeDisposable.add(
            playPrev.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showRequestDialog("加载中")
                    playPrevMusic()
                }
        )

        compositeDisposable.add(
            playPause.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showRequestDialog("加载中")
                    // The toggle decides from the shared store; when the state or its play state
                    // is null it resumes.
                    if (MusicStateStore.musicState?.playState?.playing == true) {
                        stopPlayMusic()
                    } else {
                        resumeMusic()
                    }
                }
        )

        compositeDisposable.add(
            playNext.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showRequestDialog("加载中")
                    playNextMusic()
                }
        )

        // The device comes from the extra that start() puts in the intent; the alias is shown when
        // present, else the name.
        val userDevice = intent.getParcelableExtra<UserDeviceV1>(DEVICE)
        deviceName.text = userDevice.alias ?: userDevice.name
        ivDeviceStatus.isSelected = TextUtils.equals("online", userDevice.status)
        // Only an "online" device has its state fetched; an "offline" one is marked not playing in
        // the shared store and the voice row is hidden; any other status does neither.
        if (TextUtils.equals(userDevice.status, "online")) {
            loadMusicState()
        } else if (TextUtils.equals(userDevice.status, "offline")) {
            MusicStateStore.musicState?.playState = PlayState(false)
            voiceContent.visibility = View.GONE
        }

        // The volume is sent only when the finger lifts, not while dragging, so one drag makes one
        // request; a null seek bar sends 0.
        volumeSeekBar.setOnSeekChangeListener(object : OnSeekChangeListener {
            override fun onSeeking(seekParams: SeekParams?) {

            }

            override fun onStartTrackingTouch(seekBar: IndicatorSeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: IndicatorSeekBar?) {
                changeVolume(seekBar?.progress ?: 0)
            }

        })

        // Playlist and account info are requested whatever the device status; each method returns
        // early when no device or id is selected.
        loadPlayList()
        loadAccountInfo()
        // Every updateUI call ends up here, so setup is the single place that redraws the screen.
        musicDetailViewModel.updater.observe(this, Observer { setup(it) })
    }

    /**
     * Sends the stop command to the selected device; on success the reply replaces the shared
     * state, with an empty or malformed body giving null, and on a non-success reply handleError
     * runs before the dialog is dismissed.
     */
    private fun stopPlayMusic() {
        val currentSelectedDevice = DevicesStorage.get(this).currentSelectedDevice
        if (currentSelectedDevice != null) {
            IFlyHome.musicControlStop(currentSelectedDevice.deviceId!!, object : ResponseCallback {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                    dismissProgressDialog()
                    val toast = Toast.makeText(this@MusicDetailActivity, R.string.cannot_visit_server, Toast.LENGTH_SHORT)
                    toast.show()
                }

                override fun onResponse(response: Response<String>) {
                    if (response.isSuccessful) {
                        MusicStateStore.musicState = if (TextUtils.isEmpty(response.body())) null else try {
                            Gson().fromJson(response.body(), MusicState::class.java)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                        // Forces the stored state to not playing whatever the reply said, so the
                        // next play/pause tap resumes; when the parsed state is null nothing is
                        // set.
                        MusicStateStore.musicState?.playState = PlayState(false)
                    } else {
                        handleError(response.errorBody()?.string())
                    }
                    // dismissProgressDialog nulls its field, so calling it again after handleError
                    // has already dismissed is harmless.
                    dismissProgressDialog()
                }
            })
        } else {
            dismissProgressDialog()
            toast(this, "暂无可控制设备")
        }
    }

    /**
     * Same request shape as stopPlayMusic, but the dialog is dismissed before parsing and the play
     * state in the reply is kept as returned.
     */
    private fun playNextMusic() {
        val currentSelectedDevice = DevicesStorage.get(this).currentSelectedDevice
        if (currentSelectedDevice != null) {
            IFlyHome.musicControlNext(currentSelectedDevice.deviceId!!, object : ResponseCallback {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                    dismissProgressDialog()
                    val toast = Toast.makeText(this@MusicDetailActivity, R.string.cannot_visit_server, Toast.LENGTH_SHORT)
                    toast.show()
                }

                override fun onResponse(response: Response<String>) {
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        MusicStateStore.musicState = if (TextUtils.isEmpty(response.body())) null else try {
                            Gson().fromJson(response.body(), MusicState::class.java)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        handleError(response.errorBody()?.string())
                    }
                }
            })
        } else {
            dismissProgressDialog()
            toast(this, "暂无可控制设备")
        }
    }

    /**
     * Mirrors playNextMusic for the previous track.
     */
    private fun playPrevMusic() {
        val currentSelectedDevice = DevicesStorage.get(this).currentSelectedDevice
        if (currentSelectedDevice != null) {
            IFlyHome.musicControlPrevious(currentSelectedDevice.deviceId!!, object : ResponseCallback {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                    dismissProgressDialog()
                    val toast = Toast.makeText(this@MusicDetailActivity, R.string.cannot_visit_server, Toast.LENGTH_SHORT)
                    toast.show()
                }

                override fun onResponse(response: Response<String>) {
                    dismissProgressDialog()
                    if (response.isSuccessful) {
                        MusicStateStore.musicState = if (TextUtils.isEmpty(response.body())) null else try {
                            Gson().fromJson(response.body(), MusicState::class.java)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        handleError(response.errorBody()?.string())
                    }
                }
            })
        } else {
            dismissProgressDialog()
            toast(this, "暂无可控制设备")
        }
    }

    /**
     * Mirrors stopPlayMusic, but the stored state is forced to playing after a successful reply.
     */
    private fun resumeMusic() {
        val currentSelectedDevice = DevicesStorage.get(this).currentSelectedDevice
        if (currentSelectedDevice != null) {
            IFlyHome.musicControlResume(currentSelectedDevice.deviceId!!, object : ResponseCallback {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                    dismissProgressDialog()
                    val toast = Toast.makeText(this@MusicDetailActivity, R.string.cannot_visit_server, Toast.LENGTH_SHORT)
                    toast.show()
                }

                override fun onResponse(response: Response<String>) {
                    if (response.isSuccessful) {
                        MusicStateStore.musicState = if (TextUtils.isEmpty(response.body())) null else try {
                            Gson().fromJson(response.body(), MusicState::class.java)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                        // Overrides the reply so the next play/pause tap stops; a null parsed
                        // state is left null.
                        MusicStateStore.musicState?.playState = PlayState(true)
                    } else {
                        handleError(response.errorBody()?.string())
                    }
                    dismissProgressDialog()
                }
            })
        } else {
            dismissProgressDialog()
            toast(this, "暂无可控制设备")
        }
    }

    /**
     * Fetches the device's current playback state; a missing device or id returns silently,
     * failures are only logged and non-success replies are ignored.
     */
    private fun loadMusicState() {
        val currentSelectedDevice = DevicesStorage.get(this).currentSelectedDevice ?: return
        val deviceId = currentSelectedDevice.deviceId ?: return
        IFlyHome.getMusicControlState(deviceId, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    val successLoad = !TextUtils.isEmpty(response.body())
                    val musicState = if (successLoad) try {
                        Gson().fromJson(response.body(), MusicState::class.java)
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                        null
                    } else null
                    // The store and the UI both get the parsed value even when it is null, so an
                    // empty body redraws the screen as not playing.
                    MusicStateStore.musicState = musicState
                    musicDetailViewModel.updateUI(musicState)
                }
            }
        })
    }

    /**
     * Fetches the device playlist into songList and shows the album list button only when songs
     * exist; with showDialog true the dialog opens as soon as the list arrives, which is how a tap
     * made before loading still shows it.
     */
    private fun loadPlayList(showDialog: Boolean = false) {
        val currentSelectedDevice = DevicesStorage.get(this).currentSelectedDevice ?: return
        val deviceId = currentSelectedDevice.deviceId ?: return
        IFlyHome.getPlayList(deviceId, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    songList = if (TextUtils.isEmpty(response.body())) null else try {
                        Gson().fromJson(response.body(), PlayList::class.java)
                    } catch (e: JsonParseException) {
                        e.printStackTrace()
                        null
                    }?.playlist

                    ivAlbumList.visibility = if (songList.isNullOrEmpty()) View.GONE else View.VISIBLE
                    songList?.let {
                        if (showDialog) {
                            if (albumListDialog == null) {
                                albumListDialog = AlbumListDialog(this@MusicDetailActivity)
                            }
                            if (songList != null) {
                                albumListDialog?.show(it)
                            }
                        }
                    }

                }
            }
        })
    }

    /**
     * Dispatches taps on the views registered with setOnClickListener(this) in onCreate.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.iv_next -> {
                showRequestDialog("加载中")
                playNextMusic()
            }
            R.id.iv_play_pause -> {
                showRequestDialog("加载中")
                if (MusicStateStore.musicState?.playState?.playing == true) {
                    stopPlayMusic()
                } else {
                    resumeMusic()
                }
            }
            R.id.iv_prev -> {
                showRequestDialog("加载中")
                playPrevMusic()
            }
            // A song already liked is removed from the collection; liked false or null adds it.
            R.id.music_like -> {
                if (MusicStateStore.musicState?.music?.liked == true) {
                    cancelCollection(MusicStateStore.musicState?.music)
                } else {
                    addToLike(MusicStateStore.musicState?.music)
                }
            }
            // With no songs cached, the list is fetched with showDialog true so the dialog opens
            // after loading; otherwise the cached list is shown at once.
            R.id.iv_album_list -> {
                if (songList.isNullOrEmpty()) {
                    loadPlayList(true)
                } else {
                    if (albumListDialog == null) {
                        albumListDialog = AlbumListDialog(this@MusicDetailActivity)
                    }
                    songList?.let { songList ->
                        albumListDialog?.show(songList)
                    }
                }
            }
            // Without network a toast is shown and nothing else happens; then the web page is
            // opened for a result when the label holds the literal checked here with no voices
            // loaded, or when no phone is bound; otherwise voices are loaded and shown, or the
            // cached list is shown.
            R.id.voice_content -> {
                if (!NetworkUtils.isAvailable(this)) {
                    val toast = Toast.makeText(this@MusicDetailActivity, R.string.network_no_response, Toast.LENGTH_SHORT)
                    toast.show()
                    return
                }

                if (TextUtils.equals(tvVoice.text.toString(), "使用个性音库") && voiceList.isEmpty()) {
                    val intent = Intent(this, SDKWebViewActivity::class.java)
                    intent.putExtra("target", "personal-sounds")
                    startActivityForResult(intent, REQUEST_WEB_CODE)
                } else if (bindPhone.isNullOrEmpty()) {
                    val intent = Intent(this, SDKWebViewActivity::class.java)
                    intent.putExtra("target", "personal-sounds")
                    startActivityForResult(intent, REQUEST_WEB_CODE)
                } else {
                    if (voiceList.isEmpty()) {
                        loadTransformVoice(true)
                    } else {
                        if (voiceListDialog == null) {
                            voiceListDialog = VoiceListDialog(this@MusicDetailActivity)
                            voiceListDialog?.setOnVoiceItemClickListener(onVoiceItemClickListener)
                        }
                        voiceListDialog?.show(voiceList)
                    }
                }
            }
        }
    }

    /**
     * Picks the voice by its index in voiceList, so position must be within the list; with a
     * device id, a voice that has an id is applied and one without an id, such as the placeholder
     * at index 0, clears the device voice.
     */
    private fun changeLiuShengVoice(position: Int) {
        val currentSelectedDevice = DevicesStorage.get(this).currentSelectedDevice
        val voice = voiceList[position]
        if (!currentSelectedDevice?.deviceId.isNullOrEmpty()) {
            showLoading()
            when {
                !currentSelectedDevice?.deviceId.isNullOrEmpty() && !voice.voiceId.isNullOrEmpty() -> changeLiuShengVoice(
                        position,
                        currentSelectedDevice?.deviceId!!,
                        voice
                )
                voice.voiceId.isNullOrEmpty() -> clearLiuShengVoice(position, currentSelectedDevice?.deviceId!!,voice)
            }
        }
    }

    /**
     * Applies the chosen voice on the device; on success the dialog selection moves to position
     * and the label shows at most five characters, so a seven-character name like "ABCDEFG"
     * becomes "ABCDE...", then any server message is toasted.
     */
    private fun changeLiuShengVoice(position: Int, deviceId: String, voice: Voice) {
        IFlyHome.changeLiuShengVoice(deviceId, voice.voiceId, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                loadingProgress?.dismissAllowingStateLoss()
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                loadingProgress?.dismissAllowingStateLoss()
                if (response.isSuccessful) {
                    val message = if(!TextUtils.isEmpty(response.body())) {
                        try {
                            Gson().fromJson(response.body(), Message::class.java)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        null
                    }
                    voiceListDialog?.onSelectePositionUpdated(position)
                    val voiceName = if (voice.voiceName.length > 5) voice.voiceName.subSequence(0, 5).toString() + "..." else voice.voiceName
                    tvVoice.text = voiceName

                    message?.message?.let { toast(this@MusicDetailActivity, it) }
                } else {
                    handleError(response.errorBody()?.string())
                }
            }

        })
    }

    /**
     * Clears the device voice; on success the label shows the placeholder's full name without
     * truncation, and any server message is toasted.
     */
    private fun clearLiuShengVoice(position: Int, deviceId: String, voice: Voice) {
        IFlyHome.clearLiuShengVoice(deviceId, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                loadingProgress?.dismissAllowingStateLoss()
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                loadingProgress?.dismissAllowingStateLoss()
                if (response.isSuccessful) {
                    val message = if(!TextUtils.isEmpty(response.body())) {
                        try {
                            Gson().fromJson(response.body(), Message::class.java)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        null
                    }
                    voiceListDialog?.onSelectePositionUpdated(position)
                    tvVoice.text = voice.voiceName
                    message?.message?.let { toast(this@MusicDetailActivity, it) }
                } else {
                    handleError(response.errorBody()?.string())
                }
            }

        })
    }

    /**
     * Creates a new loading fragment each call and keeps it in loadingProgress so the voice
     * request callbacks can dismiss it; the text is passed through the "message" argument.
     */
    private fun showLoading() {
        loadingProgress = LoadingProgress()
        val bundle = Bundle()
        bundle.putString("message", getString(R.string.add_voice_tips))
        loadingProgress?.arguments = bundle
        loadingProgress?.show(supportFragmentManager, "Loading")
    }


    /**
     * Rebuilds voiceList only when the server returns at least one voice: the placeholder goes
     * first and the server voices follow, so server voice i sits at position i + 1; with no voices
     * the triangle is hidden and the label is reset, and the list keeps its old contents.
     */
    private fun loadTransformVoice(showDialog: Boolean = false) {
        IFlyHome.getTransformVoices(object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    val transformVoice = if(!TextUtils.isEmpty(response.body())) {
                        try {
                            Gson().fromJson(response.body(), TransformVoice::class.java)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        null
                    }
                    if (transformVoice != null && transformVoice.voices.size > 0) {
                        voiceList.clear()
                        voiceList.add(Voice("不使用音库", null, -1, "", ""))
                        voiceList.addAll(transformVoice.voices)
                        if (showDialog) {
                            if (voiceListDialog == null) {
                                voiceListDialog = VoiceListDialog(this@MusicDetailActivity)
                                voiceListDialog?.setOnVoiceItemClickListener(onVoiceItemClickListener)
                            }
                            if (voiceList.isNotEmpty()) {
                                voiceListDialog?.show(voiceList)
                            }
                        }
                    } else {
                        iconTriangle.visibility = View.GONE
                        tvVoice.text = getString(R.string.use_liusheng_voice)
                    }
                }
            }

        })
    }

    /**
     * Reads the "liusheng" account and decides how the voice row looks: with no bound phone the
     * row is shown, without its triangle, only if the current song supports voice transform; with
     * a phone the triangle is shown and voices are preloaded without a dialog when the selected
     * device is online.
     */
    private fun loadAccountInfo() {
        IFlyHome.getAccountInfo("liusheng", object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    val accountInfo = if(!TextUtils.isEmpty(response.body())) {
                        try {
                            Gson().fromJson(response.body(), AccountInfo::class.java)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        null
                    }
                    bindPhone = accountInfo?.bindPhone
                    if (accountInfo?.bindPhone.isNullOrEmpty()) {
                        if (MusicStateStore.musicState?.music?.supportVoiceTransform == true) {
                            voiceContent.visibility = View.VISIBLE
                            iconTriangle.visibility = View.GONE
                            tvVoice.text = getString(R.string.use_liusheng_voice)
                        } else {
                            voiceContent.visibility = View.GONE
                        }
                    } else {
                        iconTriangle.visibility = View.VISIBLE
                        val currentSelectedDevice = DevicesStorage.get(this@MusicDetailActivity).currentSelectedDevice
                        if (TextUtils.equals(currentSelectedDevice?.status, "online")) {
                            loadTransformVoice()
                        }
                    }
                }
            }

        })
    }

    /**
     * Parses the error body as a Message; code "3001" dismisses the request dialog and opens
     * MusicDialog with that message, and any other code, or a body that cannot be parsed, goes to
     * ErrorResponse with the raw body.
     */
    private fun handleError(errorBody: String?) {
        val message = if(!TextUtils.isEmpty(errorBody)) {
            try {
                Gson().fromJson(errorBody, Message::class.java)
            } catch (e: JsonParseException) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
        if (message?.code == "3001") {
            dismissProgressDialog()
           showMusicDialog(message)
        } else {
            ErrorResponse.showMessage(this, errorBody)
        }
    }

    /**
     * Hands the parsed message to the dialog through its arguments under the key "message".
     */
    private fun showMusicDialog(message: Message?) {
        val musicDialog = MusicDialog().apply {
            arguments = bundleOf("message" to message)
        }
        musicDialog.show(supportFragmentManager, "Music")
    }

    /**
     * Dismisses any previous dialog first so only one exists; it cannot be cancelled by the user,
     * so it stays until a reply path dismisses it.
     */
    private fun showRequestDialog(message: String) {
        dismissProgressDialog()
        progressDialog = ProgressDialog().apply {
            this.isCancelable = false
            this.arguments = Bundle()
            this.arguments?.putString("message", message)
        }
        progressDialog?.show(supportFragmentManager, "Progress")
    }

    /**
     * Clearing the field makes repeated calls safe and lets showRequestDialog tell that no dialog
     * is showing.
     */
    private fun dismissProgressDialog() {
        progressDialog?.dismissAllowingStateLoss()
        progressDialog = null
    }

    /**
     * When a like changed, the current shared state is broadcast as MusicStateAction so other
     * subscribers can refresh; the click subscriptions are disposed and the title marquee is
     * stopped.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (shouldUpdateFav) {
            EventBus.getDefault().post(MusicStateAction(MusicStateStore.musicState))
        }
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }
        musicTitle.stopMove()
    }

    /**
     * Only delivered while registered between onResume and onPause; redraws from the pushed state
     * without writing it to the store, and reloads the playlist only when the song id changes,
     * including a change to or from null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMusicStateUpdated(musicState: MusicState?) {
        musicDetailViewModel.updateUI(musicState)
        if (musicState?.music?.id != currentPlayingId) {
            currentPlayingId = musicState?.music?.id
            loadPlayList()
        }
    }

    /**
     * A plain "unbind" string event closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onActionChanged(action: String) {
        if (TextUtils.equals(action, "unbind")) {
            finish()
        }
    }

    /**
     * Redraws every view from one state, and a null state or song takes the empty branch
     * throughout: voice row hidden, fallback title, "- -" subtitle, like button hidden and album
     * list dimmed to 0.2 alpha and made unclickable.
     */
    private fun setup(musicState: MusicState?) {
        val currentSelectedDevice = DevicesStorage.get(this).currentSelectedDevice
        ivDeviceStatus.isSelected = TextUtils.equals("online", currentSelectedDevice?.status)
        if (musicState?.music != null) {
            if (musicState.music?.supportVoiceTransform == true) {
                voiceContent.visibility = View.VISIBLE
            } else {
                voiceContent.visibility = View.GONE
            }
        } else {
            voiceContent.visibility = View.GONE
        }
        // The marquee only starts scrolling when there is a real title to show.
        if (musicState?.music?.name.isNullOrEmpty()) {
            musicTitle.setMarqueeText(getString(R.string.not_in_playing))
        } else {
            musicTitle.setMarqueeText(musicState?.music?.name)
            musicTitle.startMove()
        }
        musicSubTitle.text = if (musicState?.music?.artist.isNullOrEmpty()) "- -" else musicState?.music?.artist
        setMusicCover(musicState?.music?.image)

        Glide.with(this).load(musicState?.music?.sourceIcon).into(sourceIcon)

        sourceDesc.text = musicState?.music?.sourceDescription
        playPause.setImageResource(if (musicState?.playState?.playing == true) R.drawable.ic_pause_black_24dp else R.drawable.ic_play_arrow_black_24dp)

        if (musicState?.music == null) {
            musicLike.visibility = View.GONE
        } else {
            // An unknown like capability leaves the current visibility unchanged
            if (musicState.music?.canLike == false) {
                musicLike.visibility = View.GONE
            } else if (musicState.music?.canLike == true) {
                musicLike.visibility = View.VISIBLE
            }
        }

        if (musicState?.music == null) {
            ivAlbumList.alpha = 0.2f
            ivAlbumList.isClickable = false
        } else {
            ivAlbumList.alpha = 1f
            ivAlbumList.isClickable = true
        }

        // Liked songs show a filled icon tinted red; anything else shows the outline icon tinted
        // black.
        musicLike.setImageResource(if (musicState?.music?.liked == true) R.drawable.ic_favorite_black_24dp else R.drawable.ic_favorite_border_black_24dp)
        musicLike.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(this, if (musicState?.music?.liked == true) R.color.red_600 else R.color.black))
        // A missing speaker volume shows as 0, and currentVolume is read back from the bar so key
        // steps start from the value the bar actually holds.
        volumeSeekBar.setProgress((musicState?.speaker?.volume ?: 0).toFloat())
        currentVolume = volumeSeekBar.progress
    }

    /**
     * Loads the cover as a bitmap with disk caching of both source and result; the same
     * placeholder is shown while loading and when the load fails, which includes a null url.
     */
    private fun setMusicCover(music: String?) {
        Glide.with(this).asBitmap()
            .load(music)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.ic_placeholder_square)
            .error(R.drawable.ic_placeholder_square)
            .into(musicAlbum)
    }

    /**
     * Pairs with the register call in onResume so the activity is registered with EventBus only
     * while in the foreground.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }


    override fun onResume() {
        super.onResume()
        // Replays the stored state before registering, so changes made elsewhere while this screen
        // was paused are drawn first.
        musicDetailViewModel.updateUI(MusicStateStore.musicState)
        EventBus.getDefault().register(this)
    }

    /**
     * Adds the song to the collection as a single item; on success the song is marked liked only
     * if it is still the one in the shared state, since the track may have changed while the
     * request ran, and the screen is redrawn either way.
     */
    private fun addToLike(music: Song?) {
        if(music != null) {
            val body = CollectionBody("single", music.id, music.sourceType, music.business, music.tagId,music.albumId, arrayListOf(music.id))
            IFlyHome.musicCollected(body, object: ResponseCallback {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                    val toast = Toast.makeText(this@MusicDetailActivity, R.string.cannot_visit_server, Toast.LENGTH_SHORT)
                    toast.show()
                }

                override fun onResponse(response: Response<String>) {
                    if(response.isSuccessful) {
                        val id = MusicStateStore.musicState?.music?.id
                        if(id == music.id) {
                            MusicStateStore.musicState?.music?.liked = true
                            shouldUpdateFav = true
                        }
                        musicDetailViewModel.updateUI(MusicStateStore.musicState)
                    }else {
                        handleError(response.errorBody()?.string())
                    }
                }

            })
        } else {
            toast(this, "暂无可控制设备")
        }
    }

    /**
     * An empty song id is refused with a toast and no request; otherwise only sourceType, tagId
     * and the id list are sent, and success clears the like on the stored song if it is still
     * current.
     */
    private fun cancelCollection(music: Song?) {
        if (music == null) {
            toast(this, "暂无可控制设备")
        } else {
            if (music.id.isEmpty()) {
                toast(this, "当前歌曲无法取消收藏")
            } else {
                val body = CollectionBody(
                        "single",
                        null,
                        music.sourceType,
                        null,
                        music.tagId,
                        null,
                        arrayListOf(music.id)
                )
                IFlyHome.deleteCollected(body, object : ResponseCallback {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        t.printStackTrace()
                        val toast = Toast.makeText(
                                this@MusicDetailActivity,
                                R.string.cannot_visit_server,
                                Toast.LENGTH_SHORT
                        )
                        toast.show()
                    }

                    override fun onResponse(response: Response<String>) {
                        if (response.isSuccessful) {
                            val id = MusicStateStore.musicState?.music?.id
                            if (id == music.id) {
                                MusicStateStore.musicState?.music?.liked = false
                                shouldUpdateFav = true
                            }
                            musicDetailViewModel.updateUI(MusicStateStore.musicState)
                        } else {
                            handleError(response.errorBody()?.string())
                        }
                    }

                })
            }
        }
    }

    /**
     * Opened when a volume key is released while not logged in; the login result callbacks do
     * nothing, and new pages requested by the login flow open in the web activity with a
     * bottom-entry animation.
     */
    private fun openLogin() {
        IFlyHome.openLogin(object : IFlyHomeLoginCallback {
            override fun onLoginFailed(code: Int, throwable: Throwable?) {

            }

            override fun onLoginSuccess() {

            }

            override fun openNewPage(tag: String): Boolean {
                val intent = Intent(this@MusicDetailActivity, SDKWebViewActivity::class.java)
                intent.putExtra("tag", tag)
                intent.putExtra("from_bottom", true)
                startActivity(intent)
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
                return true
            }

        })
    }

    /**
     * Sends an absolute volume to the selected device; success replaces the shared state without
     * redrawing, and errors go straight to ErrorResponse rather than through handleError.
     */
    private fun changeVolume(instance: Int) {
        val currentDevice = DevicesStorage.get(this).currentSelectedDevice
        if(currentDevice != null) {
            IFlyHome.musicControlSetVolume(currentDevice.deviceId!!, instance, object : ResponseCallback {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                    val toast = Toast.makeText(
                            this@MusicDetailActivity,
                            R.string.cannot_visit_server,
                            Toast.LENGTH_SHORT
                    )
                    toast.show()
                }

                override fun onResponse(response: Response<String>) {
                    if (response.isSuccessful) {
                        MusicStateStore.musicState = if (TextUtils.isEmpty(response.body())) null else try {
                            Gson().fromJson(response.body(), MusicState::class.java)
                        } catch (e: JsonParseException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        ErrorResponse.showMessage(this@MusicDetailActivity, response.errorBody()?.string())
                    }

                }

            })
        } else {
            toast(this, "暂无可控制设备")
        }
    }

    /**
     * Steps the volume while a volume key is held and reports the final volume when it is released.
     */
    private class LongPressHandler(activity: MusicDetailActivity) : Handler() {
        /**
         * Holds the activity softly, so a cleared reference makes queued messages do nothing
         * instead of touching a dead screen.
         */
        val softReference = SoftReference(activity)
        /**
         * While true, each volume step reposts itself after 200 ms; onKeyUp clears it so the loop
         * stops at the next message.
         */
        var longPressEnable = false
        /**
         * Worked example: holding volume up from 30 steps the bar to 40, 50 and so on every 200 ms
         * until max, and releasing sends one VOLUME_REPORT that sends the final value.
         */
        override fun handleMessage(msg: android.os.Message?) {
            softReference.get()?.let { activity ->
                when (msg?.what) {
                    VOLUME_DOWN -> {
                        activity.offsetVolume(VOLUME_OFFSET_DOWN)
                        if (longPressEnable) {
                            sendEmptyMessageDelayed(VOLUME_DOWN, 200)
                        }
                    }
                    VOLUME_UP -> {
                        activity.offsetVolume(VOLUME_OFFSET_UP)
                        if (longPressEnable) {
                            sendEmptyMessageDelayed(VOLUME_UP, 200)
                        }
                    }
                    // Reporting needs a login; without one the login flow opens and the locally
                    // stepped volume is not sent.
                    VOLUME_REPORT -> {
                        if (!IFlyHome.isLogin()) {
                            activity.openLogin()
                        } else {
                            activity.changeVolume(activity.currentVolume)
                        }
                    }
                }

            }
        }

        companion object {
            const val VOLUME_DOWN = 0
            const val VOLUME_UP = 1
            const val VOLUME_REPORT = 2

            /**
             * Each step moves the seek bar by 10 of its units in either direction.
             */
            private const val VOLUME_OFFSET_UP = 10
            private const val VOLUME_OFFSET_DOWN = -10
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * activity, which is the main thread, so offsetVolume runs there.
     */
    private val longPressHandler = LongPressHandler(this)

    /**
     * Consumes volume keys only when devices exist, so the phone's own volume is left alone; each
     * key-down event sends one step.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val deviceList = DevicesStorage.get(this).deviceList
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !deviceList.isNullOrEmpty()) {
            longPressHandler.sendEmptyMessage(LongPressHandler.VOLUME_DOWN)
            return true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !deviceList.isNullOrEmpty()) {
            longPressHandler.sendEmptyMessage(LongPressHandler.VOLUME_UP)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Starts the repeating step loop for the held key and sends the first step at once.
     */
    override fun onKeyLongPress(keyCode: Int, event: KeyEvent?): Boolean {
        val deviceList = DevicesStorage.get(this).deviceList
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && !deviceList.isNullOrEmpty()) {
            longPressHandler.longPressEnable = true
            longPressHandler.sendEmptyMessage(LongPressHandler.VOLUME_DOWN)
            return true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && !deviceList.isNullOrEmpty()) {
            longPressHandler.longPressEnable = true
            longPressHandler.sendEmptyMessage(LongPressHandler.VOLUME_UP)
            return true
        }
        return super.onKeyLongPress(keyCode, event)
    }

    /**
     * Either volume key release stops the repeat loop and reports the final volume once.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        val deviceList = DevicesStorage.get(this).deviceList
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) && !deviceList.isNullOrEmpty()) {
            longPressHandler.longPressEnable = false
            longPressHandler.sendEmptyMessage(LongPressHandler.VOLUME_REPORT)
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Clamps to the bar's range: progress 95 with max 100 plus 10 gives 105, clamped to 100;
     * progress 5 minus 10 gives -5, clamped to 0.
     */
    private fun offsetVolume(offset: Int) {
        val mVolume = volumeSeekBar.progress + offset
        currentVolume = max(0, min(mVolume, volumeSeekBar.max.toInt()))
        volumeSeekBar.setProgress(currentVolume.toFloat())
    }


    /**
     * After returning from the web page the account is reloaded whatever the result code, so a
     * newly bound phone or voice changes the voice row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_WEB_CODE) {
            loadAccountInfo()
        }
    }

    /**
     * DEVICE is the intent extra key read in onCreate; REQUEST_WEB_CODE marks the web page
     * launches whose return reloads account info.
     */
    companion object {
        private const val DEVICE = "device"
        private const val REQUEST_WEB_CODE = 10989

        /**
         * Launches only when a device is selected, passing it as the DEVICE extra; any detail
         * screen already on the activity stack is finished first so a single instance remains, and
         * without a device only a toast is shown.
         */
        fun start(context: Context) {
            val currentSelectedDevice = DevicesStorage.get(context).currentSelectedDevice
            if (currentSelectedDevice != null) {
                val list = LifecycleController.get().activityStack
                for (activity in list) {
                    if (activity is MusicDetailActivity) {
                        activity.finish()
                    }
                }
                val intent = Intent(context, MusicDetailActivity::class.java)
                intent.putExtra(DEVICE, currentSelectedDevice)
                context.startActivity(intent)
            } else {
                toast(context, "请先添加设备")
            }
        }
    }


}
