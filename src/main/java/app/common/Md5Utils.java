/*
 * Computes the MD5 of UTF-8 text and turns bytes into upper-case hex, returning null for null
 * input.
 */
package app.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {
    /**
     * Looked up by a 4-bit value, from 0 to 15.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Md5Utils() {
    }

    /** The MD5 of the string's UTF-8 bytes, in upper-case hex. */
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            return bytesToHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /** Upper-case hex, two digits a byte. */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift keeps the sign bits of a negative byte, and & 0x0f drops them; byte 0xAB
            // gives 'A' and then 'B'.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
