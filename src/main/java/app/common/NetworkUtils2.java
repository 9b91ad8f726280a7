/*
 * Reads the signing certificate of the app's own package and returns its digest. It uses the
 * signing-info API from Android P on and the older signatures field before it, and any failure is
 * logged and gives "".
 */
package app.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

public final class NetworkUtils2 {
    private NetworkUtils2() {
    }

    /**
     * The digest (algorithm e.g. "md5"), in lower-case hex, of the first certificate the app's
     * package is signed with; "" when there is none or it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getSignature(Context context, String algorithm) {
        if (context == null || StringChecker.isEmpty(algorithm)) {
            return "";
        }
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            // From Android P on, getApkContentsSigners gives the current signers; signingInfo may
            // be null, which leads to "".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            // The name is upper-cased for MessageDigest, so "md5" becomes "MD5". An unknown name
            // throws NoSuchAlgorithmException, which is caught below.
            byte[] digest = MessageDigest.getInstance(algorithm.toUpperCase()).digest(signatures[0].toByteArray());
            // bytesToHex produces upper case, which is lowered here; for MD5 the result is 32 hex
            // digits.
            return Md5Utils.bytesToHex(digest).toLowerCase();
        } catch (Exception e) {
            // A missing package or an unknown algorithm ends here and returns "", the same as the
            // no-signature case.
            AppLogger.log("NetworkUtils2", "getSignature()| error happened", e);
            return "";
        }
    }
}
