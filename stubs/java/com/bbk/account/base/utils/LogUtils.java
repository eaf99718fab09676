package com.bbk.account.base.utils;

import android.util.Log;

/**
 * Stand-in for the account SDK's logging helper (com.bbk.account.base.utils.LogUtils), which is
 * not served by any registry: messages and exceptions go to android.util.Log.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void logMessage(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
