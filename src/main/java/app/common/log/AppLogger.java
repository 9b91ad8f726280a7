/*
 * Static logging helpers that pass tag, message and throwable straight to android.util.Log at the
 * debug, info, warn and error levels, with no filtering.
 */
package app.common.log;

import android.util.Log;

/**
 * Log output of the player library, through android.util.Log.
 */
public final class AppLogger {
    private AppLogger() {
    }

    /**
     * Always true, so callers that guard debug output with this check still log.
     */
    public static boolean isDebugEnabled() {
        return true;
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        Log.d(tag, msg, tr);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
