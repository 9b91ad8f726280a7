/*
 * Each static method passes its arguments unchanged to the common logger at the matching level;
 * debugException logs at debug level with the throwable, and warn passes no throwable.
 */
package lib.util.log;

/**
 * The training recorder's and controller's log calls, written to {@link app.common.log.AppLogger}.
 */
public final class AppLogger {
    /**
     * Static use only.
     */
    private AppLogger() {
    }

    public static boolean isDebug() {
        return app.common.log.AppLogger.isDebugEnabled();
    }

    public static void debug(String tag, String msg) {
        app.common.log.AppLogger.debug(tag, msg);
    }

    public static void debugException(String tag, String msg, Throwable tr) {
        app.common.log.AppLogger.debug(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        app.common.log.AppLogger.warn(tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable tr) {
        app.common.log.AppLogger.error(tag, msg, tr);
    }
}
