/*
 * Converts bytes to and from text: hex through a fixed digit table and Character.digit, Base64
 * through android.util.Base64. The hex pair is symmetric, so decode(encode(b)) gives b back.
 */
package com.vivo.seckeysdk.utils;

import android.util.Base64;

/**
 * Hex text of hashes and key blobs, and the standard Base64 of vivoBase64Encode/Decode and of
 * server responses (the packages themselves use URL-safe Base64).
 */
public final class HexUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtils() {
    }

    /**
     * Lower-case hex, two characters a byte; null gives null.
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return null;
        }
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // The mask drops the sign bits that the shift brings in: byte 0xA5 is -91, -91 >> 4 is
            // -6 and -6 & 0x0F is 10, giving 'a'; the low nibble 5 gives '5', so the pair is "a5".
            out[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
            out[2 * i + 1] = DIGITS[data[i] & 0x0F];
        }
        return new String(out);
    }

    public static String toHexString(byte[] data) {
        return encode(data);
    }

    /**
     * Null for null, an odd length or a character that is not hex.
     */
    public static byte[] decode(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit accepts upper case too, so "A5" decodes like "a5"; an empty string
            // gives an empty array.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }

    public static String encodeBase64(byte[] data) {
        // NO_WRAP keeps the output on one line, with no line breaks inserted.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Text that is not Base64 gives error -10.
     */
    public static byte[] decodeBase64(String text) throws SecurityKeyException {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (RuntimeException e) {
            throw new SecurityKeyException(Constants.ERROR_BASE64_DECODE_FAIL, -10);
        }
    }
}
