/*
 * Turns the SSID and password from the intent into sound played by SoundWavePlayer, with a replay
 * button and a 30-second cut-off for each playback. The player's state callbacks switch between a
 * looping animation and the replay icon. Music-volume changes arrive through a broadcast receiver,
 * and onResume also checks the volume; a zero volume brings up a dialog the user cannot cancel. A
 * checkbox enables the done button, which opens InputCodeActivity with the product. The "not hear"
 * button opens either WaitSoundConfigActivity or BluetoothListActivity, depending on a stored
 * preference and the product's a2dp prefix.
 */
package com.iflytek.home.app.device.config.net.sound

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import cn.zenvemex.open.library.quiet.SoundWavePlayer

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.device.bluetooth.BluetoothListActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.view.CircleCheckBox
import com.iflytek.home.app.widget.HigToolbar

@ParallaxBack
class SearchingDeviceActivity : AppCompatActivity() {
    companion object {
        /**
         * 30 × 1000 = 30000 ms, the time each playback may run before startPlay's runnable stops
         * it.
         */
        private const val TIMEOUT = 30 * 1000L
        const val EXTRA_SSID = "extra_ssid"
        const val EXTRA_PASSWORD = "extra_password"
        /**
         * Request code for BluetoothListActivity; a result of 10239 for this request restarts
         * playback.
         */
        private const val BLUETOOTH_LIST_REQ_CODE = 12323
        /**
         * Preference key set to true the first time the "not hear" button takes the
         * WaitSoundConfigActivity path.
         */
        const val ALREADY_TTS_PROMPT = "already_tts_prompt"

        private const val EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE"

        private const val ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION"
    }

