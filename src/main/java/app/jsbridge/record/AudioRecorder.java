/*
 * Records 16000 Hz PCM into a WAV file on a dedicated handler thread. startRecord and stopRecord
 * only queue messages, so engine setup, file writes and the final notification happen on that
 * thread in send order. resetRecord instead runs on the caller's thread and clears the queue. Each
 * recording reports to the RecordListener given at start, which release clears.
 */
package app.jsbridge.record;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;

import app.sdk.media.audio.record.PcmAudioRecorderHelper;
import app.sdk.media.audio.record.RecordCallback;
import lib.util.log.AppLogger;

public class AudioRecorder {
    /**
     * Set by stopRecord and resetRecord so AudioRecordListener drops further chunks; cleared by
     * startRecord and release.
     */
    boolean stopFlag = false;
    RecordListener listener;
    String recordId;
    PcmAudioRecorderHelper recordEngine;
    private AudioFile audioFile;
    private RecordHandler handler;
    private RecordCallback recordCallback = new AudioRecordListener(this);
    private final Context context;
    private AudioFileWriter fileWriter;

    public AudioRecorder(Context context) {
        this.context = context;
        recordEngine = new PcmAudioRecorderHelper(context);
        HandlerThread handlerThread = new HandlerThread("AudioRecord");
        // Java thread priority 6, one above normal.
        handlerThread.setPriority(6);
        handlerThread.start();
        handler = new RecordHandler(this, handlerThread.getLooper());
        fileWriter = new AudioFileWriter();
    }

    private void sendWhat(int what) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        handler.sendMessage(msg);
    }

    final void sendMessage(int what, Object obj) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    final void appendAudioData(byte[] audioData) {
        if (fileWriter != null) {
            fileWriter.writeData(audioData);
        }
    }

    final void handleStartRecord(String recordId, String filePath, RecordListener callback) {
        AppLogger.debug("AudioRecord", "handleMsgAudioBegin recordId= " + recordId);
        this.recordId = recordId;
        listener = callback;
        recordEngine.prepareRecorder(recordCallback);
        // A non-positive start time is taken as a failed prepare and reported as "608".
        if (recordEngine.getRecordStartTime() <= 0) {
            AppLogger.debug("AudioRecord", "handleMsgAudioBegin()| createRecorder error");
            RecordNotifier.notifyError(listener, recordId, "608");
            return;
        }
        // A null file reports "610" and releases the engine; a failed engine start instead closes
        // the file first, then reports "608".
        audioFile = fileWriter.open(filePath, 16000);
        if (audioFile == null) {
            RecordNotifier.notifyError(listener, recordId, "610");
            release();
            return;
        }
        if (recordEngine.startRecording()) {
            RecordNotifier.notifyStart(listener, recordId);
            return;
        }
        fileWriter.close();
        RecordNotifier.notifyError(listener, recordId, "608");
        release();
    }

    final void release() {
        AppLogger.debug("AudioRecord", "release()");
        stopFlag = false;
        listener = null;
        recordEngine.releaseRecorder();
        audioFile = null;
        recordId = null;
    }

    final void handleStopRecord() {
        AppLogger.debug("AudioRecord", "handleMsgAudioStop");
        // Data still held by the engine is appended before close, so the header sizes include it.
        byte[] data = recordEngine.getRecordedData();
        if (data != null) {
            appendAudioData(data);
        }
        if (fileWriter == null) {
            RecordNotifier.notifyError(listener, recordId, "609");
            return;
        }
        fileWriter.close();
        if (audioFile == null) {
            RecordNotifier.notifyError(listener, recordId, "609");
        } else {
            RecordNotifier.notifyFinish(listener, recordId, audioFile.getFilePath());
        }
        // release clears the listener and id, so later notifications go nowhere.
        release();
    }

    public void stopRecord() {
        AppLogger.debug("AudioRecord", "stopRecord()");
        stopFlag = true;
        // The stop message queues behind append messages already sent, so chunks received before
        // the stop are written before the file closes.
        sendWhat(2);
    }

    public void startRecord(String id, String filePath, RecordListener callback) {
        AppLogger.debug("AudioRecord", "beginRecord()| id= " + id);
        stopFlag = false;
        sendMessage(1, new RecordRequest(id, filePath, callback));
    }

    public void resetRecord() {
        AppLogger.debug("AudioRecord", "resetRecord()");
        stopFlag = true;
        // Discards queued start, stop and data messages. The file is closed and a cancel reported
        // only while the engine is still recording, and then the recorder is released.
        handler.removeCallbacksAndMessages(null);
        if (recordEngine.isRecording()) {
            fileWriter.close();
            RecordNotifier.notifyCancel(listener, recordId);
        }
        release();
    }

    public boolean isRecording() {
        return recordEngine != null && recordEngine.isRecording();
    }
}
