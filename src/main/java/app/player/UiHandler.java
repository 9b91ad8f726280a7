/*
 * Main-thread dispatcher for player notices: bound to the main looper, it delivers notices from
 * the media thread, MediaPlayer callbacks or the caller to AudioPlayerListener on the UI thread,
 * in the order sent. Each NOTICE code maps to one listener method, and every case skips the call
 * when no listener is set.
 */
package app.player;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.common.log.AppLogger;

class UiHandler extends Handler {

    final IflyMediaPlayer player;

    public UiHandler(IflyMediaPlayer player) {
        super(Looper.getMainLooper());
        this.player = player;
    }

    @Override
    public void handleMessage(Message msgObj) {
        super.handleMessage(msgObj);
        switch (msgObj.what) {
            // Arrives after startPlayback has already started audio, so onPrepared fires with
            // playback running.
            case IflyMediaPlayer.NOTICE_PREPARE:
                AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_PREPARE");
                if (player.listener != null)
                    player.listener.onPrepared();
                break;
            // Sent by handlePlay right after prepareAsync; when a previous source was released,
            // NOTICE_STOP comes first.
            case IflyMediaPlayer.NOTICE_PREPARE_START:
                if (AppLogger.isDebugEnabled())
                    AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_PREPARE_START");
                if (player.listener != null)
                    player.listener.onPrepareStart();
                break;

            // CompletionHandler sends this only when the state is not IDLE, and the state is left
            // unchanged here.
            case IflyMediaPlayer.NOTICE_COMPLETE:
                AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_COMPLETE");
                if (player.listener != null)
                    player.listener.onCompleted();
                break;
            case IflyMediaPlayer.NOTICE_ERROR:
                // arg1 holds either a MediaPlayer error code from ErrorHandler or ERROR_PLAYABLE
                // or ERROR_START from the player; the state is forced to IDLE before the listener
                // runs, so isPlaying called from onError returns false.
                int errorCode = msgObj.arg1;
                AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_ERROR errorCode = " + errorCode);
                player.setState(PlayerState.IDLE);
                if (player.listener != null)
                    player.listener.onError(errorCode);
                break;
            // Sent by handleStop only when it released a MediaPlayer, so onStopped means the old
            // instance is gone.
            case IflyMediaPlayer.NOTICE_STOP:
                AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_STOP");
                if (player.listener != null)
                    player.listener.onStopped();
                break;
            case IflyMediaPlayer.NOTICE_PAUSE:
                AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_PAUSE");
                if (player.listener != null)
                    player.listener.onPaused();
                break;
            case IflyMediaPlayer.NOTICE_RESUME:
                AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_RESUME");
                if (player.listener != null)
                    player.listener.onResumed();
                break;
            case IflyMediaPlayer.NOTICE_BUFFERING_START:
                if (AppLogger.isDebugEnabled())
                    AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_BUFFERING_START");
                if (player.listener != null)
                    player.listener.onBufferingStart();
                break;
            case IflyMediaPlayer.NOTICE_BUFFERING_END:
                if (AppLogger.isDebugEnabled())
                    AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_BUFFERING_END");
                if (player.listener != null)
                    player.listener.onBufferingEnd();
                break;
            case IflyMediaPlayer.NOTICE_BUFFERING_UPDATE:
                if (AppLogger.isDebugEnabled())
                    AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_BUFFERING_UPDATE");
                // arg1 is the buffering percent reported by BufferingHandler.
                if (player.listener != null)
                    player.listener.onBufferingUpdate(msgObj.arg1);
                break;
            case IflyMediaPlayer.NOTICE_SEEK_COMPLETE:
                if (AppLogger.isDebugEnabled())
                    AppLogger.debug(IflyMediaPlayer.TAG, "NOTICE_SEEK_COMPLETE");
                if (player.listener != null)
                    player.listener.onSeekComplete();
                break;
            // Unrecognised codes pass through without effect.
            default:
        }
    }

}
