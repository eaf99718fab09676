/*
 * Sends log calls to VLog with a shared tag prefix and reads system properties by reflection.
 * Debug output is written only when DEBUG is true or persist.sys.log.ctrl equals "yes", which is
 * decided once at class load; the other levels always log. appendTagPrefix changes TAG_PREFIX for
 * every later call by putting the app's versionCode, and optionally a custom prefix, in front of
 * it.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Method;

import vivo.util.VLog;

/**
 * Log utils.
 */
public class LogUtils {
    private static final String TAG = "LogUtils";
    private static final String TAG_BASE_PREFIX = "HybridGameDebug.";//统一日志Tag前缀
    /**
     * Mutable prefix added to every tag; it starts as TAG_BASE_PREFIX until appendTagPrefix
     * replaces it.
     */
    private static String TAG_PREFIX = TAG_BASE_PREFIX;//自定义Tag前缀
    private static final boolean DEBUG = false;//本地编译是否允许输出debug log
    /**
     * Read once at class load, so later changes to the property are not seen.
     */
    private static final boolean isDLoggable = LogUtils.getSystemProperties("persist.sys.log.ctrl", "no").equals("yes");
    private static String VERSION_CODE = "";


    /**
     * get system properties.
     *
     * @param key key name
     * @param def default value if reflect failed or the value is empty.
     */
    public static String getSystemProperties(String key, String def) {
        String ret = def;
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method method = cls.getMethod("get", new Class<?>[]{String.class});
            ret = (String) method.invoke(null, new Object[]{key});
        } catch (Exception e) {
            VLog.e(TAG, "get system properties failed.", e);
            ret = def;
        } catch (NoSuchMethodError e) {
            VLog.e(TAG, "get system properties failed.no such method", e);
            ret = def;
        }
        // An empty or null property also gives def, so callers see "" only when def is "".
        if (ret == null || ret.length() == 0) {
            ret = def;
        }
        return ret;
    }

    /**
     * 拿到当前appver版本号
     */
    private static String getVersionCode(Context context) {
        // Cached after the first success; a failure leaves it empty, so the next call tries again.
        if (TextUtils.isEmpty(VERSION_CODE)) {
            try {

                VERSION_CODE = String.valueOf(context.getApplicationContext().getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionCode);
            } catch (Exception e) {
                LogUtils.e(TAG, "getVersionCode failed", e);
            }
        }
        return VERSION_CODE;
    }

    /**
     * 添加appver前缀
     */
    public static void appendTagPrefix(Context context) {
        if (!TextUtils.isEmpty(getVersionCode(context))) {
            // Example: versionCode 120 makes the prefix "120_HybridGameDebug.", and each log tag
            // is that prefix followed by the caller's tag.
            TAG_PREFIX = String.format("%s_%s", getVersionCode(context), TAG_BASE_PREFIX);
        }
    }

    /**
     * 添加appver前缀和自定义前缀
     */
    public static void appendTagPrefix(Context context, String prefix) {
        if (!TextUtils.isEmpty(getVersionCode(context))) {
            // Example: versionCode 120 and prefix "x" give "120_x_HybridGameDebug.".
            TAG_PREFIX = String.format("%s_%s_%s", getVersionCode(context), prefix, TAG_BASE_PREFIX);
        }
    }

    public static boolean isDebug() {
        return DEBUG || isDLoggable;
    }

    public static void d(String tag, String msg) {
        // Both debug overloads use the same check as isDebug.
        if (DEBUG || isDLoggable) {
            VLog.d(TAG_PREFIX + tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG || isDLoggable) {
            VLog.d(TAG_PREFIX + tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        // Info and higher levels log whatever isDebug returns.
        VLog.i(TAG_PREFIX + tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        VLog.i(TAG_PREFIX + tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        VLog.w(TAG_PREFIX + tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        VLog.w(TAG_PREFIX + tag, msg, tr);
    }

    public static void v(String tag, String msg) {
        VLog.v(TAG_PREFIX + tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        VLog.v(TAG_PREFIX + tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        VLog.e(TAG_PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        VLog.e(TAG_PREFIX + tag, msg, tr);
    }

    public static void wtf(String tag, String msg) {
        VLog.wtf(TAG_PREFIX + tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        VLog.wtf(TAG_PREFIX + tag, msg, tr);
    }
}
