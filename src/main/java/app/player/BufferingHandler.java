/*
 * Forwards MediaPlayer buffering percentages as NOTICE_BUFFERING_UPDATE, so the listener's
 * onBufferingUpdate receives the percent on the main thread via UiHandler.
 */
package app.player;

import android.media.MediaPlayer;

import app.common.log.AppLogger;

class BufferingHandler implements MediaPlayer.OnBufferingUpdateListener {
  final IflyMediaPlayer player;

  BufferingHandler(IflyMediaPlayer player) {
    this.player = player;
  }

  public void onBufferingUpdate(MediaPlayer mp, int percent) {
    if (AppLogger.isDebugEnabled())
      AppLogger.debug(IflyMediaPlayer.TAG, "onBufferingUpdate() percent = " + percent);
    player.sendNotice(IflyMediaPlayer.NOTICE_BUFFERING_UPDATE, percent);
  }

}
