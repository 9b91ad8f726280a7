/*
 * Reports whether the device runs API 23 (the M release) or later.
 */
package app.common;

import android.os.Build;

public final class VersionUtils {
    private VersionUtils() {
    }

    public static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
