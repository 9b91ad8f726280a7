package app.common;

import android.os.Handler;

import app.common.os.HandlerHolder;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /** The main thread's Handler (the one {@link HandlerHolder} keeps). */
    public static Handler getMainHandler() {
        return HandlerHolder.getHandler();
    }
}
