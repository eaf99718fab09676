/*
 * Holds the debug core config in a volatile field. initialize resets it to empty, then a
 * background fetch replaces it, so readers on any thread see either the empty config or the loaded
 * one. getDebugCore scans the cores in config order and returns the first whose range holds the
 * version.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.hybrid.game.debugger.pm.DebugCore;
import com.vivo.hybrid.game.debugger.pm.DebugCoreConfig;

import java.io.IOException;

/**
 * The debug cores of the update server (PATH_CONFIG), loaded at the app's start, and the one that
 * serves a platform version.
 */
public class DebugCoreManager {
    private static final String TAG = "DebugCoreManager";
    public static final String PATH_CONFIG = "/debugger/debugcore";

    private static final DebugCoreManager sInstance = new DebugCoreManager();

    private volatile DebugCoreConfig mConfig = DebugCoreConfig.empty();

    public static DebugCoreManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        // Reset first, so a missing server or a failed fetch leaves no cores from an earlier
        // initialize.
        mConfig = DebugCoreConfig.empty();
        final String server = PreferenceUtils.getUpdateServer(context);
        if (TextUtils.isEmpty(server)) {
            Log.i(TAG, "no update server, no debug cores");
            return;
        }
        WorkerThread.run(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed fetch keeps the empty config; a parsed result replaces it whole.
                    mConfig = DebugCoreConfig.parse(HttpUtils.get(server + PATH_CONFIG));
                } catch (IOException e) {
                    Log.e(TAG, "Fail to load debug core config", e);
                }
            }
        });
    }

    /** The debug server that the config names, or null. */
    public String getServer() {
        return mConfig.getServer();
    }

    /** The first core whose platform versions cover the given one, or null. */
    public DebugCore getDebugCore(int platformVersion) {
        for (DebugCore core : mConfig.getCores()) {
            // Both ends are inclusive; e.g. a core from 1070 to 1090 serves 1070 and 1090 but not
            // 1091, and the earlier of two overlapping cores wins.
            if (platformVersion >= core.getPlatformVersionCode()
                    && platformVersion <= core.getMaxPlatformVersionCode()) {
                return core;
            }
        }
        return null;
    }
}
