/*
 * Stand-in for cn.zenvemex.open.library.EncoderConfig, the configuration of the sound-wave
 * encoder library (libquiet-style profiles), which can't be had. It keeps the constructor the
 * app calls, EncoderConfig(Context, profileName), and holds the tone parameters of the one
 * profile the app uses, "audible"; see QuietEncoder for the encoding itself.
 */
package cn.zenvemex.open.library;

import android.content.Context;

public class EncoderConfig {

    /** Symbols per second (each symbol lasts 1/SYMBOL_RATE s = 10 ms). */
    final int symbolRate;
    /** Tone of the preamble symbols, Hz. */
    final int preambleFrequency;
    /** Number of preamble symbols. */
    final int preambleSymbols;
    /** Tone of a 0 bit, Hz. */
    final int zeroFrequency;
    /** Tone of a 1 bit, Hz. */
    final int oneFrequency;
    /** Silence before and after a frame, ms. */
    final int silenceMs;
    /** Peak amplitude of the tones, in PCM16 units. */
    final int amplitude;

    public EncoderConfig(Context context, String profileName) {
        if (!"audible".equals(profileName)) {
            throw new IllegalArgumentException("Unknown encoder profile: " + profileName);
        }
        symbolRate = 100;
        preambleFrequency = 1000;
        preambleSymbols = 20;
        zeroFrequency = 1600;
        oneFrequency = 2400;
        silenceMs = 100;
        amplitude = 16000;
    }
}
