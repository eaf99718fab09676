/*
 * Wraps VLog so every tag gets the HybridGame. prefix. Debug output is switched by a system
 * property read once when the class loads, and the other levels always log.
 */
package com.vivo.game.os.utils;

import java.lang.reflect.Method;

import vivo.util.VLog;

public class LogUtils {

    /**
     * tagPrefix must stay declared before logEnabled: if reading the property fails during static
     * initialization, e() runs and would otherwise see a null prefix.
     */
    private static String tagPrefix = "HybridGame.";
    private static String emptyTag = "";
    private static final boolean logEnabled = getSystemProperties("persist.sys.log.ctrl", "no").equals("yes");

    /**
     * Calls the hidden SystemProperties.get through reflection. A failure, a null or an empty
     * value all yield the default, so an unset property gives no and debug logging stays off.
     */
    private static String getSystemProperties(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            value = (String) get.invoke(c, key);
        } catch (Exception e) {
            e("LogUtils", "getSystemProperties failed", e);
        }
        if (value == null || value.length() == 0) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Only the two d overloads check logEnabled, and that flag is fixed when the class loads, so a
     * later change to the property has no effect until then.
     */
    public static void d(String key, String msg) {
        if (logEnabled) {
            VLog.d(tagPrefix + key, msg);
        }
    }

    public static void d(String key, String msg, Throwable tr) {
        if (logEnabled) {
            VLog.d(tagPrefix + key, msg, tr);
        }
    }

    public static void i(String key, String msg) {
        VLog.i(tagPrefix + key, msg);
    }

    public static void i(String key, String msg, Throwable tr) {
        VLog.i(tagPrefix + key, msg, tr);
    }

    public static void w(String key, String msg) {
        VLog.w(tagPrefix + key, msg);
    }

    public static void w(String key, String msg, Throwable tr) {
        VLog.w(tagPrefix + key, msg, tr);
    }

    public static void v(String key, String msg) {
        VLog.v(tagPrefix + key, msg);
    }

    public static void v(String key, String msg, Throwable tr) {
        VLog.v(tagPrefix + key, msg, tr);
    }

    public static void e(String key, String msg) {
        VLog.e(tagPrefix + key, msg);
    }

    public static void e(String key, String msg, Throwable tr) {
        VLog.e(tagPrefix + key, msg, tr);
    }

    public static void wtf(String key, String msg) {
        VLog.wtf(tagPrefix + key, msg);
    }

    public static void wtf(String key, String msg, Throwable tr) {
        VLog.wtf(tagPrefix + key, msg, tr);
    }
}
