/*
 * Builds a bracketed prefix for every message and hands the result to the android.util.Log call of
 * the same level. The one-letter e/w/i/d methods and logMessage only choose a level or a prefix.
 * The tag argument of each call is the Log tag and is kept apart from the prefix.
 */
package com.vivo.seckeysdk.utils;

import android.util.Log;

import com.vivo.seckeysdk.platform.utils.SecurityKeyConfig;

/**
 * The SDK's log calls, handed on to android.util.Log. Messages start with the app set by setTag;
 * the platform cipher's messages start with its short name and current mode instead.
 */
public final class Logger {
    /**
     * volatile so that a setTag on one thread is seen by logging on other threads; until setTag
     * runs, messages start with "[] ".
     */
    private static volatile String sTag = "";

    private Logger() {
    }

    public static void setTag(String tag) {
        // null is turned into "" so the prefix never reads "[null]".
        sTag = tag == null ? "" : tag;
    }

    private static String text(String msg) {
        return "[" + sTag + "] " + msg;
    }

    private static String text(SecurityKeyConfig config, String msg) {
        return "[" + config.getShortName() + " mode " + config.getCipherMode() + "] " + msg;
    }

    public static void error(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, text(msg));
    }

    public static void info(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, SecurityKeyConfig config, String msg) {
        Log.e(tag, text(config, msg));
    }

    public static void w(String tag, SecurityKeyConfig config, String msg) {
        Log.w(tag, text(config, msg));
    }

    public static void i(String tag, SecurityKeyConfig config, String msg) {
        Log.i(tag, text(config, msg));
    }

    public static void d(String tag, SecurityKeyConfig config, String msg) {
        Log.d(tag, text(config, msg));
    }

    public static void logMessage(String tag, String msg) {
        info(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable t) {
        // The Throwable goes to Log as its own argument, so Log prints its stack trace after the
        // message.
        Log.e(tag, text(msg), t);
    }
}
