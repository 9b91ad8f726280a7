package navi.strategy;

import android.util.Log;

/** Logs a caught error with the module and method it came from. */
final class ErrorLogger {

    private ErrorLogger() {
    }

    static void log(Throwable error, String module, String method) {
        Log.e(module, method, error);
    }
}