    /**
     * Created during construction on the main thread, so the timeout runnables it posts run there.
     * onDestroy clears them.
     */
    private val handler = Handler()
    private var player: SoundWavePlayer? = null
    /**
     * Updated by every startPlay, so each pending timeout can tell whether a newer playback has
     * started since it was posted.
     */
    private var currentPlayTimestamp = System.currentTimeMillis()
    private var ssid = ""
    private var password = ""
    /**
     * Holds at most one dialog: showVolumeUpDialog dismisses the previous one before creating
     * another.
     */
    private var mVolumeUpDialog: AlertDialog? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.activity_connecting_device)

        // Registered before the empty-SSID early return, so every path that reaches onDestroy's
        // unregisterReceiver has registered first.
        val filter = IntentFilter()
        filter.addAction(ACTION_VOLUME_CHANGED)
        registerReceiver(receiver, filter)

        val product = intent.getParcelableExtra<Product>("product")

        val doneButton : Button = findViewById<Button>(R.id.done)
        // Done stays disabled until the checkbox is ticked, and unticking it disables done again.
        doneButton.isEnabled = false

        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)
        findViewById<CircleCheckBox>(R.id.checkbox).setOnCheckedChangeListener { _, isChecked ->
            findViewById<Button>(R.id.done).isEnabled = isChecked
        }

        findViewById<Button>(R.id.done).setOnClickListener {
            val intent = Intent(this@SearchingDeviceActivity, InputCodeActivity::class.java)
            intent.putExtra("product", product)
            startActivity(intent)
        }

        // Missing extras become empty strings. An empty SSID shows a dialog that finishes the
        // activity on dismiss, and the return leaves player null, so the later player?. calls do
        // nothing.
        ssid = intent.getStringExtra(EXTRA_SSID) ?: ""
        password = intent.getStringExtra(EXTRA_PASSWORD) ?: ""
        if (ssid.isEmpty()) {
            AlertDialog.Builder(this@SearchingDeviceActivity).run {
                setMessage("SSID 不能为空")
                setPositiveButton(android.R.string.yes, null)
                setOnDismissListener {
                    this@SearchingDeviceActivity.finish()
                }
                show()
            }
            return
        }

        player = SoundWavePlayer(this)
        // State 3 starts the animation and state 1 stops it; other states are ignored. Both
        // handlers post through runOnUiThread, so the callback may come from any thread.
        player?.onPlayStateChangeListener = ((object : SoundWavePlayer.OnPlayStateChangeListener {
            override fun onPlayStateChanged(playerState: Int) {
                when (playerState) {
                    3 -> {
                        startPlayAnimation()
                    }
                    1 -> {
                        stopPlayAnimation()
                    }
                }
            }
        }))

        // Playback begins only once prepare reports the player ready.
        player?.prepare(true, ssid, password, object : SoundWavePlayer.PrepareListener {
            override fun onPrepared(player: SoundWavePlayer) {
                startPlay(player)
            }
        })

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // Read once here, so writing the preference below does not change ttsPrompt in this
        // instance: a second tap still opens WaitSoundConfigActivity until the activity is
        // recreated.
        val ttsPrompt = pref.getBoolean(ALREADY_TTS_PROMPT, false)

        findViewById<Button>(R.id.not_hear_device_tts).setOnClickListener {
            // The Bluetooth list opens only when the flag was already set and the product has a
            // non-empty a2dp prefix.
            if (ttsPrompt && product?.a2dp?.prefix?.isNotEmpty() == true) {
                val intent = Intent(this@SearchingDeviceActivity, BluetoothListActivity::class.java)
                intent.putExtra("product", product)
                startActivityForResult(intent, BLUETOOTH_LIST_REQ_CODE)
            } else {
                pref.edit().run {
                    putBoolean(ALREADY_TTS_PROMPT, true)
                    apply()
                }
                val intent = Intent(this@SearchingDeviceActivity, WaitSoundConfigActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("product", product)
                startActivity(intent)
            }
        }

        // Posted so the pivot is set after layout, when width and height are non-zero; the scale
        // animations then shrink and grow around the icon's centre.
        findViewById<ImageView>(R.id.replay).post {
            findViewById<ImageView>(R.id.replay).pivotX = (findViewById<ImageView>(R.id.replay).width / 2).toFloat()
            findViewById<ImageView>(R.id.replay).pivotY = (findViewById<ImageView>(R.id.replay).height / 2).toFloat()
        }
        findViewById<ImageView>(R.id.replay).setOnClickListener {
            // Ignored while audio is playing, so a running playback is not restarted and its
            // timeout is left unchanged.
            player?.takeIf { !it.isPlaying }?.let { startPlay(it) }
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                ACTION_VOLUME_CHANGED -> {
                    // Broadcasts without a stream extra default to -1 and, like all non-music
                    // streams, are ignored.
                    val stream = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1)
                    if (stream != AudioManager.STREAM_MUSIC) {
                        return
                    }
                    // getCurrentVolume returns -1 when no AudioManager is available, which counts
                    // as non-zero and dismisses the dialog.
                    if (getCurrentVolume() == 0) {
                        showVolumeUpDialog()
                    } else {
                        dismissVolumeUpDialog()
                    }
                }
                else -> {}
            }
        }
    }

    private fun dismissVolumeUpDialog() {
        mVolumeUpDialog?.dismiss()
    }

    private fun getCurrentVolume(): Int {
        return (applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: -1
    }

    private fun showVolumeUpDialog() {
        mVolumeUpDialog?.dismiss()
        val contentView = LayoutInflater.from(this).inflate(R.layout.dialog_volume_up, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(contentView)
        // Back and outside taps cannot close the dialog; it goes away when the receiver sees a
        // non-zero volume or the activity is destroyed.
        builder.setCancelable(false)
        mVolumeUpDialog = builder.create()
        mVolumeUpDialog?.show()
    }

    private fun startPlay(player: SoundWavePlayer) {
        // Example: play at 0 s, stop, then replay at 10 s. The first runnable fires at 30 s, sees
        // a newer timestamp and does nothing; the second stops playback at 40 s.
        currentPlayTimestamp = System.currentTimeMillis()
        player.play()
        // Stop this playback after the timeout unless a newer one has started
        handler.postDelayed(object : Runnable {
            // Captured when the runnable is built, which is just after the timestamp update above.
            val time = currentPlayTimestamp
            override fun run() {
                if (time == currentPlayTimestamp && player.isPlaying) {
                    stopPlay(player)
                }
            }
        }, TIMEOUT)
    }

    private fun startPlayAnimation() {
        runOnUiThread {
            // The replay icon shrinks away while the animation fades in after 150 ms and loops
            // without end.
            findViewById<ImageView>(R.id.replay).animate().scaleX(0f).scaleY(0f).setDuration(200).start()
            findViewById<LottieAnimationView>(R.id.animation_view).animate().alpha(1f).setDuration(300).setStartDelay(150).start()
            findViewById<LottieAnimationView>(R.id.animation_view).repeatCount = LottieDrawable.INFINITE
            findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
        }
    }

    private fun stopPlay(player: SoundWavePlayer) {
        player.stop()
    }

    private fun stopPlayAnimation() {
        runOnUiThread {
            // The animation keeps looping while it fades to transparent, then the replay icon
            // grows back after 150 ms.
            findViewById<LottieAnimationView>(R.id.animation_view).repeatCount = LottieDrawable.INFINITE
            findViewById<LottieAnimationView>(R.id.animation_view).playAnimation()
            findViewById<LottieAnimationView>(R.id.animation_view).animate().alpha(0f).setDuration(200).start()
            findViewById<ImageView>(R.id.replay).animate().scaleX(1f).scaleY(1f).setDuration(300).setStartDelay(150).start()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending timeouts are removed before the player is destroyed, so none of them can call
        // stop on it afterwards.
        handler.removeCallbacksAndMessages(null)
        dismissVolumeUpDialog()
        player?.destroy()
        unregisterReceiver(receiver)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Playback restarts only if the player exists and is idle, which avoids interrupting a
        // running playback.
        if (requestCode == BLUETOOTH_LIST_REQ_CODE && resultCode == 10239) {
            val player = player
            if (player != null && !player.isPlaying)
                startPlay(player)
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    public override fun onResume() {
        super.onResume()
        // The broadcast only fires on a change, so this check catches a volume that was already
        // zero on entry or when returning to the screen.
        if (getCurrentVolume() == 0) {
            showVolumeUpDialog()
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving the foreground stops the sound, and onResume does not restart it; the replay
        // button or the Bluetooth result does.
        player?.let { stopPlay(it) }
    }
}
