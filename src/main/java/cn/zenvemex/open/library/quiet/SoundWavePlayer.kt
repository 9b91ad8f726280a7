/*
 * Turns a Wi-Fi network description into an audio signal and plays it on repeat through a 16 kHz
 * mono 16-bit PCM AudioTrack. prepare encodes the text on a background thread with QuietEncoder
 * and streams the output into an in-memory okio Pipe, then calls the PrepareListener. play
 * requests audio focus, starts the track, and runs a second thread that drains the pipe once into
 * cacheByteArray and keeps writing that buffer with pauses until stop clears isPlaying. prepare
 * must come before the first play, which throws otherwise, and destroy releases the track, so the
 * player cannot play after it.
 */
package cn.zenvemex.open.library.quiet

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import android.util.Log
import cn.zenvemex.open.library.EncoderConfig
import cn.zenvemex.open.library.QuietEncoder
import okio.buffer
import okio.Pipe

class SoundWavePlayer(private val context: Context) {

    companion object {
        private const val TAG = "SoundWavePlayer"

        /**
         * Caps the bytes the pipe holds before the encoding thread's writes block; at 16000
         * samples per second and 2 bytes per sample that is 262144 bytes, about 8.2 seconds of
         * audio.
         */
        private const val MAX_BUFFER_SIZE = 256 * 1024L

        private const val SAMPLE_RATE = 16000
        private const val CHANNEL = AudioFormat.CHANNEL_OUT_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        private val MIN_BUFFER_SIZE = AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING)
    }

    /**
     * Only a permanent focus loss stops playback; both transient loss cases are ignored, so the
     * signal keeps playing.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener {focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> this@SoundWavePlayer.stop()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
            }
        }
    }

    /**
     * Built once on API 26 and above so the same request object is passed to both requestFocus and
     * abandonFocus; older versions use the listener-based calls instead.
     */
    private val audioFocusRequest: AudioFocusRequest? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_MUSIC).build())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build()
        } else null

    /**
     * Streaming track whose buffer is only the minimum size, so each write in the play loop blocks
     * until the hardware has consumed enough of the earlier data.
     */
    private val track: AudioTrack =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, CHANNEL, ENCODING,
                    MIN_BUFFER_SIZE, AudioTrack.MODE_STREAM)
        } else {
            AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setEncoding(ENCODING)
                            .setChannelMask(CHANNEL)
                            .build())
                    .setBufferSizeInBytes(MIN_BUFFER_SIZE)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build()
        }

    /**
     * Last complete encoded signal; it outlives the pipe, so play can replay it without a new
     * prepare.
     */
    private var cacheByteArray = ByteArray(0)

    private var pipe: Pipe? = null
    var isPlaying = false
        private set

    var onPlayStateChangeListener: OnPlayStateChangeListener? = null

    private var prepareThread: Thread? = null
    private var playThread: Thread? = null

    fun prepare(wifi: Boolean, ssid: String, ssidPassword: String?, listener: PrepareListener) {
        // Payload is the Wi-Fi flag, the SSID and the password joined by newlines, e.g. wifi=true,
        // ssid "Home", password null gives "1\nHome\n".
        val data = (if (wifi) "1" else "0") + '\n' + ssid + '\n' + if (ssidPassword.isNullOrEmpty()) "" else ssidPassword
        prepare(data, listener)
    }

    private fun prepare(data: String, listener: PrepareListener) {
        stop()

        try {
            prepareThread?.interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The encoder is created on the caller's thread but used and destroyed only on the prepare
        // thread.
        val encoder = QuietEncoder(EncoderConfig(context, "audible"), SAMPLE_RATE)
        prepareThread = object : Thread() {
            override fun run() {
                try {
                    val newPipe = Pipe(MAX_BUFFER_SIZE)
                    // The pipe is published before encoding starts, so a play call made now reads
                    // from it and waits for the rest.
                    pipe = newPipe
                    encoder.send(data.toByteArray())
                    val buffer = newPipe.sink.buffer()
                    val byteArray = ByteArray(32 * 1024)
                    // Pulls encoded audio in chunks of up to 32 KiB until emit reports zero or
                    // less.
                    do {
                        val size = encoder.emit(byteArray).toInt()
                        if (size <= 0) {
                            break
                        }
                        buffer.write(byteArray, 0, size)
                    } while (true)
                    // Closing the sink marks end of stream, which lets readByteArray in the play
                    // thread return.
                    buffer.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    encoder.destroy()
                }
                // Reached after success or after a caught failure, so the listener is called
                // either way.
                listener.onPrepared(this@SoundWavePlayer)
                // Cleared only if no newer prepare has replaced this thread.
                if (prepareThread == this) {
                    prepareThread = null
                }
            }
        }
        prepareThread?.start()
    }

    private fun requestFocus(): Int {
        val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        return if (audioManager == null) {
            Log.w(TAG, "Request audio focus failed: cannot get AudioManager")
            AudioManager.AUDIOFOCUS_REQUEST_FAILED
        } else {
            val audioFocus = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On these versions a missing request counts as a failed focus request.
                val request = audioFocusRequest ?: return AudioManager.AUDIOFOCUS_REQUEST_FAILED
                audioManager.requestAudioFocus(request)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
            Log.w(TAG, "Request audio focus result: $audioFocus")
            audioFocus
        }
    }

    /**
     * Returns AUDIOFOCUS_NONE when there is nothing to abandon, which stop then logs as a failure
     * because it is not GRANTED.
     */
    private fun abandonFocus(): Int {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        return if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.let {
                    audioManager.abandonAudioFocusRequest(it)
                } ?: AudioManager.AUDIOFOCUS_NONE
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(focusListener)
            }
        } else AudioManager.AUDIOFOCUS_NONE
    }

    fun play() {
        // Calling play while playing restarts the signal from the start.
        if (isPlaying) stop()
        if (pipe == null && cacheByteArray.isEmpty()) {
            throw IllegalStateException("Player not prepared!")
        }
        if (requestFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "Request audio focus failed")
            return
        }
        Log.d(TAG, "SoundWavePlayer start playing")
        // The track is started before the thread so the loop's PLAYSTATE_PLAYING check holds on
        // its first pass.
        track.play()
        onPlayStateChangeListener?.onPlayStateChanged(AudioTrack.PLAYSTATE_PLAYING)
        isPlaying = true
        playThread = object : Thread() {
            override fun run() {
                try {
                    if (track.state != AudioTrack.STATE_INITIALIZED) {
                        Log.e(TAG, "AudioTrack has not initialized!")
                        return
                    }
                    pipe?.let {
                        // Blocks until the prepare thread closes the sink; the pipe is then
                        // dropped so later plays use the cache, and an empty read keeps the
                        // earlier cache.
                        val byteArray = it.source.buffer().readByteArray()
                        pipe = null
                        if (byteArray.isNotEmpty()) {
                            cacheByteArray = byteArray
                        }
                    }
                    if (cacheByteArray.isEmpty()) {
                        if (playThread == this) {
                            playThread = null
                        }
                        return
                    }
                    // The encoded wave is repeated with varying pauses between rounds
                    val sleepTimeArray = longArrayOf(300L, 150L, 150L, 500L)
                    // Index into the pause table; e.g. on the sixth round i is 5, 5 % 4 = 1, so
                    // the pause is 150 ms, and after every four rounds the pattern repeats.
                    var i = 0
                    while (this@SoundWavePlayer.isPlaying && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
                        if (track.state != AudioTrack.STATE_INITIALIZED) {
                            Log.e(TAG, "AudioTrack has not initialized!")
                            return
                        }
                        track.write(cacheByteArray, 0, cacheByteArray.size)
                        // Each pause follows a blocking write, so the gaps between rounds are at
                        // least these values. An interrupt from stop makes sleep throw, and the
                        // catch below ends the thread.
                        Thread.sleep(sleepTimeArray[i++ % sleepTimeArray.size])
                    }
                    if (playThread == this) {
                        playThread = null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        playThread?.start()
    }

    /**
     * Safe to call when idle; it still fires the STOPPED callback each time. flush discards any
     * audio still queued in the track.
     */
    fun stop() {
        try {
            playThread?.interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (abandonFocus() != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.w(TAG, "Abandon audio focus failed")
        }
        Log.d(TAG, "SoundWavePlayer stop playing")
        onPlayStateChangeListener?.onPlayStateChanged(AudioTrack.PLAYSTATE_STOPPED)
        isPlaying = false
        if (track.state != AudioTrack.STATE_UNINITIALIZED) {
            track.stop()
            track.flush()
        }
    }

    /**
     * After release the track cannot play again, so this player must not be used afterwards.
     */
    fun destroy() {
        if (isPlaying) stop()
        isPlaying = false
        track.release()
    }

    /**
     * Receives AudioTrack play-state constants from play and stop, called on the thread that
     * called them.
     */
    interface OnPlayStateChangeListener {
        fun onPlayStateChanged(state: Int)
    }

    /**
     * Called on the prepare thread once encoding ends, whether or not it succeeded.
     */
    interface PrepareListener {
        fun onPrepared(player: SoundWavePlayer)
    }
}
