/*
 * Plays audio through one android MediaPlayer, splitting the work across threads. play, stop and
 * destroy queue messages to a HandlerThread whose MediaHandler calls handlePlay, handleStop and
 * the other handle methods, which change the MediaPlayer and PlayerState under lock. MediaPlayer
 * events reach listener classes such as PreparedHandler, and they and the handle methods report
 * through sendNotice to a main-looper UiHandler that calls AudioPlayerListener. While playing, a
 * Timer runs ProgressTask every progressInterval milliseconds. State moves through IDLE, PREPARE,
 * PLAY and PAUSE, back to IDLE on stop, error or destroy.
 */
package app.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import app.media.source.DataSourceSetter;
import app.media.source.UriDataSource;

import app.common.log.AppLogger;

import java.util.Timer;

/**
 * 音频播放器，播放器内部分为多个线程。媒体提供线程，该线程内部是一个消息队列，消息队列的消息出列进行处理，一般是改变播放器当前状态。消息处理完之后，需要通过通知，周知外部进行谁处理； 播放进度线程，启动后定时获取当前播放进度
 * <p>
 * 播放器的起始状态为空闲状态，停止后也回到空闲状态
 */
public final class IflyMediaPlayer {
    // 本类所输出的log标签
    static final String TAG = "IflyMediaPlayerV2";

    // 消息常量
    static final int MSG_START = 0x01;
    static final int MSG_STOP = 0x02;
    static final int MSG_PAUSE = 0x03;
    static final int MSG_RESUME = 0x04;
    static final int MSG_DESTROY = 0x05;

    static final int MSG_SEEK_TO = 0x06;

    // 通知常量
    static final int NOTICE_PREPARE = 200;
    static final int NOTICE_COMPLETE = 201;
    static final int NOTICE_ERROR = 202;
    static final int NOTICE_STOP = 203;
    static final int NOTICE_PAUSE = 204;
    static final int NOTICE_RESUME = 205;

    static final int NOTICE_BUFFERING_START = 206;
    static final int NOTICE_BUFFERING_END = 207;
    static final int NOTICE_BUFFERING_UPDATE = 208;

    static final int NOTICE_SEEK_COMPLETE = 209;
    static final int NOTICE_PREPARE_START = 210;

    /**
     * Passed to setLooping in handlePlay for every new source.
     */
    private volatile boolean looping = false;

    // 控制状态
    volatile boolean prepared = false;

    // 状态改变锁
    final Object lock = new Object();

    // 媒体提供线程
    private HandlerThread mediaThread;
    // 媒体提供线程消息队列
    private MediaHandler mediaHandler;
    // 播放进度任务
    private Timer progressTimer;

    // 播放流界面监听器
    AudioPlayerListener listener;

    // 媒体播放器的音频流类型
    private int streamType = AudioManager.STREAM_MUSIC;

    // 播放器的状态
    private PlayerState state = PlayerState.IDLE;

    // 回调通知界面线程Handler
    private UiHandler uiHandler;

    // 获取当前播放进度和总长度的间隔
    private int progressInterval = 1000;

    // Context用于设置播放数据源
    private Context context;

    /**
     * 构造函数，Context用于设置播放数据源
     */
    public IflyMediaPlayer(Context context, AudioPlayerListener listener) {
        // Holds the application context, which outlives any Activity passed in; a null context
        // stays null and reaches setDataSource as null.
        if (context != null)
            this.context = context.getApplicationContext();

        // Bound to the main looper, so notices sent from any thread reach the listener on the main
        // thread.
        uiHandler = new UiHandler(this);
        this.listener = listener;
        AppLogger.debug(TAG, "IflyMediaPlayer() <init>");
    }

    /**
     * 跳转到指定位置
     *
     * @param v 跳到的位置
     */
    void handleSeekTo(int v) {
        AppLogger.debug(TAG, "handleSeekTo()");
        synchronized (lock) {
            if (getMediaPlayer() == null) {
                AppLogger.info(TAG, "resume but mediaplayer is empty");
                return;
            }

            // Runs on the media thread for MSG_SEEK_TO; in IDLE the seek is dropped, otherwise
            // SeekHandler later posts NOTICE_SEEK_COMPLETE.
            if (getState() == PlayerState.IDLE) {
            } else {
                getMediaPlayer().seekTo(v);
            }

        }
    }

