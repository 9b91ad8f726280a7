/*
 * Bundles the id, directory and listener of a start request into the single object a handler
 * Message carries.
 */
package app.jsbridge.record;

class RecordRequest {
    final String recordId;
    public String filePath;
    final RecordListener listener;

    RecordRequest(String id, String filePath, RecordListener listener) {
        this.recordId = id;
        this.filePath = filePath;
        this.listener = listener;
    }
}
