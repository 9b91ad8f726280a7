/*
 * Receives recording start, stop and batches of PCM bytes.
 */
package app.sdk.media.audio.record;

public interface RecordCallback {
    void onRecordStart();

    void onRecordStop();

    void onAudioData(byte[] data, int length);
}
