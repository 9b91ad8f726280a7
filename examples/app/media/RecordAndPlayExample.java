/*
 * Records about a second of 16 kHz mono 16-bit PCM through PcmAudioRecorderHelper while
 * Robolectric's AudioRecord reads from ToneSource. It collects every onAudioData chunk plus
 * whatever getRecordedData returns at the end, wraps the bytes in a WAV file with writeWav, and
 * plays that file through IflyMediaPlayer, with PrintingListener printing each player event. Under
 * Robolectric the test thread is the main looper, so the test alternates real sleeps, which give
 * the helpers' own threads time, with idling the main looper, which runs what has been posted to
 * it.
 */
package app.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import app.player.AudioPlayerListener;
import app.player.IflyMediaPlayer;
import app.sdk.media.audio.record.PcmAudioRecorderHelper;
import app.sdk.media.audio.record.RecordCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Records a second of PCM with PcmAudioRecorderHelper from Robolectric's AudioRecord (fed a
 * 440 Hz tone at the pace of a real microphone), writes it to a WAV file and plays that file with
 * IflyMediaPlayer on Robolectric's MediaPlayer, printing what happened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordAndPlayExample {

    @Test
    public void recordASecondAndPlayIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The source is set before recording starts, so the shadow AudioRecord's reads return
        // ToneSource's tone.
        ShadowAudioRecord.setSource(new ToneSource());

        // --- record ---
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        PcmAudioRecorderHelper recorder = new PcmAudioRecorderHelper(context);
        recorder.prepareRecorder(new RecordCallback() {
            @Override
            public void onRecordStart() {
                System.out.println("recorder: onRecordStart");
            }

            @Override
            public void onRecordStop() {
                System.out.println("recorder: onRecordStop");
            }

            @Override
            public void onAudioData(byte[] data, int length) {
                // The callback and the final drain both write pcm under its lock, so their chunks
                // never interleave.
                synchronized (pcm) {
                    pcm.write(data, 0, length);
                }
                System.out.println("recorder: onAudioData " + length + " bytes");
            }
        });
        System.out.println("recorder: startRecording -> " + recorder.startRecording());
        // Runs anything startRecording posted to the main looper before isRecording is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("recorder: isRecording -> " + recorder.isRecording());
        // One second of real time, during which ToneSource makes about 32000 bytes available at 32
        // bytes a millisecond.
        Thread.sleep(1000);
        // This is taken before releaseRecorder and printed as the drained part. It may be null,
        // which the write below checks.
        byte[] rest = recorder.getRecordedData();
        recorder.releaseRecorder();
        // Gives callbacks posted during the release up to 600 ms of looper time before the PCM is
        // collected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        synchronized (pcm) {
            if (rest != null) pcm.write(rest, 0, rest.length);
        }
        byte[] recorded = pcm.toByteArray();
        // Converts bytes to milliseconds at 16000 samples a second of 2 bytes each. For example,
        // 32000 bytes gives 32000*1000/32000 = 1000 ms; integer division truncates, so 31999 bytes
        // gives 999.
        int millis = recorded.length * 1000 / (16000 * 2);
        System.out.println("recorder: " + recorded.length + " bytes of 16 kHz mono PCM16 recorded ("
                + (rest == null ? 0 : rest.length) + " drained at the end), " + millis + " ms");

        // --- play ---
        File wav = new File("target/example-recording.wav");
        writeWav(wav, recorded);
        // The media info below is registered under the DataSource made from this URI. Playback
        // finds the duration only if the player's data source maps to the same key.
        Uri uri = Uri.parse(wav.getAbsolutePath());
        // Robolectric's MediaPlayer reads no file: it needs the duration and preparation delay
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                new ShadowMediaPlayer.MediaInfo(millis, 0));

        IflyMediaPlayer player = new IflyMediaPlayer(context, new PrintingListener());
        player.playByFile(wav.getAbsolutePath());
        Thread.sleep(300); // the player's media thread sets the source and prepares
        // Delivers what the media thread posted during the sleep, so the isPlaying that follows
        // sees the prepared player.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("player: isPlaying -> " + player.isPlaying());
        // Robolectric's playback runs on its clock, the progress timer every second of real time
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 2));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // Advances the remaining half plus 100 ms, for example 1000 - 500 + 100 = 600. The clock
        // then passes the clip's end even when millis is odd, so playback can complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis - millis / 2 + 100));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("player: isPlaying -> " + player.isPlaying());
        // The short sleep after destroy gives the player's thread time to wind down before the
        // test returns.
        player.destroy();
        Thread.sleep(100);
    }

    /**
     * A 440 Hz tone that fills up like a 16 kHz mono PCM16 microphone: from the first read on,
     * 32 bytes a millisecond become available, and a read waits until its bytes are there.
     */
    static class ToneSource implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Counts the samples produced across all reads. It keeps the sine's phase continuous and
         * fixes when the next bytes fall due.
         */
        private long sample;
        /**
         * Zero until the first read, which starts the clock.
         */
        private long startNanos;

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            if (startNanos == 0) startNanos = System.nanoTime();
            // The moment this read's last byte is due: the bytes already given (sample*2) plus
            // this read's size, at 32 bytes per millisecond. After 1000 samples, a 640-byte read
            // is due (2000+640)/32 = 82.5 ms after the start.
            long readyAt = startNanos + (sample * 2 + sizeInBytes) * 1_000_000L / 32;
            long wait = readyAt - System.nanoTime();
            if (wait > 0) {
                try {
                    // Sleep takes the wait as whole milliseconds plus the leftover nanoseconds
                    // (0..999999).
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the read then fills its buffer and returns
                    // early instead of failing.
                    Thread.currentThread().interrupt();
                }
            }
            // The condition i + 1 < sizeInBytes writes whole samples only. An odd last byte is
            // left as it was but is still counted in the return value.
            for (int i = 0; i + 1 < sizeInBytes; i += 2, sample++) {
                // Uses an amplitude of 8000 out of the 32767 a short can hold. Each sample
                // advances 440/16000 of a cycle, about 36.4 samples per wave.
                short value = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                // Writes the low byte first and the high byte (value >> 8) second, the
                // little-endian order of PCM16 and the WAV data.
                audioData[offsetInBytes + i] = (byte) value;
                audioData[offsetInBytes + i + 1] = (byte) (value >> 8);
            }
            // Reports the full requested size as read, once the wait is over.
            return sizeInBytes;
        }
    }

    /**
     * Prints every player callback under a "player:" prefix, so their order shows among the test's
     * own lines.
     */
    static class PrintingListener implements AudioPlayerListener {
        public void onPrepareStart() { System.out.println("player: onPrepareStart"); }
        public void onPrepared() { System.out.println("player: onPrepared"); }
        public void onCompleted() { System.out.println("player: onCompleted"); }
        public void onStopped() { System.out.println("player: onStopped"); }
        public void onPaused() { System.out.println("player: onPaused"); }
        public void onResumed() { System.out.println("player: onResumed"); }
        public void onError(int errorCode) { System.out.println("player: onError " + errorCode); }
        public void onProgress(int position, int duration) {
            System.out.println("player: onProgress " + position + "/" + duration + " ms");
        }
        public void onBufferingUpdate(int percent) { System.out.println("player: onBufferingUpdate " + percent); }
        public void onBufferingStart() { System.out.println("player: onBufferingStart"); }
        public void onBufferingEnd() { System.out.println("player: onBufferingEnd"); }
        public void onSeekComplete() { System.out.println("player: onSeekComplete"); }
    }

    /** A 44-byte RIFF header for 16 kHz mono PCM16, then the samples. */
    static void writeWav(File file, byte[] pcm) throws Exception {
        // The file needs a parent directory, which is created here if absent.
        file.getParentFile().mkdirs();
        // RIFF and WAV fields are little-endian, hence this byte order.
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + data length is the 44-byte header minus the 8 bytes of the RIFF id
        // and size field. Next comes a 16-byte fmt chunk: format 1 (PCM), 1 channel, 16000 Hz, a
        // byte rate of 32000, a block align of 2 and 16 bits per sample. Last comes the data
        // chunk's size.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(16000).putInt(16000 * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(pcm);
        }
    }
}
