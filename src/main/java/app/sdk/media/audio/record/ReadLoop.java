/*
 * Polls the recorder on a background thread. If the AudioRecord exists but is not in state 3,
 * which isRecording reports as recording, it reports onRecordStop at once. Otherwise it calls
 * readAudioData under the shared lock about every 20 ms until the record is released or leaves
 * state 3.
 */
package app.sdk.media.audio.record;

class ReadLoop implements Runnable {
    final PcmRecorder recorder;

    ReadLoop(PcmRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        boolean matches;
        synchronized (PcmRecorder.lock) {
            matches = this.recorder.audioRecord != null && this.recorder.audioRecord.getRecordingState() != 3;
        }

        if (matches) {
            this.recorder.callback.onRecordStop();
        } else {
            synchronized (PcmRecorder.lock) {
                matches = this.recorder.audioRecord != null && this.recorder.audioRecord.getRecordingState() == 3;
            }

            while (matches) {
                synchronized (PcmRecorder.lock) {
                    this.recorder.readAudioData();
                }

                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                }

                synchronized (PcmRecorder.lock) {
                    matches = this.recorder.audioRecord != null && this.recorder.audioRecord.getRecordingState() == 3;
                }
            }
        }

        // Clearing the flag lets PositionListener resume reads and lets triggerRead submit a new
        // loop.
        this.recorder.reading = false;
    }
}
