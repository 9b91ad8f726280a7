/*
 * Native side of the bridge actions: record, play and upload by request id, expose the current
 * task id, accept a notifier, and release resources.
 */
package app.jsbridge;

interface JsAbilityController {

    void startRecord(final String id);

    void stopRecord(final String id);

    void playAudio(final String id, final String filePath);

    void stopPlay(final String id);

    void uploadFile(final String id, final String token, final String filePath, final String compressCode);

    String getCurrentTaskId();

    void setNotifier(JsNotifier notifier);

    void release();
}
