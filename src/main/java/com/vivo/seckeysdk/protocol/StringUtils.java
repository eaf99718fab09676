/*
 * Checks whether a package text field has content.
 */
package com.vivo.seckeysdk.protocol;

/**
 * Text checks of the package fields.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * Non-null with at least one character that is not whitespace.
     */
    public static boolean hasText(String text) {
        // trim drops characters up to U+0020, so "\t " counts as having no text.
        return text != null && text.trim().length() > 0;
    }
}
