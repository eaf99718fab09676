/*
 * Stateless helpers that turn a stored request param into a typed value. Each accepts the exact
 * typed object given at add time. It also accepts the string the value would become after a round
 * trip, so both paths give the same result where the text parses.
 */
package com.vivo.hybrid.sdk;

/**
 * Converts a stored request param to the asked type. A param holds either the value given to
 * addParam or, after a JSON round trip, its text. Each method returns null when the value is null
 * or cannot be converted.
 */
class ParamConverter {
    private ParamConverter() {
    }

    /**
     * Strings match case-insensitively, so "TRUE" gives true, while "1" or "yes" give null.
     */
    static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            if ("true".equalsIgnoreCase((String) value)) {
                return Boolean.TRUE;
            }
            if ("false".equalsIgnoreCase((String) value)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    /**
     * Any Number is widened, so Integer 3 gives 3.0. Strings go through Double.valueOf, so "1e3"
     * gives 1000.0.
     */
    static Double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.valueOf((String) value);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only an Integer passes as it is. A Long, a Double or a string such as "3.0" gives null.
     */
    static Integer toInt(Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof String) {
            try {
                return Integer.valueOf((String) value);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * An Integer is widened to long. A Double such as 2.0 gives null even though it is whole.
     */
    static Long toLong(Object value) {
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf((String) value);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    static HybridMessage toHybridMessage(Object value) {
        if (value instanceof HybridMessage) {
            return (HybridMessage) value;
        }
        // The string must be the JSON form written by HybridMessage.toJsonString; plain text gives
        // null.
        if (value instanceof String) {
            return HybridMessage.fromJsonString((String) value);
        }
        return null;
    }

    static String toStringValue(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        // Booleans and numbers print through String.valueOf, so 2.5 gives "2.5". Other objects,
        // such as arrays, give null.
        if (value instanceof Boolean || value instanceof Number) {
            return String.valueOf(value);
        }
        return null;
    }

    static String[] toStringArray(Object value) {
        if (value instanceof String[]) {
            return (String[]) value;
        }
        if (value instanceof String) {
            // A single string becomes a one-element array, so a lone value and a list are read the
            // same way.
            return new String[]{(String) value};
        }
        return null;
    }
}