    //通知界面线程发送通知
    final void sendNotice(int msg, int arg1) {
        // Usable from any thread: the message joins the main-looper queue and UiHandler handles
        // notices in the order they were sent.
        Message msgObj = uiHandler.obtainMessage();
        msgObj.what = msg;
        msgObj.arg1 = arg1;
        uiHandler.sendMessage(msgObj);
    }

    //给音频提供线程发送消息
    private void sendToMediaThread(int msg, Object obj, int arg1) {
        // Before play creates the media thread, and after handleDestroy clears the handler,
        // messages are dropped, so stop and destroy do nothing then.
        if (mediaHandler != null) {
            Message msgObj = mediaHandler.obtainMessage();
            msgObj.what = msg;
            msgObj.obj = obj;
            msgObj.arg1 = arg1;
            mediaHandler.sendMessage(msgObj);
        }
    }

    // 处理播放器资源准备完毕。mediaplayer在媒体提供线程
    void startPlayback(MediaPlayer media) {
        // Called by PreparedHandler once prepareAsync finishes; the progress timer starts only
        // here and in handleResume, so progress is reported only while audio plays.
        AppLogger.debug(TAG, "handlePlayImpl()");

        media.start();
        setState(PlayerState.PLAY);
        startProgressTimer();
    }

    // 设置播放器状态
    synchronized void setState(PlayerState state) {
        this.state = state;
    }

