/*
 * Player events: preparation, playback state changes, an error code, position with duration, and
 * buffering start, end and percent.
 */
package app.player;

/**
 * Callbacks of IflyMediaPlayer, delivered on the main thread.
 */
public interface AudioPlayerListener {
    void onPrepareStart();

    void onPrepared();

    void onCompleted();

    void onStopped();

    void onPaused();

    void onResumed();

    void onError(int errorCode);

    void onProgress(int currentPosition, int duration);

    void onBufferingUpdate(int percent);

    void onBufferingStart();

    void onBufferingEnd();

    void onSeekComplete();
}
