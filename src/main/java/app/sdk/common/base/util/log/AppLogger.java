/*
 * Static logging helpers that forward tag and message to android.util.Log at the verbose, debug,
 * info and error levels.
 */
package app.sdk.common.base.util.log;

import android.util.Log;

/**
 * Log output of the SDK's media library, through android.util.Log.
 */
public final class AppLogger {
    private AppLogger() {
    }

    /**
     * Always true; no level or build check is applied.
     */
    public static boolean isEnabled() {
        return true;
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
