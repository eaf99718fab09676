/*
 * Wraps android.util.Log, prefixing every tag and gating debug output.
 */
package com.vivo.analytics.util;

import android.util.Log;

/**
 * The SDK's log: every tag is prefixed with "VivoDataReport-". Debug lines are written only when
 * the system property persist.sys.log.ctrl is "yes".
 */
public final class LogUtil {
    private static final String PREFIX = "VivoDataReport-";

    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, msg);
    }

    public static void d(String tag, String msg) {
        // Only debug lines are gated; info and error lines are always written.
        if (ReportConfig.LOG_CTRL_ENABLED) {
            Log.d(PREFIX + tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void e(String tag, Throwable tr) {
        // The throwable's string form is the message; a null throwable gives "null".
        Log.e(PREFIX + tag, String.valueOf(tr), tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(PREFIX + tag, msg, tr);
    }
}
