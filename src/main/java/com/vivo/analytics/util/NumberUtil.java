/*
 * Parses server config strings, with a caller-given default for anything unparseable.
 */
package com.vivo.analytics.util;

/** Parsing of config values that falls back to a default. */
public final class NumberUtil {
    private NumberUtil() {
    }

    public static int parseInt(String value, int def) {
        try {
            // Surrounding spaces are trimmed: " 42 " gives 42, while null, "4.5" or "" reach the
            // catch and give def.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** "1" or "true" is true, "0" or "false" is false, anything else the default. */
    public static boolean parseBoolean(String value, boolean def) {
        if (value == null) {
            return def;
        }
        String v = value.trim();
        // Case is ignored for the words only: "TRUE" is true, but "yes" returns def.
        if ("1".equals(v) || "true".equalsIgnoreCase(v)) {
            return true;
        }
        if ("0".equals(v) || "false".equalsIgnoreCase(v)) {
            return false;
        }
        return def;
    }
}
