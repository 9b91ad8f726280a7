package app.jsbridge;

interface JsAbilityController {

    void startRecord2(final String id);

    void stopRecord3(final String id);

    void playAudio2(final String id, final String filePath);

    void stopPlay2(final String id);

    void uploadFile2(final String id, final String token, final String filePath, final String compressCode);

    String getCurrentTaskId();

    void setNotifier(JsNotifier notifier);
}
