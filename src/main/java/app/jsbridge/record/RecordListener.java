/*
 * Callbacks for one recording's start, error, cancel and finish, each keyed by the recording id.
 */
package app.jsbridge.record;

public interface RecordListener {
    void onRecordStart(String id);

    void onRecordError(String id, String errorCode);

    void onRecordCancel(String id);

    void onRecordFinish(String id, String filePath);
}
