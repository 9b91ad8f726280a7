/*
 * Reports whether the app holds the record-audio permission, checking the runtime grant only when
 * the version check passes.
 */
package app.codec;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;

import app.common.StringChecker;
import app.common.VersionUtils;

public class PermissionUtils {

    public static boolean hasRecordAudioPermission(Context context) {
        return checkPermission(context, Manifest.permission.RECORD_AUDIO);
    }

    @TargetApi(23)
    private static boolean checkPermission(Context context, String permission) {
        // When isAtLeastMarshmallow holds, the runtime grant decides, but a null context or an
        // empty permission name also gives true. Otherwise true is returned without any check.
        if (VersionUtils.isAtLeastMarshmallow()) {
            if (context == null || StringChecker.isEmpty(permission) || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }
}
