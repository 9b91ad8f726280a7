/*
 * Builds a mono 16-bit PcmRecorder that batches five reads, and drives it for callers.
 * prepareRecorder discards any previous recorder and creates a new one, stepping through sample
 * rates until construction succeeds; startRecording then starts that recorder. While recording,
 * batched PCM reaches the RecordCallback, getRecordedData collects chunks still waiting in the
 * recorder's queue, and releaseRecorder detaches and stops it. The rate that was tried last stays
 * in a field, so the next preparation tries it first.
 */
package app.sdk.media.audio.record;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import app.sdk.common.base.util.log.AppLogger;

public class PcmAudioRecorderHelper {

    private int sampleRate = 16000;
    private PcmRecorder recorder;
    private Context context;
    private long recordStartTime;

    public PcmAudioRecorderHelper(Context context) {
        this.context = context;
    }

    /**
     * Returns null instead of throwing when the audio source lookup, the PcmRecorder constructor
     * or setCallback fails; a recorder built before the failure is stopped first.
     */
    private PcmRecorder createRecorder(int rate, RecordCallback callback) {
        if (AppLogger.isEnabled()) {
            AppLogger.debug("PcmAudioRecorderHelper", "getRecorder, sampleRate is " + rate);
        }

        PcmRecorder pcmRecorder = null;

        try {
            int audioSource = AudioSourceProvider.getAudioSource();
            AppLogger.debug("PcmAudioRecorderHelper", "getRecorder, AudioSource is " + audioSource);
            pcmRecorder = new PcmRecorder(audioSource, (short) 1, (short) 16, rate, 5);
            pcmRecorder.setCallback(callback);
        } catch (Exception e) {
            if (AppLogger.isEnabled()) {
                AppLogger.error("PcmAudioRecorderHelper", "getRecorder Exception", e);
            }

            if (pcmRecorder != null) {
                pcmRecorder.stopRecording();
                pcmRecorder = null;
            }
        }

        return pcmRecorder;
    }

    /**
     * Fallback traced: with sampleRate 16000, a failure skips the 16 kHz retry and tries 8000; if
     * 8000 works, the field stays 8000, so the next call tries 8000, then 16000, then 8000 again.
     * The start time is recorded even when every attempt fails.
     */
    public void prepareRecorder(RecordCallback callback) {
        this.releaseRecorder();
        this.recorder = this.createRecorder(this.sampleRate, callback);
        AppLogger.info("PcmAudioRecorderHelper", "createDefRecorder");
        if (this.recorder == null) {
            if (this.sampleRate != 16000) {
                this.sampleRate = 16000;
                this.recorder = this.createRecorder(this.sampleRate, callback);
                AppLogger.info("PcmAudioRecorderHelper", "create16KRecorder");
            }

            if (this.recorder == null && this.sampleRate != 8000) {
                this.sampleRate = 8000;
                this.recorder = this.createRecorder(this.sampleRate, callback);
                AppLogger.info("PcmAudioRecorderHelper", "create8KRecorder");
            }
        }

        if (this.recorder == null) {
            this.checkRecordPermission();
            AppLogger.info("PcmAudioRecorderHelper", "createRecorder=null");
        }

        recordStartTime = System.currentTimeMillis();
    }

    /**
     * Expects prepareRecorder to have set a recorder; true only means the begin step was posted,
     * not that audio is already flowing.
     */
    public boolean startRecording() {
        if (this.recorder.startRecording()) {
            AppLogger.info("PcmAudioRecorderHelper", "startRecording" + System.currentTimeMillis());
            return true;
        } else {
            this.checkRecordPermission();
            AppLogger.info("PcmAudioRecorderHelper", "startRecording error");
            return false;
        }
    }

    public long getRecordStartTime() {
        return recordStartTime;
    }

    /**
     * Only logs when RECORD_AUDIO is not granted; it neither requests the permission nor reports
     * the result to the caller.
     */
    public void checkRecordPermission() {
        int result = this.context.checkPermission("android.permission.RECORD_AUDIO", Process.myPid(), Process.myUid());
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (AppLogger.isEnabled()) {
                AppLogger.debug("PcmAudioRecorderHelper", "checkRecorderPermission ret = " + result);
            }

            AppLogger.info("PcmAudioRecorderHelper", "PackageManager.PERMISSION_GRANTED_NOT");
        }

    }

    /**
     * Null when there is no recorder, or when the recorder has no queued chunks.
     */
    public byte[] getRecordedData() {
        return recorder == null ? null : recorder.drainQueue();
    }

    public void releaseRecorder() {
        if (this.recorder != null) {
            // The callback is cleared first because stopRecording only posts the release, possibly
            // 500 ms later; reads made before then deliver nothing to the old callback.
            this.recorder.setCallback(null);
            this.recorder.stopRecording();
            this.recorder = null;
        }
    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }
}
