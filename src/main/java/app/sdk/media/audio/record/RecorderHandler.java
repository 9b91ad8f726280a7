/*
 * Runs PcmRecorder's steps on the Looper of the thread that created it: message 0 calls
 * beginRecording and message 1 calls release, while other codes are ignored.
 */
package app.sdk.media.audio.record;

import android.os.Handler;
import android.os.Message;

class RecorderHandler extends Handler {
    final PcmRecorder recorder;

    RecorderHandler(PcmRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case 0:
                recorder.beginRecording();
                break;
            case 1:
                recorder.release();
        }

    }
}
