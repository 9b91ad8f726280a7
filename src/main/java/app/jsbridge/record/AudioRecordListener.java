/*
 * Receives engine callbacks for the recorder. Data chunks are copied and queued to the recorder's
 * handler thread unless a stop is pending. An engine stop is reported as error "609", followed by
 * release and a record permission check.
 */
package app.jsbridge.record;

import app.sdk.media.audio.record.RecordCallback;
import lib.util.log.AppLogger;

class AudioRecordListener implements RecordCallback {
    final AudioRecorder recorder;

    AudioRecordListener(AudioRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onRecordStart() {
        AppLogger.debug("AudioRecord", "startReadData()");
    }

    @Override
    public void onAudioData(byte[] audioData, int size) {
        AppLogger.debug("AudioRecord", "hasRecordData()| len= " + size);
        if (this.recorder.stopFlag) {
            AppLogger.debug("AudioRecord", "hasRecordData()| mStopRecFlag = true, not add data");
            return;
        }
        // The copy lets the queued message keep its own bytes after this callback returns.
        byte[] tmp = new byte[size];
        System.arraycopy(audioData, 0, tmp, 0, size);
        this.recorder.sendMessage(3, tmp);
    }

    @Override
    public void onRecordStop() {
        AppLogger.debug("AudioRecord", "onError()");
        RecordNotifier.notifyError(this.recorder.listener, this.recorder.recordId, "609");
        this.recorder.release();
        this.recorder.recordEngine.checkRecordPermission();
    }
}
