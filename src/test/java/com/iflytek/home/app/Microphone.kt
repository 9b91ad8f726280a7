/*
 * Feeds Robolectric's AudioRecord an endless nonzero byte pattern and sleeps so that no read
 * returns sooner than the real-time length of the audio it hands out; bytes() builds the same
 * pattern from byte zero.
 */
package com.iflytek.home.app

import org.robolectric.shadows.ShadowAudioRecord

/** Robolectric's microphone fed at the pace of 16 kHz mono PCM16: byte n is n % 251 + 1. */
class Microphone : ShadowAudioRecord.AudioRecordSource {
    private var start = 0L
    private var position = 0L

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        if (start == 0L) start = System.nanoTime()
        // At 32 bytes per millisecond, once 3200 bytes have gone out in all, this read waits until
        // 100 ms after the first read.
        val wait = start + (position + sizeInBytes) * 1_000_000L / 32 - System.nanoTime()
        if (wait > 0) Thread.sleep(wait / 1_000_000L, (wait % 1_000_000L).toInt())
        for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = ((position + i) % 251 + 1).toByte()
        position += sizeInBytes
        return sizeInBytes
    }

    companion object {
        fun bytes(count: Int) = ByteArray(count) { (it % 251 + 1).toByte() }
    }
}
