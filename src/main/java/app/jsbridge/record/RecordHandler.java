/*
 * Runs on the recorder's HandlerThread and dispatches each message by its what code to
 * AudioRecorder, so queued start, stop and data messages run one at a time in order.
 */
package app.jsbridge.record;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import lib.util.log.AppLogger;

class RecordHandler extends Handler {
    final AudioRecorder recorder;

    RecordHandler(AudioRecorder recorder, Looper looper) {
        super(looper);
        this.recorder = recorder;
    }

    // 1 = begin recording, 2 = stop recording, 3 = append audio data
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 1:
                RecordRequest request = (RecordRequest) msg.obj;
                this.recorder.handleStartRecord(request.recordId, request.filePath, request.listener);
                return;
            case 2:
                this.recorder.handleStopRecord();
                return;
            case 3:
                AppLogger.debug("AudioRecord", "MSG_APPEND_DATA");
                // A data message whose obj is not a byte array is dropped, as is any unknown what
                // code.
                if (msg.obj instanceof byte[]) {
                    this.recorder.appendAudioData((byte[]) msg.obj);
                    return;
                }
                return;
        }
    }
}
