/*
 * Forwards AudioRecord's periodic notifications, one per 40 ms frame period, to readAudioData
 * under the shared lock, and skips them while ReadLoop owns reading; marker events are ignored.
 */
package app.sdk.media.audio.record;

import android.media.AudioRecord;

class PositionListener implements AudioRecord.OnRecordPositionUpdateListener {
    final PcmRecorder recorder;

    PositionListener(PcmRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onMarkerReached(AudioRecord record) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord record) {
        if (this.recorder.audioRecord != null && !this.recorder.reading) {
            synchronized (PcmRecorder.lock) {
                this.recorder.readAudioData();
            }
        }

    }
}
