package com.iflytek.home.sdk.record

import android.content.Context
import app.sdk.media.audio.record.PcmAudioRecorderHelper
import app.sdk.media.audio.record.RecordCallback
import com.iflytek.home.sdk.IFlyHome
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Records the microphone for the page registered under webViewTag: 16 kHz mono PCM16, handed to
 * the data callbacks in blocks of 200 ms (the rest when stopped), on the threads that read the
 * microphone. Five seconds of silence from the start end the recording. One recording per instance.
 */
class Recorder @JvmOverloads constructor(
    val webViewTag: String,
    private val context: Context? = IFlyHome.softReference?.get()
) {

    fun interface DataCallback {
        fun onData(webViewTag: String, data: ByteArray)
    }

    private val callbacks = CopyOnWriteArrayList<DataCallback>()
    private val helper = AtomicReference<PcmAudioRecorderHelper?>()
    private val used = AtomicBoolean()

    val isRecording: Boolean
        get() = helper.get()?.isRecording == true

    fun addDataCallback(callback: DataCallback) {
        callbacks.addIfAbsent(callback)
    }

    fun removeDataCallback(callback: DataCallback) {
        callbacks.remove(callback)
    }

    /** False when the microphone could not be opened or this instance has recorded already. */
    fun startRecording(): Boolean {
        val context = context ?: return false
        if (!used.compareAndSet(false, true)) return false
        val engine = PcmAudioRecorderHelper(context)
        helper.set(engine)
        engine.prepareRecorder(object : RecordCallback {
            override fun onRecordStart() {}

            override fun onRecordStop() = release(engine)

            override fun onAudioData(data: ByteArray, length: Int) = deliver(data.copyOf(length))
        })
        val started = runCatching { engine.startRecording() }.getOrDefault(false)
        if (!started) release(engine)
        return started
    }

    /** Hands over what is still pending and releases the microphone. */
    fun stopRecording() {
        val engine = helper.get() ?: return
        engine.recordedData?.let { deliver(it) }
        release(engine)
    }

    private fun release(engine: PcmAudioRecorderHelper) {
        if (helper.compareAndSet(engine, null)) engine.releaseRecorder()
    }

    private fun deliver(data: ByteArray) {
        if (data.isNotEmpty()) callbacks.forEach { it.onData(webViewTag, data) }
    }
}
