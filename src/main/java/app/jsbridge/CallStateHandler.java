/*
 * Reacts to phone call events for a TrainAudioController. Only an incoming ring acts: it cancels
 * any recording in progress through the recorder's reset, and call start and end are ignored.
 */
package app.jsbridge;

import lib.util.log.AppLogger;

class CallStateHandler implements CallStateListener {
    final TrainAudioController controller;

    CallStateHandler(TrainAudioController controller) {
        this.controller = controller;
    }

    @Override
    public void onCallStart(String phoneNumber) {
    }

    @Override
    public void onCallEnd(String phoneNumber) {
    }

    @Override
    public void onCallRinging(String phoneNumber) {
        AppLogger.debug("TrainAudioController", "onStateRinging()| isRecording = " + controller.recorder.isRecording());
        if (controller.recorder.isRecording()) {
            controller.recorder.resetRecord();
        }
    }
}
