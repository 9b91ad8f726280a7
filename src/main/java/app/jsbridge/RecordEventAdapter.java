/*
 * Turns recorder lifecycle events into JavaScript notifications for one recording. The error,
 * cancel and finish events clear the controller's recordId before notifying. The start event
 * leaves it set, so stopRecord's id check can match it.
 */
package app.jsbridge;

import app.jsbridge.record.RecordListener;
import lib.util.log.AppLogger;

class RecordEventAdapter implements RecordListener {
    final TrainAudioController controller;

    RecordEventAdapter(TrainAudioController controller) {
        this.controller = controller;
    }

    @Override
    public void onRecordStart(String id) {
        this.controller.callback.notifyRecordBegin(id);
    }

    @Override
    public void onRecordError(String id, String errorCode) {
        this.controller.recordId = null;
        this.controller.callback.notifyRecordError(id, errorCode, "record error");
    }

    @Override
    public void onRecordCancel(String id) {
        this.controller.recordId = null;
        AppLogger.debug("TrainAudioController", "onRecordCancel()| id= " + id);
        // A cancel comes from resetRecord, after a ringing call or release, and reaches the page
        // as record error "613" with the message "canceled".
        this.controller.callback.notifyRecordError(id, "613", "canceled");
    }

    @Override
    public void onRecordFinish(String id, String filePath) {
        this.controller.recordId = null;
        this.controller.callback.notifyRecordEnd(id, filePath);
    }
}
