/*
 * Timer task that, while the player is in PLAY, reads position and duration and posts them to
 * HandlerHolder's handler as a ProgressNotifier.
 */
package app.player;

import app.common.log.AppLogger;
import app.common.os.HandlerHolder;

import java.util.TimerTask;

// 更新播放进度的定时任务
class ProgressTask extends TimerTask {

  final IflyMediaPlayer player;

  ProgressTask(IflyMediaPlayer player) {
    this.player = player;
  }

  @Override
  public void run() {
    // Holding lock keeps handleStop or handleDestroy from releasing the MediaPlayer between the
    // state check and the reads; failures are only logged, so the Timer thread keeps running.
    synchronized (player.lock) {
      if (player.getState() == PlayerState.PLAY) {
        try {
          int position = player.getMediaPlayer().getCurrentPosition();
          int duration = player.getDuration();
          // 通知界面更新
          HandlerHolder.getHandler().post(new ProgressNotifier(this, position, duration));
        } catch (Exception e) {
          AppLogger.debug(IflyMediaPlayer.TAG, "run() timer task execution fail", e);
        }
      }
    }
  }
}
