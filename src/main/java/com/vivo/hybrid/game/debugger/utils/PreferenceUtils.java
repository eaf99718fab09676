/*
 * Static getters and setters over one private SharedPreferences file. Strings default to "" and
 * booleans to false. Every write goes through apply, which returns before the value reaches disk,
 * while later reads in this process already see it.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The debugger's settings, kept in one SharedPreferences file.
 */
public class PreferenceUtils {
    private static final String PREFS = "game_debugger";

    private static final String KEY_DEBUG_PACKAGE = "debug_package";
    private static final String KEY_DEBUG_PKG_MINI_PLATFORM = "debug_pkg_mini_platform";
    private static final String KEY_DEBUGGER_MESSAGE = "debugger_message";
    private static final String KEY_PLATFORM_PACKAGE = "platform_package";
    private static final String KEY_AD_TEST = "ad_test";
    private static final String KEY_AUDIT_TEST = "audit_test";
    private static final String KEY_CLOUD_TEST = "cloud_test";
    private static final String KEY_DEBUG_ALL_GAME = "debug_all_game";
    private static final String KEY_DEBUG_MODE = "debug_mode";
    private static final String KEY_UPDATE_MODE = "update_mode";
    private static final String KEY_USE_ADB = "use_adb";
    private static final String KEY_WAIT_DEVTOOLS = "wait_devtools";
    private static final String KEY_RELOAD_PACKAGE = "reload_package";
    private static final String KEY_UPDATE_SERVER = "update_server";
    /**
     * Package-private, so HttpUtils and AppUtils reach these two keys through getString and
     * putString.
     */
    static final String KEY_DEBUG_SERVER = "debug_server";
    static final String KEY_SERIAL_NUMBER = "serial_number";

    static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file to this app; the framework returns the same cached instance
        // for this name on each call.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String getString(Context context, String key) {
        // Missing keys read as "", so callers test with TextUtils.isEmpty rather than for null.
        return prefs(context).getString(key, "");
    }

    static void putString(Context context, String key, String value) {
        // apply writes in the background, so the process ending right after may lose the value.
        prefs(context).edit().putString(key, value).apply();
    }

    private static boolean getBoolean(Context context, String key) {
        // Every flag is false until it is set.
        return prefs(context).getBoolean(key, false);
    }

    private static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getDebugPackage(Context context) {
        return getString(context, KEY_DEBUG_PACKAGE);
    }

    public static void setDebugPackage(Context context, String pkg) {
        putString(context, KEY_DEBUG_PACKAGE, pkg);
    }

    /** The minimum platform version of the debug package, as the platform reported it on install. */
    public static String getDebugPkgMiniPlatform(Context context) {
        // Empty until a successful install stores it; AppDebugManager writes the platform's int as
        // text, e.g. "1070".
        return getString(context, KEY_DEBUG_PKG_MINI_PLATFORM);
    }

    public static void setDebugPkgMiniPlatform(Context context, String version) {
        putString(context, KEY_DEBUG_PKG_MINI_PLATFORM, version);
    }

    /** The last notice message of the update server. */
    public static String getDebuggerMessage(Context context) {
        // AppDebugManager.onDebuggerInfo compares each notice with this value to decide whether it
        // is new.
        return getString(context, KEY_DEBUGGER_MESSAGE);
    }

    public static void setDebuggerMessage(Context context, String message) {
        // Overwritten on every update answer, an empty one included.
        putString(context, KEY_DEBUGGER_MESSAGE, message);
    }

    /** The platform app whose debug service installs the games. */
    public static String getPlatformPackage(Context context) {
        // Empty means AppDebugManager falls back to its PLATFORM_PACKAGE.
        return getString(context, KEY_PLATFORM_PACKAGE);
    }

    public static void setPlatformPackage(Context context, String pkg) {
        putString(context, KEY_PLATFORM_PACKAGE, pkg);
    }

    public static boolean isAdTest(Context context) {
        return getBoolean(context, KEY_AD_TEST);
    }

    public static void setAdTest(Context context, boolean value) {
        putBoolean(context, KEY_AD_TEST, value);
    }

    public static boolean isAuditTest(Context context) {
        return getBoolean(context, KEY_AUDIT_TEST);
    }

    public static void setAuditTest(Context context, boolean value) {
        putBoolean(context, KEY_AUDIT_TEST, value);
    }

    public static boolean isCloudTest(Context context) {
        return getBoolean(context, KEY_CLOUD_TEST);
    }

    public static void setCloudTest(Context context, boolean value) {
        putBoolean(context, KEY_CLOUD_TEST, value);
    }

    public static boolean isDebugAllGame(Context context) {
        // Read anew for each install message and sent as KEY_DEBUG_ALL.
        return getBoolean(context, KEY_DEBUG_ALL_GAME);
    }

    public static void setDebugAllGame(Context context, boolean value) {
        putBoolean(context, KEY_DEBUG_ALL_GAME, value);
    }

    public static boolean isDebugMode(Context context) {
        return getBoolean(context, KEY_DEBUG_MODE);
    }

    public static void setDebugMode(Context context, boolean value) {
        putBoolean(context, KEY_DEBUG_MODE, value);
    }

    public static boolean isUpdateMode(Context context) {
        return getBoolean(context, KEY_UPDATE_MODE);
    }

    public static void setUpdateMode(Context context, boolean value) {
        putBoolean(context, KEY_UPDATE_MODE, value);
    }

    public static boolean isUseADB(Context context) {
        // DebugFragment.prepareDebugging checks this flag against the system's ADB setting.
        return getBoolean(context, KEY_USE_ADB);
    }

    public static void setUseADB(Context context, boolean value) {
        putBoolean(context, KEY_USE_ADB, value);
    }

    public static boolean isWaitDevTools(Context context) {
        return getBoolean(context, KEY_WAIT_DEVTOOLS);
    }

    public static void setWaitDevTools(Context context, boolean value) {
        putBoolean(context, KEY_WAIT_DEVTOOLS, value);
    }

    public static boolean shouldReloadPackage(Context context) {
        return getBoolean(context, KEY_RELOAD_PACKAGE);
    }

    public static void setReloadPackage(Context context, boolean value) {
        putBoolean(context, KEY_RELOAD_PACKAGE, value);
    }

    /** The base URL of the update server, such as http://host:port; empty: no update check. */
    public static String getUpdateServer(Context context) {
        return getString(context, KEY_UPDATE_SERVER);
    }

    public static void setUpdateServer(Context context, String url) {
        putString(context, KEY_UPDATE_SERVER, url);
    }
}
