/*
 * When playback ends, stops the progress timer and, unless the player is already IDLE, posts
 * NOTICE_COMPLETE so onCompleted runs on the main thread.
 */
package app.player;

import android.media.MediaPlayer;

import app.common.log.AppLogger;

class CompletionHandler implements MediaPlayer.OnCompletionListener {
    final IflyMediaPlayer player;

    CompletionHandler(IflyMediaPlayer player) {
        this.player = player;
    }


    public void onCompletion(MediaPlayer mp) {
        AppLogger.debug(IflyMediaPlayer.TAG, "onCompletion");
        player.cancelProgressTimer();
        if (player.getState() != PlayerState.IDLE)
            player.sendNotice(IflyMediaPlayer.NOTICE_COMPLETE, 0);
    }
}
