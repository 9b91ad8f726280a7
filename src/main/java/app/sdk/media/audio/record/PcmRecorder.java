/*
 * Captures PCM from an AudioRecord in 40 ms reads and delivers it to a RecordCallback.
 * startRecording and stopRecording post messages to RecorderHandler, which runs beginRecording and
 * release on the Looper of the thread that created the recorder. Reads come from two paths that
 * share the static lock: periodic position notifications, and a background ReadLoop that polls
 * once notifications lag or an 80 ms start-up timer fires. The volatile reading flag keeps the
 * notification path idle while the loop runs. Leading all-zero reads are dropped, and 5 s of them
 * ends the recording through onRecordStop.
 */
package app.sdk.media.audio.record;

import android.media.AudioRecord;
import android.os.Handler;
import app.sdk.common.base.task.BackgroundExecutor;
import app.sdk.common.base.util.log.AppLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

class PcmRecorder {

    AudioRecord audioRecord;
    RecordCallback callback;
    private Handler handler;
    private AudioRecord.OnRecordPositionUpdateListener positionListener;
    private int bufferCount;
    private byte[] readBuffer;
    private Timer readTimer;
    private TimerTask readTimerTask;
    private Runnable readRunnable;
    private long lastReadTime;
    /**
     * Set under lock by triggerRead and cleared by ReadLoop, but read without the lock by
     * PositionListener, hence volatile.
     */
    volatile boolean reading;
    private long startTime;
    /**
     * Static, so every PcmRecorder shares this one monitor; every shown call of readAudioData, as
     * well as release and drainQueue, runs while holding it.
     */
    final static byte lock[] = new byte[0];
    private int totalBytesRead = 0;
    private int readCount;
    private boolean hasSound;
    private byte[] mergeBuffer;
    private ArrayBlockingQueue<byte[]> pendingChunks;
    /**
     * Grows by 40 per read until the first non-zero byte; it is set to 0 only in the constructor.
     */
    private int silentMillis;

    public PcmRecorder(int audioSource, short channels, short bitsPerSample, int sampleRate, int bufferCount) {
        this.handler = new RecorderHandler(this);
        this.positionListener = new PositionListener(this);
        this.readRunnable = new ReadLoop(this);
        this.bufferCount = bufferCount;
        // Worked sizes at 16 kHz: 640 frames per 40 ms and 1280 bytes per read; the AudioRecord
        // buffer is 12800 bytes unless the platform minimum is larger.
        int framePeriod = sampleRate * 40 / 1000;
        int bufferSize = framePeriod * bitsPerSample * channels / 8;
        int recordBufferSize = bufferSize * 10;
        int channelConfig;
        if (channels == 1) {
            channelConfig = 2;
        } else {
            channelConfig = 3;
        }

        int audioFormat;
        if (bitsPerSample == 16) {
            audioFormat = 2;
        } else {
            audioFormat = 3;
        }

        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        if (AppLogger.isEnabled()) {
            AppLogger.verbose("PcmRecorder", "MinBufferSize = " + minBufferSize + ", recordBufferSize = " + recordBufferSize + ", bufferSize = " + bufferSize);
        }

        if (recordBufferSize < minBufferSize) {
            recordBufferSize = minBufferSize;
        }

        this.audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, recordBufferSize);
        this.audioRecord.setRecordPositionUpdateListener(this.positionListener);
        this.audioRecord.setPositionNotificationPeriod(framePeriod);
        this.readBuffer = new byte[bufferSize];
        // With bufferCount 5 at 16 kHz, mergeBuffer holds 6400 bytes (200 ms); with 1 or less,
        // reads go straight to the callback and drainQueue returns null.
        if (bufferCount > 1) {
            this.mergeBuffer = new byte[bufferSize * bufferCount];
            this.pendingChunks = new ArrayBlockingQueue<>(bufferCount);
        }

