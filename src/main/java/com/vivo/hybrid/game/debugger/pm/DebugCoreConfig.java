/*
 * Parses a JSON string holding a "server" value and a "cores" array into a config. Any JSON
 * failure yields an empty config instead of an exception.
 */
package com.vivo.hybrid.game.debugger.pm;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of game core
 */
public class DebugCoreConfig {

    private static final String TAG = "DebugCoreConfig";

    private static final String KEY_SERVER = "server";
    private static final String KEY_CORES = "cores";

    private String mServer;
    /**
     * Initialised so that an empty() config still returns a non-null list, while mServer stays
     * null there.
     */
    private List<DebugCore> mCores = new ArrayList<>();

    /**
     * A missing server, a missing cores array or invalid JSON falls back to empty(). A bad entry
     * inside cores does not fail here, because DebugCore.parse then returns an empty list.
     */
    public static DebugCoreConfig parse(String config) {
        try {
            JSONObject jsonObject = new JSONObject(config);
            DebugCoreConfig coreConfig = new DebugCoreConfig();
            coreConfig.mServer = jsonObject.getString(KEY_SERVER);
            coreConfig.mCores = DebugCore.parse(jsonObject.getJSONArray(KEY_CORES));
            return coreConfig;
        } catch (JSONException e) {
            Log.e(TAG, "Fail to parse debug core config", e);
            return DebugCoreConfig.empty();
        }
    }

    public static DebugCoreConfig empty() {
        return new DebugCoreConfig();
    }

    public String getServer() {
        return mServer;
    }

    public List<DebugCore> getCores() {
        return mCores;
    }
}
