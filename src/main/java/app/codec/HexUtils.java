/*
 * Converts text to and from uppercase hexadecimal of its encoded bytes, two digits per byte. The
 * Safely variants and the UTF-8 shortcuts wrap the charset-taking methods. They log any exception
 * and return null instead, so callers get null both for empty input and for failure.
 */
package app.codec;

import java.io.UnsupportedEncodingException;

import app.common.AppLogger;
import app.common.StringChecker;

public class HexUtils {

    /**
     * Indexed by a 4-bit nibble value from 0 to 15 to get its digit.
     */
    private static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    /**
     * Shortcut using the utf8 charset name; returns null on empty input or on any encoding error.
     */
    public static String encodeHex(String str) {
        return encodeHexSafely(str, "utf8");
    }

    public static String encodeHexSafely(String str, String charset) {
        try {
            String hexStr = encodeHexWithCharset(str, charset);
            return hexStr;
        } catch (Exception e) {
            AppLogger.log("EncodeUtils", "str2HexStrOpt()| error happened", e);
        }
        return null;
    }

    public static String decodeHex(String hexStr) {
        return decodeHexSafely(hexStr, "utf8");
    }

    public static String decodeHexSafely(String hexStr, String charset) {
        try {
            String res = decodeHexWithCharset(hexStr, charset);
            return res;
        } catch (Exception e) {
            AppLogger.log("EncodeUtils", "hexStr2StrOpt()| error happened", e);
        }
        return null;
    }

    public static String encodeHexWithCharset(String str, String charset) throws UnsupportedEncodingException {
        if (StringChecker.isEmpty(str) || StringChecker.isEmpty(charset)) {
            return null;
        }
        StringBuilder sb = new StringBuilder("");
        byte[] bs = str.getBytes(charset);
        // Each byte yields its high nibble and then its low nibble. For "A" in UTF-8, byte 0x41
        // gives digits 4 and 1, so "41". Masking with 0xf0 before the shift keeps negative bytes
        // in the range 0 to 15.
        for (int i = 0; i < bs.length; i++) {
            sb.append(HEX_CHARS[ ( bs[i] & 0xf0 ) >> 4 ]);
            sb.append(HEX_CHARS[ bs[i] & 0x0f]);
        }
        return sb.toString();
    }

    public static String decodeHexWithCharset(String hexStr, String charset) throws UnsupportedEncodingException {
        if (StringChecker.isEmpty(hexStr) || StringChecker.isEmpty(charset)) {
            return null;
        }
        String hexString = "0123456789ABCDEF";
        // Input is uppercased so lowercase digits match the table. The byte count is length / 2,
        // so with an odd length the last digit is dropped.
        char[] hexChars = hexStr.toUpperCase().toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int n = i * 2;
            int pos = hexString.indexOf(hexChars[n]);
            // Example: "4a" becomes "4A", giving 4 * 16 + 10 = 74, the byte 0x4A.
            pos = pos * 16;
            pos += hexString.indexOf(hexChars[n+1]);
            bytes[i] = (byte) ( pos & 0xff);
        }
        return new String(bytes, charset);
    }
}
