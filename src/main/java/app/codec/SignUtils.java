/*
 * Signs a request as the lowercase MD5 of the secret key, the timestamp and the lowercased body
 * hex joined; a null key or body gives "".
 */
package app.codec;

import app.common.Md5Utils;

public class SignUtils {

    public static String computeSign(String secretKey, long curTime, byte[] body) {
        if (secretKey == null || body == null) {
            return "";
        }
        String sign = Md5Utils.md5(secretKey + curTime + Md5Utils.bytesToHex(body).toLowerCase());
        return sign.toLowerCase();
    }

}
