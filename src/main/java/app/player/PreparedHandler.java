/*
 * When async preparation finishes, marks the player prepared, starts playback through
 * startPlayback, then posts NOTICE_PREPARE so onPrepared runs on the main thread.
 */
package app.player;

import android.media.MediaPlayer;

import app.common.log.AppLogger;

class PreparedHandler implements MediaPlayer.OnPreparedListener {
    final IflyMediaPlayer player;

    PreparedHandler(IflyMediaPlayer player) {
        this.player = player;
    }

    public void onPrepared(MediaPlayer mp) {
        AppLogger.debug(IflyMediaPlayer.TAG, "onPrepared mp = " + mp);
        player.prepared = true;
        player.startPlayback(player.getMediaPlayer());
        player.sendNotice(IflyMediaPlayer.NOTICE_PREPARE, 0);
    }
}
