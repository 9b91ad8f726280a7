/*
 * Passes the training bridge's debug check and log calls unchanged to app.common.log.AppLogger,
 * with the same tag and message, with or without a throwable.
 */
package app.common;

/**
 * The training bridge's log calls, written to {@link app.common.log.AppLogger}.
 */
public final class AppLogger {
    private AppLogger() {
    }

    public static boolean isDebug() {
        return app.common.log.AppLogger.isDebugEnabled();
    }

    public static void log(String tag, String msg) {
        app.common.log.AppLogger.debug(tag, msg);
    }

    public static void log(String tag, String msg, Throwable tr) {
        app.common.log.AppLogger.debug(tag, msg, tr);
    }
}
