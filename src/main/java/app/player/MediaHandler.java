/*
 * Runs player commands on the media HandlerThread: each message's what code selects one handle
 * method on IflyMediaPlayer, so commands run one at a time in the order they were queued.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.media.source.DataSourceSetter;

import app.common.log.AppLogger;

class MediaHandler extends Handler {

  final IflyMediaPlayer player;

  public MediaHandler(IflyMediaPlayer player, Looper looper) {
    super(looper);
    this.player = player;
  }

  @Override
  public void handleMessage(Message msgObj) {
    super.handleMessage(msgObj);

    switch (msgObj.what) {
      case IflyMediaPlayer.MSG_START: {
        AppLogger.debug(IflyMediaPlayer.TAG, "MSG_START");
        // obj carries the DataSourceSetter given to play, whose null check keeps it non-null here.
        player.handlePlay((DataSourceSetter) msgObj.obj);
        break;
      }
      case IflyMediaPlayer.MSG_STOP: {
        AppLogger.debug(IflyMediaPlayer.TAG, "MSG_STOP");
        player.handleStop();
        break;
      }
      case IflyMediaPlayer.MSG_PAUSE: {
        AppLogger.debug(IflyMediaPlayer.TAG, "MSG_PAUSE");
        player.handlePause();
        break;
      }
      case IflyMediaPlayer.MSG_RESUME: {
        AppLogger.debug(IflyMediaPlayer.TAG, "MSG_RESUME");
        player.handleResume();
        break;
      }
      case IflyMediaPlayer.MSG_DESTROY: {
        AppLogger.debug(IflyMediaPlayer.TAG, "MSG_DESTROY");
        player.handleDestroy();
        break;
      }
      case IflyMediaPlayer.MSG_SEEK_TO: {
        if (AppLogger.isDebugEnabled())
          AppLogger.debug(IflyMediaPlayer.TAG, "MSG_SEEK_TO");
        // arg1 carries the seek position passed to handleSeekTo.
        player.handleSeekTo(msgObj.arg1);
        break;
      }
      // Unknown codes are ignored.
      default:
        break;
    }
  }
}