        this.silentMillis = 0;
    }

    /**
     * 40ms读取一次。
     */
    final void readAudioData() {
        if (audioRecord == null) {
            return;
        }

        int read = audioRecord.read(this.readBuffer, 0, this.readBuffer.length);
        if (this.readCount < 2) {
            ++this.readCount;
        }

        if (read > 0) {
            // Data is flowing, so the start-up read timer is no longer needed.
            if (totalBytesRead > 0) {
                cancelReadTimer();
            }
            totalBytesRead += read;

            // Until a non-zero byte appears, every read counts as 40 ms of silence, including the
            // read that finds it, and so does each empty or failed read below. At 5000 ms (125
            // reads) onRecordStop fires, and again on each later silent read.
            if (!hasSound) {
                for (int i = 0; i < read; i++) {
                    if (readBuffer[i] != 0) {
                        hasSound = true;
                        break;
                    }
                }
                silentMillis += 40;
                if (silentMillis >= 5000) {
                    RecordCallback cb = this.callback;
                    if (cb != null) {
                        cb.onRecordStop();
                    }
                    return;
                }
            }

            // Notifications more than 80 ms apart: switch to the polling read loop.
            long now = System.currentTimeMillis();
            if (!reading && lastReadTime > 0 && now - lastReadTime > 80) {
                triggerRead();
            }
            lastReadTime = now;

            // Silent leading reads are discarded; the read that found sound is the first one
            // delivered.
            if (!hasSound) {
                return;
            }
            // Each read is copied because readBuffer is reused; five 1280-byte chunks flush as one
            // 6400-byte onAudioData call. Both buffers are overwritten by later reads, so a
            // callback must copy what it keeps.
            if (bufferCount > 1) {
                byte[] chunk = new byte[read];
                System.arraycopy(this.readBuffer, 0, chunk, 0, read);
                this.pendingChunks.add(chunk);
                if (this.pendingChunks.size() >= bufferCount) {
                    int offset = 0;

                    while (!this.pendingChunks.isEmpty()) {
                        byte[] pending = this.pendingChunks.poll();
                        if (pending != null) {
                            System.arraycopy(pending, 0, this.mergeBuffer, offset, pending.length);
                            offset += pending.length;
                        }
                    }

                    if (this.callback != null) {
                        this.callback.onAudioData(this.mergeBuffer, offset);
                    }
                }
            } else if (this.callback != null) {
                this.callback.onAudioData(this.readBuffer, read);
            }
        } else if (!hasSound) {
            silentMillis += 40;
            if (silentMillis >= 5000) {
                RecordCallback cb = this.callback;
                if (cb != null) {
                    cb.onRecordStop();
                }
            }
        }
    }

    /**
     * Runs on the handler's Looper thread after message 0. Counters are reset before
     * onRecordStart, and an IllegalStateException from AudioRecord.startRecording is only logged.
     */
    final void beginRecording() {
        this.lastReadTime = 0;
        this.totalBytesRead = 0;
        this.readCount = 0;
        this.hasSound = false;
        if (AppLogger.isEnabled()) {
            AppLogger.info("PcmRecorder", "AudioPlayer create and release");
        }

        if (this.callback != null) {
            this.callback.onRecordStart();
        }

        if (AppLogger.isEnabled()) {
            AppLogger.info("PcmRecorder", "startRecording really");
        }

        try {
            this.audioRecord.startRecording();
        } catch (IllegalStateException e) {
            if (AppLogger.isEnabled()) {
                AppLogger.error("PcmRecorder", "startRecording IllegalStateException", e);
            }
        }

        if (AppLogger.isEnabled()) {
            AppLogger.info("PcmRecorder", "startRecording readRecordData");
        }

        // One immediate read, then an 80 ms one-shot timer that starts ReadLoop unless a second
        // read with data cancels it first.
        synchronized (lock) {
            readAudioData();
            startReadTimer();
        }

        if (AppLogger.isEnabled()) {
            AppLogger.info("PcmRecorder", "startRecording success");
        }
    }

    private void startReadTimer() {
        readTimer = new Timer();
        reading = false;
        readTimerTask = new ReadTimerTask(this);
        readTimer.schedule(readTimerTask, 80);
    }

    private void cancelReadTimer() {
        if (readTimer != null) {
            readTimer.cancel();
            readTimer.purge();
            readTimer = null;
        }
        if (readTimerTask != null) {
            readTimerTask.cancel();
            readTimerTask = null;
        }
    }

    /**
     * The check and set happen under lock, so only one ReadLoop is submitted at a time; the call
     * from readAudioData already holds the lock, which works because Java monitors are reentrant.
     */
    final void triggerRead() {
        synchronized (lock) {
            if (!reading) {
                reading = true;
                BackgroundExecutor.execute(readRunnable);
            }
        }
    }

    final void release() {
        if (AppLogger.isEnabled()) {
            AppLogger.info("PcmRecorder", "release");
        }

        // Holding lock keeps release from freeing the AudioRecord in the middle of a read; readers
        // see null afterwards.
        synchronized (lock) {
            cancelReadTimer();
            if (this.audioRecord != null) {
                this.audioRecord.release();
                this.audioRecord = null;
            }
        }
    }

    public void setCallback(RecordCallback callback) {
        this.callback = callback;
    }

    /**
     * Joins the chunks waiting for a full batch into a new array and empties the queue; for
     * example, three 1280-byte chunks give 3840 bytes.
     */
    public byte[] drainQueue() {
        synchronized (lock) {
            if (this.pendingChunks == null) {
                return null;
            } else {
                int size = this.pendingChunks.size();
                if (size > 0) {
                    int total = 0;

                    for (byte[] chunk : this.pendingChunks) {
                        if (chunk != null) {
                            total += chunk.length;
                        }
                    }

                    byte[] data = new byte[total];
                    int offset = 0;

                    while (!this.pendingChunks.isEmpty()) {
                        byte[] chunk = this.pendingChunks.poll();
                        if (chunk != null) {
                            System.arraycopy(chunk, 0, data, offset, chunk.length);
                            offset += chunk.length;
                        }
                    }
                    return data;
                }

                return null;
            }
        }
    }

    public boolean startRecording() {
        if (AppLogger.isEnabled()) {
            AppLogger.info("PcmRecorder", "startRecording");
        }

        // Fails for a missing record, for state 0, and for state 3, which isRecording reports as
        // recording.
        if (this.audioRecord != null && this.audioRecord.getState() != 0) {
            if (this.audioRecord.getRecordingState() == 3) {
                return false;
            } else {
                this.handler.sendEmptyMessage(0);
                this.startTime = System.currentTimeMillis();
                return true;
            }
        } else {
            return false;
        }
    }

    public void stopRecording() {
        // Within 500 ms of startRecording, the release is posted 500 ms from now; a recorder that
        // was never started has startTime 0 and is released at once.
        if (System.currentTimeMillis() - this.startTime < 500L) {
            this.handler.sendEmptyMessageDelayed(1, 500L);
        } else {
            this.handler.sendEmptyMessage(1);
        }
    }

    public boolean isRecording() {
        return this.audioRecord.getRecordingState() == 3;
    }
}
