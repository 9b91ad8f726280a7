/*
 * Turns MediaPlayer buffering start and end info events into NOTICE_BUFFERING_START and
 * NOTICE_BUFFERING_END for UiHandler.
 */
package app.player;

import android.media.MediaPlayer;

import app.common.log.AppLogger;

class InfoHandler implements MediaPlayer.OnInfoListener {
    final IflyMediaPlayer player;

    InfoHandler(IflyMediaPlayer player) {
        this.player = player;
    }

    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        AppLogger.debug(IflyMediaPlayer.TAG, "onInfo() what = " + what + ", extra = " + extra);
        // Only the two buffering codes are consumed and return true; any other info code sends no
        // notice and returns false, telling MediaPlayer it was not handled.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (AppLogger.isDebugEnabled())
                    AppLogger.debug(IflyMediaPlayer.TAG, "onInfo() buffering start");
                player.sendNotice(IflyMediaPlayer.NOTICE_BUFFERING_START, 0);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (AppLogger.isDebugEnabled())
                    AppLogger.debug(IflyMediaPlayer.TAG, "onInfo() buffering end");
                player.sendNotice(IflyMediaPlayer.NOTICE_BUFFERING_END, 0);
                break;
            default:
                return false;
        }
        return true;
    }

}
