/*
 * Handles a text-to-speech network result. It lowers TtsState.remaining by TtsState.decrement,
 * clamped at zero, and sets ttsFailed when the code is one of four listed error codes.
 */
package navi.strategy;

import com.amap.api.navi.core.network.e;

final class TtsResultCallback implements e {
    @Override
    public final void a(int resultCode) {
        boolean isError = (resultCode == 10019 || resultCode == 10020 ||
                resultCode == 10003 || resultCode == 40000);
        try {
            TtsState.remaining -= TtsState.decrement;
            if (TtsState.remaining < 0) {
                TtsState.remaining = 0;
            }
            TtsState.ttsFailed = isError;
        } catch (Throwable e) {
            ErrorLogger.log(e, "AliTTS", "onResult");
        }
    }
}
