/*
 * Reads system properties by reflection and works out the region once, in the class initializer.
 */
package com.vivo.analytics.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * System properties and the device's region, which picks the report hosts: the region is the
 * country of the product locale (ro.product.locale, "zh-CN"); none or CN is domestic.
 */
public final class SystemInfo {
    private static final List<String> ASIA = Arrays.asList("IN", "ID", "MY", "TH", "VN", "PH", "BD", "PK",
            "NP", "LK", "MM", "KH", "SG");
    /**
     * The fields are initialized in order, so REGION must be set before the three flags below that
     * use it.
     */
    private static final String REGION = region(getProperty("ro.product.locale", ""));
    /**
     * Example: "zh-CN" gives CN, so not overseas; an empty locale is not overseas either.
     */
    public static final boolean isOverseas = REGION.length() > 0 && !"CN".equals(REGION);
    public static final boolean isRussia = "RU".equals(REGION);
    /**
     * Example: "en-GB" is global; "hi-IN" is overseas but listed in ASIA; "ru-RU" is Russia;
     * neither of those two is global.
     */
    public static final boolean isGlobal = isOverseas && !isRussia && !ASIA.contains(REGION);

    private SystemInfo() {
    }

    public static String getProperty(String key, String def) {
        try {
            // SystemProperties is reached by reflection, and any failure, including running off a
            // device, returns def.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Throwable e) {
            return def;
        }
    }

    private static String region(String locale) {
        // Takes the text after the last dash: "zh-Hans-CN" gives "CN", while "en" with no dash
        // gives "", which counts as domestic.
        int dash = locale == null ? -1 : locale.lastIndexOf('-');
        return dash < 0 ? "" : locale.substring(dash + 1).toUpperCase();
    }
}
