/*
 * Serves the page's audio requests: recording into a train_records directory, and playing or
 * uploading files that must lie inside it. Each outcome goes through the JsNotifier from
 * setNotifier, which must be set first because every request reports errors through it. Recording
 * runs through AudioRecorder and RecordEventAdapter, playback through a fresh player per request
 * with PlayerEventListener, and uploads through FileUploadRequest and UploadCallback. Those
 * listeners write back playId and recordId, which the stop methods match against the caller's id.
 */
package app.jsbridge;

import android.content.Context;

import app.SdkConfig;
import app.jsbridge.record.AudioRecorder;
import app.player.IflyMediaPlayer;
import app.player.AudioPlayerListener;
import app.upload.FileUploadRequest;
import lib.http.base.BaseParamVerifier;
import lib.util.file.FileUtils;
import lib.util.log.AppLogger;
import lib.util.text.StringChecker;

import java.io.File;
import java.io.IOException;

class TrainAudioController implements JsAbilityController {
    private final Context context;
    private AudioPlayerListener playerListener = new PlayerEventListener(this);
    private final CallStateListener callStateListener = new CallStateHandler(this);
    AudioRecorder recorder;
    /**
     * Created lazily on the first startRecord and dropped by release, so calls are watched only
     * from the first recording until release.
     */
    private PhoneStateMonitor phoneMonitor;
    JsNotifier callback;
    private IflyMediaPlayer player;
    String playId;
    String recordId;
    private String audioDir;

    TrainAudioController(Context context) {
        this.context = context;
        recorder = new AudioRecorder(context);
        audioDir = FileUtils.getStorageDir(SdkConfig.getContext(), true)
                .getAbsolutePath() + File.separator + "train_records";
        FileUtils.makeDirs(audioDir);
    }

    @Override
    public void setNotifier(JsNotifier listener) {
        this.callback = listener;
    }

    @Override
    public void startRecord(String id) {
        AppLogger.debug("TrainAudioController", "startRecord()| id= " + id);
        if (StringChecker.isEmpty(id)) {
            callback.notifyRecordError(id, "603", "id is empty");
            return;
        }
        // An empty id fails with "603" before this check. A second start while recording gets
        // "601", and the running recording goes on.
        if (recorder.isRecording()) {
            callback.notifyRecordError(id, "601", "recording, only stop supported");
            return;
        }
        if (phoneMonitor == null) {
            phoneMonitor = new PhoneStateMonitor(context);
            phoneMonitor.setListener(callStateListener);
        }
        // Set before the start is queued so stopRecord can match it; RecordEventAdapter clears it
        // when the recording ends, errs or is canceled.
        this.recordId = id;
        recorder.startRecord(id, audioDir, new RecordEventAdapter(this));
    }

    @Override
    public void playAudio(String id, String filePath) {
        AppLogger.debug("TrainAudioController", "playAudio()| id= " + id + " filePath= " + filePath);
        if (StringChecker.isEmpty(id)
                || StringChecker.isEmpty(filePath)) {
            callback.notifyPlayError(id, "603", "param is illegal");
            return;
        }
        if (!isInAudioDir(filePath)) {
            callback.notifyPlayError(id, "603", "param is illegal");
            return;
        }
        if (!FileUtils.exists(filePath)) {
            callback.notifyPlayError(id, "607", "file deleted");
            return;
        }
        // An idle previous player gets play(null) and destroy and is dropped before a new one
        // replaces it; a player still playing blocks the request with "602".
        if (player != null) {
            if (player.isPlaying()) {
                callback.notifyPlayError(id, "602", "playing, only stop supported");
                return;
            }
            player.play(null);
            player.destroy();
            player = null;
        }
        // Set before the player is built so its begin, end, stop and error callbacks carry this
        // id.
        this.playId = id;
        player = new IflyMediaPlayer(context, playerListener);
        player.playByFile(filePath);
    }

    @Override
    public void uploadFile(String id, String token, String filePath, String compressCode) {
        AppLogger.debug("TrainAudioController", "uploadFile()| id= " + id
                + " filePath= " + filePath + " compressCode= " + compressCode);
        if (StringChecker.isEmpty(id)
                || StringChecker.isEmpty(filePath)) {
            callback.notifyUploadError(id, "603", "param is empty");
            return;
        }
        if (!isInAudioDir(filePath)) {
            callback.notifyUploadError(id, "603", "param is illegal");
            return;
        }
        if (!FileUtils.exists(filePath)) {
            callback.notifyUploadError(id, "607", "file deleted");
            return;
        }
        // Signed with the app id, secret key, the caller's token and the current milliseconds; the
        // whole file is read into memory as the request body.
        long curTime = System.currentTimeMillis();
        BaseParamVerifier paramVerifier = new FileUploadRequest(SdkConfig.getAppId(), SdkConfig.getSecretKey(), token, curTime);
        paramVerifier.setCallback(new UploadCallback(this, id));
        paramVerifier.execute(0, System.getProperty("home.host", "https://open.voicetrain.example") + "/api/train/uploadfile/wav",
                FileUtils.readFile(filePath));
    }

    @Override
    public String getCurrentTaskId() {
        return audioDir;
    }

    private boolean isInAudioDir(String filePath) {
        try {
            // Canonical paths resolve ".." and symbolic links before comparing. The trailing
            // separator stops a sibling such as ".../train_records2/a.wav" from matching the
            // prefix ".../train_records/". Any IOException counts as outside.
            String base = new File(audioDir).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void stopRecord(String id) {
        AppLogger.debug("TrainAudioController", "stopRecord()| id= " + id);
        if (StringChecker.isEmpty(id)) {
            callback.notifyRecordError(id, "603", "id is empty");
            return;
        }
        // "605" (not recording) is checked before "604" (id mismatch). Stopping only queues the
        // stop, and the file path arrives later through onRecordFinish.
        if (!recorder.isRecording()) {
            callback.notifyRecordError(id, "605", "not recording");
            return;
        }
        if (!StringChecker.isEqual(recordId, id)) {
            callback.notifyRecordError(id, "604", "id not match");
            return;
        }
        recorder.stopRecord();
    }

    @Override
    public void release() {
        AppLogger.debug("TrainAudioController", "release()");
        // Cancels any recording and stops call monitoring; the recorder is kept, so a later
        // startRecord works and recreates the monitor.
        if (recorder.isRecording()) {
            recorder.resetRecord();
        }
        if (phoneMonitor != null) {
            phoneMonitor.release();
            phoneMonitor = null;
        }
    }

    @Override
    public void stopPlay(String id) {
        AppLogger.debug("TrainAudioController", "stopPlay()| id= " + id);
        if (StringChecker.isEmpty(id)) {
            this.callback.notifyPlayError(id, "603", "id is empty");
            return;
        }
        // With no player yet this check is skipped and only the id match decides. The interrupted
        // result is reported later by onStopped, which also clears playId.
        if (player != null && !player.isPlaying()) {
            this.callback.notifyPlayError(id, "606", "stop while not playing");
            return;
        }
        if (!StringChecker.isEqual(playId, id)) {
            this.callback.notifyPlayError(id, "604", "id not match");
            return;
        }
        if (player != null) {
            player.stop();
        }
    }
}