    // 设置MediaPlayer
    private synchronized void setMediaPlayer(MediaPlayer mp) {
        mediaPlayer = mp;

        // Each new MediaPlayer gets the same listener objects, so callbacks from any instance
        // reach this player; prepared is cleared on every swap, including a swap to null.
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnSeekCompleteListener(seekListener);
        }
        prepared = false;
    }

    // 处理data source的设置，成功会进行资源准备
    void handlePlay(DataSourceSetter playable) {
        AppLogger.debug(TAG, "handlePlay() playable = " + playable);
        // Creates the MediaPlayer on first use and again after handleDestroy set it to null.
        if (getMediaPlayer() == null)
            initMediaPlayer();

        //处理异常和状态
        synchronized (lock) {
            // Stops current playback first; lock is reentrant, so handleStop can take it again. If
            // handleStop released the old instance it also sent NOTICE_STOP and installed a new
            // one, so the listener sees onStopped before onPrepareStart and the reset below acts
            // on the current MediaPlayer.
            handleStop();

            try {
                //重置并设路径
                getMediaPlayer().reset();
                playable.setDataSource(context, getMediaPlayer());

                //默认不是循环播放
                getMediaPlayer().setAudioStreamType(streamType);
                getMediaPlayer().setLooping(looping);
                prepared = false;
                // prepareAsync returns at once; the state stays PREPARE until PreparedHandler
                // calls startPlayback.
                getMediaPlayer().prepareAsync();
                setState(PlayerState.PREPARE);

                sendNotice(NOTICE_PREPARE_START, 0);

            } catch (Exception e) {
                AppLogger.warn(TAG, "", e);
                // NOTICE_ERROR makes UiHandler set the state to IDLE before calling onError.
                sendNotice(NOTICE_ERROR, ERROR_START);
            }
        }

    }

    // 启动播放进度通知定时器
    private void startProgressTimer() {
        AppLogger.debug(TAG, "startTimeTicker()");
        // Keeps at most one timer running; a cancelled Timer cannot be scheduled again, so a new
        // one is made each time.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        progressTimer = new Timer();
        ProgressTask progressTask = new ProgressTask(this);


        // No delay, then every progressInterval ms: with 1000 the first update comes at once, then
        // about once a second.
        progressTimer.schedule(progressTask, 0, progressInterval);
    }

    // 停止进度通知线程
    final void cancelProgressTimer() {
        AppLogger.debug(TAG, "cancelTimeTicker()");
        // Null means no timer is running, so repeated calls do nothing more.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    // 处理停止操作，释放MediaPlayer并重新创建
    final void handleStop() {
        AppLogger.debug(TAG, "handleStop()");
        cancelProgressTimer();
        synchronized (lock) {
            // && binds tighter than ||, so this reads (MediaPlayer exists and is playing) or PAUSE
            // or PREPARE. Paused audio has isPlaying false but passes on PAUSE; after completion
            // the state stays PLAY with isPlaying false, so nothing is released and no NOTICE_STOP
            // is sent.
            if (getMediaPlayer() != null && getMediaPlayer().isPlaying() || getState() == PlayerState.PAUSE
                    || getState() == PlayerState.PREPARE) {
                try {
                    // A released MediaPlayer cannot be reused, so a fresh one with all listeners
                    // attached replaces it.
                    getMediaPlayer().release();

                    // 通知停止
                    sendNotice(NOTICE_STOP, 0);

                    // 处理播放实例
                    setMediaPlayer(new MediaPlayer());
                } catch (Exception e) {
                    AppLogger.warn(TAG, "", e);
                }
                // 设置状态到空闲
                setState(PlayerState.IDLE);

            }
        }
    }

    // 处理终止操作，包括释放MediaPlayer，停止提供线程
    final void handleDestroy() {
        AppLogger.debug(TAG, "handleDestroy()");

        cancelProgressTimer();
        synchronized (lock) {
            try {
                if (getMediaPlayer() != null) {
                    getMediaPlayer().release();
                    setMediaPlayer(null);
                    setState(PlayerState.IDLE);

                    // 停止线程一定要在release掉MediaPlayer之后
                    mediaThread.quit();
                    mediaThread = null;
                    mediaHandler = null;
                } else {
                    AppLogger.info(TAG, "release but mediaplayer is empty");
                }
            } catch (Exception e) {
                // 此处容错
                AppLogger.debug(TAG, "stop error");
            }

        }
    }

    // 处理暂停操作
    final void handlePause() {
        cancelProgressTimer();
        AppLogger.debug(TAG, "handlePause()");
        synchronized (lock) {
            if (getMediaPlayer() == null) {
                AppLogger.info(TAG, "pause but mediaplayer is empty");
                return;
            }

            // Only a MediaPlayer that reports isPlaying is paused; while preparing or after
            // completion the call just leaves the timer cancelled above.
            if (getMediaPlayer().isPlaying()) {
                try {
                    getMediaPlayer().pause();
                    setState(PlayerState.PAUSE);

                    // 通知暂停成功
                    sendNotice(NOTICE_PAUSE, 0);
                } catch (Exception e) {
                    AppLogger.warn(TAG, "", e);
                }

            }
        }
    }

    // 处理恢复操作
    final void handleResume() {

        AppLogger.debug(TAG, "handleResume()");
        synchronized (lock) {
            if (getMediaPlayer() == null) {
                AppLogger.info(TAG, "resume but mediaplayer is empty");
                return;
            }

            // Only PAUSE is resumed; start continues from the paused position and progress notices
            // restart.
            if (getState() == PlayerState.PAUSE) {
                try {
                    getMediaPlayer().start();
                    setState(PlayerState.PLAY);
                    // 通知恢复播放
                    sendNotice(NOTICE_RESUME, 0);
                    // 通过timer定时获取当前播放进度
                    startProgressTimer();
                } catch (Exception e) {
                    AppLogger.warn(TAG, "", e);
                }

            }

        }
    }

    // 初始化MediaPlayer
    private void initMediaPlayer() {
        AppLogger.debug(TAG, "initMediaPlayer()");
        // Releases any held instance before creating a new one; a failing release is logged and
        // the instance dropped anyway.
        if (getMediaPlayer() != null) {
            try {
                getMediaPlayer().release();
            } catch (Exception e) {
                AppLogger.warn(TAG, "", e);
            }

            setMediaPlayer(null);
        }
        setMediaPlayer(new MediaPlayer());
    }

    // 初始化媒体设置线程
    private void initMediaThread() {
        AppLogger.debug(TAG, "initMediaThread()");
        // One above normal priority; the thread must be started before getLooper, which returns
        // null for a thread not yet started.
        mediaThread = new HandlerThread("IflyMediaPlayerV2");
        mediaThread.setPriority(Thread.NORM_PRIORITY + 1);
        mediaThread.start();

        // 媒体设置线程任务将在该线程内部执行
        mediaHandler = new MediaHandler(this, mediaThread.getLooper());

    }

    // 获得当前播放状态
    final synchronized PlayerState getState() {
        return state;
    }

    // MediaPlayer对象，所有Player的操作均通过此对象
    private MediaPlayer mediaPlayer;

    // 获得MediaPlayer对象
    final synchronized MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    // 监听MediaPlayer的prepare完成情况
    private MediaPlayer.OnPreparedListener preparedListener = new PreparedHandler(this);

    // 监听MediaPlayer的缓冲状态
    private MediaPlayer.OnInfoListener infoListener = new InfoHandler(this);

    // 监听MediaPlayer的播放完毕事件，并在不是空闲状态通知
    private MediaPlayer.OnCompletionListener completionListener = new CompletionHandler(this);

    //监听MediaPlayer的缓冲状态
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new BufferingHandler(this);

    //监听MediaPlayer的Seek完成状态
    private MediaPlayer.OnSeekCompleteListener seekListener = new SeekHandler(this);

    /**
     * 停止播放 该功能调用会通过媒体提供线程，进行，主要是为了修改播放state
     */
    public void stop() {
        AppLogger.debug(TAG, "stop()");
        // IDLE has nothing to stop, so no message is queued; otherwise handleStop runs on the
        // media thread after earlier queued commands.
        if (getState() == PlayerState.IDLE) {
            AppLogger.debug(TAG, "stop but mediaplayer not play");
            return;
        }
        sendToMediaThread(MSG_STOP, null, 0);

    }

    // 监听MediaPlayer的出错事件
    private MediaPlayer.OnErrorListener errorListener = new ErrorHandler(this);

    // 播放入口，使用该方法会出链接对应的DataSource
    public void play(DataSourceSetter playable) {
        AppLogger.debug(TAG, "play() playable = " + playable);
        // A null source is reported as ERROR_PLAYABLE without starting the media thread.
        if (playable == null) {
            if (AppLogger.isDebugEnabled())
                AppLogger.debug(TAG, "play() playable can't be null");
            sendNotice(NOTICE_ERROR, IflyMediaPlayer.ERROR_PLAYABLE);

            return;
        }

        // The media thread is created lazily here, on the first play and after handleDestroy
        // cleared it.
        if (mediaThread == null)
            initMediaThread();

        // The source rides in msg.obj; MediaHandler casts it back to DataSourceSetter.
        sendToMediaThread(MSG_START, playable, 0);
    }

    public void setListener(AudioPlayerListener listener) {
        // Null is allowed, since every callback site checks for a listener.
        this.listener = listener;
    }

    // 播放本地文件
    public void playByFile(String filePath) {
        AppLogger.debug(TAG, "playByFile() filePath = " + filePath);
        // isEmpty covers both null and the empty string; any other path is parsed as a Uri and
        // sent through play.
        if (TextUtils.isEmpty(filePath)) {
            AppLogger.info(TAG, "playByFile() filePath is empty");
            sendNotice(NOTICE_ERROR, IflyMediaPlayer.ERROR_PLAYABLE);
            return;
        }
        play(new UriDataSource(Uri.parse(filePath)));
    }

    // 终止所有操作，释放播放器和媒体提供线程
    public void destroy() {
        AppLogger.debug(TAG, "destroy()");
        // Queued after earlier commands, so a pending play or stop runs first.
        sendToMediaThread(MSG_DESTROY, null, 0);
    }

    // 播放器是否正在播放
    public boolean isPlaying() {
        AppLogger.debug(TAG, "isPlaying()");
        synchronized (lock) {
            // IDLE returns false before asking MediaPlayer, so after stop or error this is false
            // even when an instance exists.
            if (getState() == PlayerState.IDLE)
                return false;
            if (getMediaPlayer() == null)
                return false;
            return getMediaPlayer().isPlaying();
        }
    }

    // 获取当前媒体的时长
    public int getDuration() {
        synchronized (lock) {
            // IDLE is only logged and the MediaPlayer is still asked; ProgressTask calls this
            // while already holding lock, which is reentrant.
            if (getState() == PlayerState.IDLE) {
                AppLogger.debug(TAG, "getMediaDuration() mediaState = IDLE");
            }
            if (getMediaPlayer() == null) {
                AppLogger.debug(TAG, "getMediaDuration() mediaPlayer is empty");
                return 0;
            }
            int duration = getMediaPlayer().getDuration();
            AppLogger.debug(TAG, "getMediaDuration() duration = " + duration);
            return duration;
        }

    }

    // 播放源为空
    private static final int ERROR_PLAYABLE = 0x8001;

    // 播放开始错误
    private static final int ERROR_START = 0x8002;


}
