/*
 * Collects config validation errors by integer error type and sends them, with the app id and
 * update time, as one report. The constructor measures the new config's serialized size once.
 * addExceptionParam then gathers key/value pairs per type into ErrorEntry objects held in entries.
 * report() first passes this reporter to the app's config through appendInvalidConfig, then
 * flattens the entries into a JSON array and hands a string parameter map to ReportManager.
 */
package com.vivo.analytics.storage;

import android.text.TextUtils;

import com.vivo.analytics.util.ReportConfigManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ErrorReporter {
    /**
     * Size threshold of 1 MiB; only a config strictly larger than this adds config_size_ex to the
     * report, so exactly 1048576 bytes is not flagged.
     */
    private static final int CONFIG_SIZE_LIMIT = 1024 * 1024;
    private String appId;
    private Map<Integer, ErrorEntry> entries = new HashMap<>();
    private String updateTime;
    private int configSize;

    public final class ErrorType {
        public static final int TYPE_UNKNOWN_KEY = 1;
        public static final int TYPE_NESTED_VALUE = 2;
        public static final int TYPE_OUT_OF_RANGE = 3;

        private ErrorType() {
        }
    }

    public ErrorReporter(String appId, String updateTime, JSONObject newConfig) {
        this.appId = appId;
        this.updateTime = updateTime;
        // Byte length of the JSON text in the default charset; a null config counts as 0 and never
        // triggers config_size_ex.
        configSize = newConfig != null ? newConfig.toString().getBytes().length : 0;
    }

    private void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Parameters for the same type build up in one entry whose ex_type is String.valueOf(type). A
     * repeated key replaces its earlier value.
     */
    public final void addExceptionParam(int type, String key, String value) {
        ErrorEntry entry = entries.get(type);
        if (entry == null) {
            // The byte argument is ignored and only selects the package-visible constructor.
            entry = new ErrorEntry(String.valueOf(type), (byte) 0);
        }
        entry.putParam(key, value);
        // Stored on every call so that a newly created entry is kept; for an existing entry this
        // rewrites the same reference.
        entries.put(type, entry);
    }

    public final void report() {
        ReportConfigManager.getInstance().getConfig(appId).appendInvalidConfig(this);
        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("update_time", updateTime);
        // With no entries the exception key is left out; otherwise its value is array text such as
        // [{"k":"v","ex_type":"1"}].
        String exceptions = entries.isEmpty() ? null : getExceptions().toString();
        if (!TextUtils.isEmpty(exceptions)) {
            params.put("exception", exceptions);
        }
        if (configSize > CONFIG_SIZE_LIMIT) {
            params.put("config_size_ex", String.valueOf(configSize));
        }
        ReportManager.getInstance().report(appId, params);
    }

    private void submitReport() {
        Map<String, String> params = new HashMap<>();
        params.put("appId", appId);
        params.put("update_time", updateTime);
        String exceptions = entries.isEmpty() ? null : getExceptions().toString();
        if (!TextUtils.isEmpty(exceptions)) {
            params.put("exception", exceptions);
        }
        if (configSize > CONFIG_SIZE_LIMIT) {
            params.put("config_size_ex", String.valueOf(configSize));
        }
        ReportManager.getInstance().report(appId, params);
    }

    private JSONArray getExceptions() {
        JSONArray array = new JSONArray();
        Iterator<Integer> it = entries.keySet().iterator();
        while (it.hasNext()) {
            ErrorEntry errorEntry = entries.get(it.next());
            try {
                // Copies the params into a new object and then adds ex_type, so a param named
                // ex_type is overwritten by the type; array order follows HashMap iteration, not
                // the order the types were added.
                JSONObject object = new JSONObject(errorEntry.params);
                object.put("ex_type", errorEntry.type);
                array.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Params for one error type; because params is a ConcurrentHashMap, a null key or value passed
     * to addExceptionParam throws NullPointerException.
     */
    final class ErrorEntry {
        Map<String, String> params;
        String type;

        ErrorEntry(String type, byte unused) {
            this(type);
        }

        private ErrorEntry(String type) {
            this.params = new ConcurrentHashMap<>();
            this.type = type;
        }

        private void putParam(String key, String value) {
            params.put(key, value);
        }
    }
}
