/*
 * Forwards media player events to the controller's JavaScript notifier, each tagged with the
 * controller's current playId. Preparation start reports play begin, while completion, stop and
 * error each report their outcome and then clear playId, so a later stopPlay with that id fails
 * the id match. All other events are only logged.
 */
package app.jsbridge;

import app.player.AudioPlayerListener;
import lib.util.log.AppLogger;

class PlayerEventListener implements AudioPlayerListener {
    final TrainAudioController controller;

    PlayerEventListener(TrainAudioController controller) {
        this.controller = controller;
    }

    @Override
    public void onPrepareStart() {
        AppLogger.debug("TrainAudioController", "onPrepareStart()");
        // Reported at preparation start rather than in onPrepared, so the page hears of the play
        // before the audio is ready.
        controller.callback.notifyPlayBegin(this.controller.playId);
    }

    @Override
    public void onPrepared() {
        AppLogger.debug("TrainAudioController", "onPrepared()");
    }

    @Override
    public void onCompleted() {
        AppLogger.debug("TrainAudioController", "onCompleted()");
        controller.callback.notifyPlayEnd(this.controller.playId);
        // Cleared only after notifying, so the end message still carries the id.
        controller.playId = null;
    }

    @Override
    public void onStopped() {
        AppLogger.debug("TrainAudioController", "onStopped()");
        controller.callback.notifyPlayInterrupted(this.controller.playId);
        controller.playId = null;
    }

    @Override
    public void onPaused() {
        AppLogger.debug("TrainAudioController", "onPaused()");
    }

    @Override
    public void onResumed() {
        AppLogger.debug("TrainAudioController", "onResumed()");
    }

    @Override
    public void onError(int errorCode) {
        AppLogger.debug("TrainAudioController", "onError()| errorCode= " + errorCode);
        // The numeric player error code is passed as a string, with a fixed message.
        controller.callback.notifyPlayError(this.controller.playId, String.valueOf(errorCode), "play error");
        controller.playId = null;
    }

    @Override
    public void onProgress(int currentPosition, int duration) {
        AppLogger.debug("TrainAudioController", "onProgress()| currentPosition= " + currentPosition
                + " duration= " + duration);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        AppLogger.debug("TrainAudioController", "onBufferingUpdate()| percent= " + percent);
    }

    @Override
    public void onBufferingEnd() {
        AppLogger.debug("TrainAudioController", "onBufferingEnd()");
    }

    @Override
    public void onBufferingStart() {
        AppLogger.debug("TrainAudioController", "onBufferingStart()");
    }

    @Override
    public void onSeekComplete() {
        AppLogger.debug("TrainAudioController", "onSeekComplete()");
    }
}
