/*
 * Turns a JSON array of core entries into DebugCore objects, each holding a package name, a
 * version code and a platform version range. parse is the only place the fields are set, and the
 * getters only read them. DebugCoreConfig.parse calls it for its "cores" array.
 */
package com.vivo.hybrid.game.debugger.pm;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Game core info
 */
public class DebugCore {

    private static final String TAG = "DebugCore";

    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_VERSION_CODE = "versionCode";
    private static final String KEY_PLATFORM_VERSION_CODE = "platformVersionCode";
    private static final String KEY_MAX_PLATFORM_VERSION_CODE = "maxPlatformVersionCode";

    private String mPackageName;
    private int mVersionCode;
    private int mPlatformVersionCode;
    /**
     * When the key is absent, parse sets this to Integer.MAX_VALUE, so a missing maximum compares
     * above any real version code.
     */
    private int mMaxPlatformVersionCode;

    /**
     * A null or empty array returns an immutable empty list. One non-object entry, or one missing
     * packageName, versionCode or platformVersionCode, aborts the whole loop and discards entries
     * already read: three entries with the second lacking versionCode give an empty list.
     */
    public static List<DebugCore> parse(JSONArray jsonArray) {
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                List<DebugCore> cores = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    DebugCore core = new DebugCore();
                    core.mPackageName = jsonObject.getString(KEY_PACKAGE_NAME);
                    core.mVersionCode = jsonObject.getInt(KEY_VERSION_CODE);
                    core.mPlatformVersionCode = jsonObject.getInt(KEY_PLATFORM_VERSION_CODE);
                    core.mMaxPlatformVersionCode = jsonObject.optInt(KEY_MAX_PLATFORM_VERSION_CODE, Integer.MAX_VALUE);
                    cores.add(core);
                }
                return cores;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Fail to parse debug core", e);
        }
        return Collections.emptyList();
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public int getPlatformVersionCode() {
        return mPlatformVersionCode;
    }

    public int getMaxPlatformVersionCode() {
        return mMaxPlatformVersionCode;
    }
}
