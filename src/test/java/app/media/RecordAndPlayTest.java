/*
 * Robolectric tests of the PCM recorder and the media player wrapper. The recorder reads from a
 * scripted microphone installed in ShadowAudioRecord, and the tests check what reaches its
 * RecordCallback. The player plays sources registered in ShadowMediaPlayer, and the tests check
 * the order of its AudioPlayerListener events. Callbacks append to one synchronized events list
 * from the recorder thread and from the main looper. The tests idle the main looper so that posted
 * callbacks run before they assert.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import app.player.AudioPlayerListener;
import app.player.IflyMediaPlayer;
import app.sdk.media.audio.record.PcmAudioRecorderHelper;
import app.sdk.media.audio.record.RecordCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecordAndPlayTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void clearSource() {
        // Runs after every test so the next recorder never reads the previous test's microphone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordingDeliversTheMicrophoneBytesInOrderInBlocksOfFiveReads() throws Exception {
        CountingSource source = new CountingSource(true);
        ShadowAudioRecord.setSource(source);
        ByteArrayOutputStream delivered = new ByteArrayOutputStream();
        List<Integer> lengths = Collections.synchronizedList(new ArrayList<>());
        PcmAudioRecorderHelper recorder = new PcmAudioRecorderHelper(context);
        // This override skips super, so audio blocks go into delivered and lengths but never add a
        // data event.
        recorder.prepareRecorder(new Callback() {
            @Override
            public void onAudioData(byte[] data, int length) {
                // Deliveries arrive on the recorder's thread, so these writes and the final read
                // below lock the same stream.
                synchronized (delivered) {
                    delivered.write(data, 0, length);
                }
                lengths.add(length);
            }
        });

        assertTrue(recorder.startRecording());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.isRecording());
        // About one second of paced audio: 1280-byte reads at 40 ms each, roughly 25 reads or
        // 32000 bytes.
        Thread.sleep(1000);
        // deliveries hold the recorder's lock, so the drain follows every earlier delivery
        byte[] rest = recorder.getRecordedData();
        recorder.releaseRecorder();
        byte[] recorded;
        synchronized (delivered) {
            // getRecordedData can return null when nothing is left over, as the silence test
            // shows.
            if (rest != null) delivered.write(rest, 0, rest.length);
            recorded = delivered.toByteArray();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertEquals(List.of("start"), events);
        // 40 ms reads of 1280 bytes, merged five at a time
        assertTrue("deliveries " + lengths, lengths.size() >= 4);
        for (int length : lengths) assertEquals(6400, length);
        // about a second of 16 kHz PCM16, every byte the microphone gave, in order
        assertTrue("recorded " + recorded.length, recorded.length >= 28000 && recorded.length <= 36000);
        // Requires the drained rest, like each 6400-byte block, to be made of whole 1280-byte
        // reads.
        assertEquals(0, recorded.length % 1280);
        assertArrayEquals(source.expected(recorded.length), recorded);
    }

    @Test
    public void fiveSecondsOfSilenceAreNotDeliveredAndStopTheRecording() throws Exception {
        // An unpaced source: reads return at once and every byte is zero.
        ShadowAudioRecord.setSource(new CountingSource(false));
        CountDownLatch stopped = new CountDownLatch(1);
        PcmAudioRecorderHelper recorder = new PcmAudioRecorderHelper(context);
        recorder.prepareRecorder(new Callback() {
            @Override
            public void onRecordStop() {
                super.onRecordStop();
                stopped.countDown();
            }
        });

        assertTrue(recorder.startRecording());
        shadowOf(Looper.getMainLooper()).idle();
        // The ten-second limit gives the five seconds of silence room to pass.
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        assertNull(recorder.getRecordedData());
        recorder.releaseRecorder();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertEquals("start", events.get(0));
        assertEquals("stop", events.get(1));
        assertFalse(events.contains("data"));
    }

    @Test
    public void playingAFileRunsToCompletion() throws Exception {
        IflyMediaPlayer player = playFile("/sdcard/voice.wav", 800, 0);
        awaitMainLooper(() -> events.contains("prepared"));
        assertTrue(player.isPlaying());
        // 900 ms of Robolectric time passes the 800 ms duration, so the shadow player reaches the
        // end and reports completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        awaitMainLooper(() -> events.contains("completed"));

        assertFalse(player.isPlaying());
        List<String> seen = new ArrayList<>(events);
        seen.removeIf(e -> e.startsWith("progress"));
        assertEquals(List.of("prepareStart", "prepared", "completed"), seen);
        player.destroy();
    }

    @Test
    public void stopInterruptsPlayback() throws Exception {
        // 60000 ms is long enough that completion can never arrive during the test.
        IflyMediaPlayer player = playFile("/sdcard/long.wav", 60000, 0);
        awaitMainLooper(() -> events.contains("prepared"));

        player.stop();
        awaitMainLooper(() -> events.contains("stopped"));

        assertFalse(player.isPlaying());
        assertFalse(events.contains("completed"));
        player.destroy();

        // a stop while the source is still being prepared ends it before it plays
        events.clear();
        // A 500 ms preparation delay keeps the player preparing when stop is called.
        IflyMediaPlayer preparing = playFile("/sdcard/slow.wav", 60000, 500);
        awaitMainLooper(() -> events.contains("prepareStart"));

        preparing.stop();
        awaitMainLooper(() -> events.contains("stopped"));
        // Advancing past the 500 ms delay, then idling again after a real pause, exposes any
        // prepared or completed event that arrives late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("prepareStart", "stopped"), events);
        assertFalse(preparing.isPlaying());
        preparing.destroy();
    }

    @Test
    public void anEmptyPathOrAnUnplayableSourceReportErrors() throws Exception {
        IflyMediaPlayer player = new IflyMediaPlayer(context, new RecordingListener());

        // An empty path is reported as error 32769 on the main looper.
        player.playByFile("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("error 32769"), events);

        // no media info registered: Robolectric's MediaPlayer refuses the source
        player.playByFile("/sdcard/missing.wav");
        // The refusal can arrive after a delay, so the loop waits for a second event.
        awaitMainLooper(() -> events.size() > 1);
        assertEquals(List.of("error 32769", "error 32770"), events);
        assertFalse(player.isPlaying());
        player.destroy();
    }

    /** A player started on a file that Robolectric's MediaPlayer prepares in preparationDelay ms and plays for duration ms. */
    private IflyMediaPlayer playFile(String path, int duration, int preparationDelay) {
        // The media info has to be registered before playByFile sets the source, because the
        // shadow looks it up by data source at that point.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(duration, preparationDelay));
        IflyMediaPlayer player = new IflyMediaPlayer(context, new RecordingListener());
        player.playByFile(path);
        return player;
    }

    private void awaitMainLooper(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 20 ms, about two seconds. Each round idles the main looper so
        // posted callbacks run, and the final assert prints the events on failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("events " + events, condition.getAsBoolean());
    }

    /**
     * Base recorder callback that logs each event by name; the tests subclass it to capture data
     * or to release a latch.
     */
    private class Callback implements RecordCallback {
        public void onRecordStart() { events.add("start"); }
        public void onRecordStop() { events.add("stop"); }
        public void onAudioData(byte[] data, int length) { events.add("data"); }
    }

    private class RecordingListener implements AudioPlayerListener {
        public void onPrepareStart() { events.add("prepareStart"); }
        public void onPrepared() { events.add("prepared"); }
        public void onCompleted() { events.add("completed"); }
        public void onStopped() { events.add("stopped"); }
        public void onPaused() { events.add("paused"); }
        public void onResumed() { events.add("resumed"); }
        public void onError(int errorCode) { events.add("error " + errorCode); }
        public void onProgress(int position, int duration) { events.add("progress " + position); }
        public void onBufferingUpdate(int percent) { events.add("buffering " + percent); }
        public void onBufferingStart() { events.add("bufferingStart"); }
        public void onBufferingEnd() { events.add("bufferingEnd"); }
        public void onSeekComplete() { events.add("seekComplete"); }
    }

    /**
     * A microphone whose n-th byte is n % 251 + 1 (never zero), or silence; when paced, 32 bytes
     * a millisecond become available from the first read on (16 kHz mono PCM16).
     */
    private static class CountingSource implements ShadowAudioRecord.AudioRecordSource {
        private final boolean sound;
        private long position;
        /**
         * 0 means not started; the first read with sound stamps it.
         */
        private long startNanos;

        CountingSource(boolean sound) {
            this.sound = sound;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            if (sound) {
                if (startNanos == 0) startNanos = System.nanoTime();
                // The time at which position plus sizeInBytes bytes would exist at 32 bytes per
                // ms, minus now. A first 1280-byte read waits 1280 × 1,000,000 / 32 = 40,000,000
                // ns, which is 40 ms.
                long wait = startNanos + (position + sizeInBytes) * 1_000_000L / 32 - System.nanoTime();
                if (wait > 0) {
                    try {
                        // Splits the wait into whole milliseconds and the 0 to 999999 nanosecond
                        // remainder that Thread.sleep accepts.
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and fills the buffer without waiting, so a
                        // recorder stopping its thread is not held up.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            for (int i = 0; i < sizeInBytes; i++, position++) {
                // The byte cycle is 251 long and 1280 mod 251 is 25, so each read starts at a new
                // point of the cycle. A dropped, repeated or reordered read then breaks the match
                // with expected.
                audioData[offsetInBytes + i] = sound ? (byte) (position % 251 + 1) : 0;
            }
            return sizeInBytes;
        }

        byte[] expected(int length) {
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) bytes[i] = (byte) (i % 251 + 1);
            return bytes;
        }
    }
}
