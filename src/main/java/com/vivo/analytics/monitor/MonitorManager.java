/*
 * Reacts to a config change of an app id by asking for an upload, which replaces any upload
 * waiting for that id.
 */
package com.vivo.analytics.monitor;

import com.vivo.analytics.upload.UploadManager;
import com.vivo.analytics.util.LogUtil;

/** Watches config changes: an app's stored events are uploaded again under its new config. */
public final class MonitorManager {
    private static final MonitorManager INSTANCE = new MonitorManager();

    private MonitorManager() {
    }

    public static MonitorManager getInstance() {
        return INSTANCE;
    }

    public void onConfigChanged(String appId) {
        LogUtil.i("MonitorManager", "config changed: " + appId);
        // uploadNow reads the config only when it runs, so the batch uses the new URLs and sizes.
        UploadManager.getInstance().upload(appId);
    }
}
