/*
 * Reports a finished seek as NOTICE_SEEK_COMPLETE, so onSeekComplete runs on the main thread
 * through UiHandler.
 */
package app.player;

import android.media.MediaPlayer;

import app.common.log.AppLogger;

class SeekHandler implements MediaPlayer.OnSeekCompleteListener {
    final IflyMediaPlayer player;

    SeekHandler(IflyMediaPlayer player) {
        this.player = player;
    }

    public void onSeekComplete(MediaPlayer mp) {
        if (AppLogger.isDebugEnabled())
            AppLogger.debug(IflyMediaPlayer.TAG, "onSeekComplete() mp = " + mp);
        player.sendNotice(IflyMediaPlayer.NOTICE_SEEK_COMPLETE, 0);
    }

}
