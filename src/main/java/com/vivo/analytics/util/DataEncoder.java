/*
 * Turns a form's string value into Base64 of its UTF-8 bytes.
 */
package com.vivo.analytics.util;

import android.util.Base64;

import java.nio.charset.Charset;

/** Encodes a form's data value: Base64 of its UTF-8 bytes, on one line. */
public final class DataEncoder {
    private DataEncoder() {
    }

    public static String encode(String value) {
        // null is sent as an empty value, not as the text "null".
        if (value == null) {
            return "";
        }
        // NO_WRAP leaves out line breaks, so the value stays on one line.
        return Base64.encodeToString(value.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
