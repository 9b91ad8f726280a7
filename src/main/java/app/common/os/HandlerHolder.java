/*
 * Lazily creates one Handler bound to the main Looper and shares it with every caller.
 */
package app.common.os;

import android.os.Handler;
import android.os.Looper;

/**
 * Holds one Handler on the main thread.
 */
public final class HandlerHolder {
    private static volatile Handler handler;

    private HandlerHolder() {
    }

    public static Handler getHandler() {
        // Double-checked locking: the volatile field lets the unlocked read see a finished
        // Handler.
        if (handler == null) {
            synchronized (HandlerHolder.class) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return handler;
    }
}
