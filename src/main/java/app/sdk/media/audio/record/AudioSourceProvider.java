package app.sdk.media.audio.record;

import android.media.MediaRecorder;

/**
 * The audio source the recorder opens.
 */
class AudioSourceProvider {
    private AudioSourceProvider() {
    }

    static int getAudioSource() {
        return MediaRecorder.AudioSource.MIC;
    }
}
