/*
 * On a MediaPlayer error, clears prepared, stops progress, resets the MediaPlayer and posts
 * NOTICE_ERROR with the error code.
 */
package app.player;

import android.media.MediaPlayer;

import app.common.log.AppLogger;

class ErrorHandler implements MediaPlayer.OnErrorListener {
    final IflyMediaPlayer player;

    ErrorHandler(IflyMediaPlayer player) {
        this.player = player;
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppLogger.debug(IflyMediaPlayer.TAG, "onError what = " + what);
        player.prepared = false;
        player.cancelProgressTimer();
        if (mp != null)
            mp.reset();
        player.sendNotice(IflyMediaPlayer.NOTICE_ERROR, what);
        // Returning true marks the error handled, so MediaPlayer does not also call the completion
        // listener.
        return true;
    }

}
