/*
 * Persists each app's filtered server config, its request interval and the time of its last
 * request in one preferences file, with keys suffixed by appId. saveResponse keeps only known,
 * flat keys as strings and reports the rest to the ErrorReporter. markUpdated later loads that
 * stored JSON into ReportConfigManager. The request time and interval let callers decide when to
 * ask the server again.
 */
package com.vivo.analytics.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.analytics.storage.ErrorReporter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each app's last server config (shared preferences "vivo_analytics_config") and the time
 * of its last request. The server answers a flat JSON object of the keys below; "interval" is the
 * number of minutes before the config is asked for again.
 */
final class ConfigStorage {
    private static final String TAG = "ConfigStorage";
    private static final String PREFS_NAME = "vivo_analytics_config";
    private static final String INTERVAL_KEY = "interval";
    /**
     * Sixty minutes, used when no valid server interval has been stored.
     */
    private static final long DEFAULT_INTERVAL_MS = 60 * ReportConfig.ONE_MINUTE_MS;
    /**
     * The only keys saveResponse keeps; any other key is reported instead.
     */
    private static final List<String> KEYS = Arrays.asList("singleImd", "singleDelay", "traceImd",
            "traceDelay", "delay", "upSize", "maxSize", "netType", "delayNetType", "forbid", "change",
            "blackList", "paramForbid", INTERVAL_KEY);

    private final SharedPreferences prefs;

    private ConfigStorage(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static ConfigStorage getInstance(Context context) {
        // Each call builds a new instance over the same preferences file, so instances share their
        // data.
        return new ConfigStorage(context);
    }

    long getRequestTime(String appId) {
        return prefs.getLong("time_" + appId, 0);
    }

    void setRequestTime(String appId, long time) {
        prefs.edit().putLong("time_" + appId, time).apply();
    }

    long getRequestInterval(String appId) {
        return prefs.getLong("interval_" + appId, DEFAULT_INTERVAL_MS);
    }

    /**
     * Stores the answer; an unknown key is reported as exception type 1, a value that is an object
     * or an array as type 2, and neither is kept.
     */
    void saveResponse(String appId, JSONObject response, ErrorReporter reporter) {
        JSONObject kept = new JSONObject();
        Iterator<String> keys = response.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = response.get(key);
                // The nested check comes first, so an unknown key with an object value is reported
                // as nested, not as unknown.
                if (value instanceof JSONObject || value instanceof JSONArray) {
                    reporter.addExceptionParam(ErrorReporter.ErrorType.TYPE_NESTED_VALUE, key, value.toString());
                } else if (!KEYS.contains(key)) {
                    reporter.addExceptionParam(ErrorReporter.ErrorType.TYPE_UNKNOWN_KEY, key, String.valueOf(value));
                } else {
                    // Values are stored as strings, so markUpdated can read each one back with
                    // getString.
                    kept.put(key, String.valueOf(value));
                }
            }
        } catch (JSONException e) {
            // A failure stops the loop, but the keys kept so far are still saved below.
            LogUtil.e(TAG, e);
        }
        // The whole previous config of appId is replaced, not merged.
        SharedPreferences.Editor editor = prefs.edit().putString("config_" + appId, kept.toString());
        // Example: "interval":"30" stores 30 × ONE_MINUTE_MS under interval_appId; a missing,
        // zero, negative or non-numeric value removes the key, so getRequestInterval falls back to
        // sixty minutes.
        int minutes = NumberUtil.parseInt(kept.optString(INTERVAL_KEY), 0);
        if (minutes > 0) {
            // The long cast comes before the multiplication so that large minute counts do not
            // overflow int.
            editor.putLong("interval_" + appId, (long) minutes * ReportConfig.ONE_MINUTE_MS);
        } else {
            editor.remove("interval_" + appId);
        }
        editor.apply();
    }

    /** Applies the stored server config of appId, if there is one. */
    void markUpdated(String appId) {
        // Nothing is applied until saveResponse has stored a config for this appId.
        String stored = prefs.getString("config_" + appId, null);
        if (stored == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(stored);
            HashMap<String, String> pairs = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                pairs.put(key, json.getString(key));
            }
            // Hands every stored pair to ReportConfigManager for this appId in one call.
            ReportConfigManager.getInstance().storeLocalConfig(appId, pairs);
        } catch (JSONException e) {
            LogUtil.e(TAG, e);
        }
    }
}
