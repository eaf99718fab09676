/*
 * Writes one info log line per reported attempt of a key action. The second report overload takes
 * the context and cipher mode from a SecurityKeyConfig. getActionName turns the numeric action id
 * into readable text for that line.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;

import com.vivo.seckeysdk.platform.utils.SecurityKeyConfig;

/**
 * Reports each attempt of a key action with its result code (0 is success) to the log.
 */
public final class ActionReporter {
    private ActionReporter() {
    }

    /**
     * A null context prints the package as "null". Action 21312 with try 1 and code 0 logs "report
     * aes encrypt of <package>: mode <mode>, try 1, code 0".
     */
    public static void report(Context context, int mode, int tryTimes, int actionId, int errorCode) {
        Logger.info(Constants.TAG, "report " + getActionName(actionId) + " of "
                + (context == null ? null : context.getPackageName()) + ": mode " + mode
                + ", try " + tryTimes + ", code " + errorCode);
    }

    public static void report(SecurityKeyConfig config, int tryTimes, int actionId, int errorCode) {
        // Needs a non-null config, since it is read before delegating.
        report(config.getContext(), config.getCipherMode(), tryTimes, actionId, errorCode);
    }

    /**
     * Ids without a case fall back to "action " plus the id, so 12345 gives "action 12345".
     */
    public static String getActionName(int actionId) {
        switch (actionId) {
            case 21310:
                return "sync device info";
            case 21311:
                return "update key";
            case 21312:
                return "aes encrypt";
            case 21313:
                return "aes decrypt";
            case 21314:
                return "rsa encrypt";
            case 21315:
                return "rsa decrypt";
            case 21316:
                return "sign";
            case 21317:
                return "verify";
            case 21319:
                return "export key";
            case 21320:
                return "native data";
            default:
                return "action " + actionId;
        }
    }
}
