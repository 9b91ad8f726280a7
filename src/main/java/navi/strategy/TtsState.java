package navi.strategy;

/**
 * Shared TTS bookkeeping: how many requests are still outstanding, how much each result takes
 * off, and whether the latest result was an error. TtsResultCallback updates it.
 */
final class TtsState {

    static int remaining;
    static int decrement = 1;
    static boolean ttsFailed;

    private TtsState() {
    }
}
