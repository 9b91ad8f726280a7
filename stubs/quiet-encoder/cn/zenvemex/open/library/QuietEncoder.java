/*
 * Stand-in for cn.zenvemex.open.library.QuietEncoder, the sound-wave encoder of a libquiet-style
 * library, which can't be had. It keeps the members the app calls (constructor, send, emit,
 * destroy) and really encodes: send(bytes) turns the bytes into a frame of audible tones, emit()
 * hands out the frame as PCM, 16-bit signed little-endian, mono, at the sample rate given.
 *
 * Encoding (profile "audible", see EncoderConfig): binary FSK with 10 ms symbols.
 *   symbol length  N = sampleRate / 100 samples; each symbol is a sine that starts at phase 0
 *                  and holds a whole number of cycles (all tones are multiples of 100 Hz), so
 *                  the signal is continuous; amplitude 16000.
 *   frame          100 ms silence
 *                  preamble: 20 symbols of 1000 Hz (200 ms)
 *                  length:   2 bytes, big-endian, the payload length
 *                  payload:  the bytes given to send()
 *                  crc:      2 bytes, big-endian, CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF,
 *                            no reflection, no final xor) over the payload
 *                  100 ms silence
 *   bytes          sent most significant bit first, one symbol per bit:
 *                  1600 Hz = 0, 2400 Hz = 1.
 * A decoder finds the preamble (energy at 1000 Hz), then reads each following 10 ms window with
 * two Goertzel filters (1600 / 2400 Hz) and takes the stronger one as the bit.
 *
 * Each send() appends one frame. emit(buffer) copies the next PCM bytes into buffer (a whole
 * number of samples) and returns how many it wrote, or -1 when everything sent has been emitted.
 */
package cn.zenvemex.open.library;

import java.io.ByteArrayOutputStream;

public class QuietEncoder {

    private final EncoderConfig config;
    private final int sampleRate;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private byte[] pcm = new byte[0];
    private int position = 0;
    private boolean destroyed = false;

    public QuietEncoder(EncoderConfig config, int sampleRate) {
        if (sampleRate % config.symbolRate != 0) {
            throw new IllegalArgumentException("Sample rate must be a multiple of " + config.symbolRate);
        }
        this.config = config;
        this.sampleRate = sampleRate;
    }

    /** Queues one frame carrying data. Throws IllegalArgumentException above 65535 bytes. */
    public synchronized void send(byte[] data) {
        checkAlive();
        if (data.length > 0xFFFF) {
            throw new IllegalArgumentException("Payload too long: " + data.length);
        }
        // keep what is not emitted yet, then add the new frame
        pending.reset();
        pending.write(pcm, position, pcm.length - position);
        silence(config.silenceMs);
        for (int i = 0; i < config.preambleSymbols; i++) {
            tone(config.preambleFrequency);
        }
        writeByte(data.length >> 8);
        writeByte(data.length);
        for (byte b : data) {
            writeByte(b);
        }
        int crc = crc16(data);
        writeByte(crc >> 8);
        writeByte(crc);
        silence(config.silenceMs);
        pcm = pending.toByteArray();
        position = 0;
        pending.reset();
    }

    /** Writes up to buffer.length bytes of PCM; returns the count, or -1 when nothing is left. */
    public synchronized long emit(byte[] buffer) {
        checkAlive();
        int left = pcm.length - position;
        if (left <= 0) {
            return -1;
        }
        int count = Math.min(left, buffer.length & ~1);
        System.arraycopy(pcm, position, buffer, 0, count);
        position += count;
        return count;
    }

    public synchronized void destroy() {
        destroyed = true;
        pcm = new byte[0];
        position = 0;
    }

    private void checkAlive() {
        if (destroyed) {
            throw new IllegalStateException("Encoder destroyed");
        }
    }

    private void writeByte(int value) {
        for (int bit = 7; bit >= 0; bit--) {
            tone(((value >> bit) & 1) == 1 ? config.oneFrequency : config.zeroFrequency);
        }
    }

    private void tone(int frequency) {
        int n = sampleRate / config.symbolRate;
        for (int i = 0; i < n; i++) {
            double phase = 2 * Math.PI * frequency * i / sampleRate;
            writeSample((int) Math.round(config.amplitude * Math.sin(phase)));
        }
    }

    private void silence(int ms) {
        int n = (int) ((long) sampleRate * ms / 1000);
        for (int i = 0; i < n; i++) {
            writeSample(0);
        }
    }

    private void writeSample(int sample) {
        pending.write(sample & 0xFF);
        pending.write((sample >> 8) & 0xFF);
    }

    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
                crc &= 0xFFFF;
            }
        }
        return crc;
    }
}
