/*
 * Thin wrappers over android.util.Log at the info, debug, verbose and error levels. TAG is a
 * shared tag that callers can pass.
 */
package net.jalvovia.log;

import android.util.Log;

public final class Logger {

    public static final String TAG = "jalvovia";

    private Logger() {

    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
