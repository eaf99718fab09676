/*
 * Writes warnings to the system log under a fixed debug tag.
 */
package com.vivo.analytics.util;

import android.util.Log;

/** Warnings about data that the SDK stores anyway. */
public final class DebugLog {
    private static final String TAG = "VivoDataReport-Debug";

    private DebugLog() {
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }
}
