/*
 * A one-shot Timer task that runs 80 ms after beginRecording and asks triggerRead to start
 * ReadLoop.
 */
package app.sdk.media.audio.record;

import app.sdk.common.base.util.log.AppLogger;

import java.util.TimerTask;

class ReadTimerTask extends TimerTask {

    final PcmRecorder recorder;

    ReadTimerTask(PcmRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        AppLogger.info("PcmRecorder", "startReadTimer");
        this.recorder.triggerRead();
    }
}
