/*
 * Reports whether the active network is connected. It answers false instead of failing when no
 * context is set, the service is missing or the permission is denied.
 */
package lib.util.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.SdkConfig;

public final class NetworkUtils2 {
    private NetworkUtils2() {
    }

    /** Whether the device has a connected network (through the context given to SdkConfig). */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable() {
        Context context = SdkConfig.getContext();
        // Null when SdkConfig holds no context.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        try {
            // Needs ACCESS_NETWORK_STATE; without it the call throws SecurityException, and it
            // returns null when no network is active.
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            lib.util.log.AppLogger.error("NetworkUtils2", "isNetworkAvailable()| no permission", e);
            return false;
        }
    }
}
