/*
 * Carries one position and duration snapshot from ProgressTask to the handler it is posted on,
 * then calls onProgress if a listener is set.
 */
package app.player;

class ProgressNotifier implements Runnable {

  final ProgressTask task;
  final int position;
  final int duration;

  ProgressNotifier(ProgressTask task, int position, int duration) {
    this.task = task;
    this.position = position;
    this.duration = duration;
  }

  @Override
  public void run() {
    if (task.player.listener != null)
      task.player.listener.onProgress(position, duration);
  }

}
