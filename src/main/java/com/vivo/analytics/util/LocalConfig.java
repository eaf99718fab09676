/*
 * Reads overriding settings from the app's local preferences file through the context that
 * CommonParamsUtil holds.
 */
package com.vivo.analytics.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * Local settings that win over the built-in values, such as the report hosts: the app's shared
 * preferences "vivo_analytics_local", written by the app or by a test setup.
 */
public final class LocalConfig {
    public static final String PREFS_NAME = "vivo_analytics_local";
    private static final LocalConfig INSTANCE = new LocalConfig();

    private LocalConfig() {
    }

    public static LocalConfig getInstance() {
        return INSTANCE;
    }

    /** The stored value, or def when there is none (or no context yet). */
    public String getString(String key, String def) {
        // Before CommonParamsUtil.init there is no context, so every key yields its default.
        Context context = CommonParamsUtil.getContext();
        if (context == null) {
            return def;
        }
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
        // An empty stored value counts as absent, so "" can never override a built-in value.
        return TextUtils.isEmpty(value) ? def : value;
    }
}
