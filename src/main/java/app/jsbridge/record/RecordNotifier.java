/*
 * Null-safe forwarders to a RecordListener. AudioRecorder.release sets its listener to null, so
 * notifications made after a release are silently dropped.
 */
package app.jsbridge.record;

class RecordNotifier {
    static void notifyStart(RecordListener listener, String id) {
        if (listener != null) {
            listener.onRecordStart(id);
        }
    }

    static void notifyError(RecordListener listener, String id, String errorCode) {
        if (listener != null) {
            listener.onRecordError(id, errorCode);
        }
    }

    static void notifyCancel(RecordListener listener, String id) {
        if (listener != null) {
            listener.onRecordCancel(id);
        }
    }

    static void notifyFinish(RecordListener listener, String id, String filePath) {
        if (listener != null) {
            listener.onRecordFinish(id, filePath);
        }
    }
}
