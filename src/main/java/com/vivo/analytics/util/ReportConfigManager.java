/*
 * Keeps one ReportConfig per app id in a process-wide singleton and refreshes those configs from
 * the server. syncConfigFromServer guards each app id with a refresh flag so only one request runs
 * at a time. It skips the request while the stored request interval has not passed, and otherwise
 * hands the reply to ConfigLoadCallback, which calls saveConfigResponse and clears the flag.
 * storeLocalConfig replaces an app's config from key-value pairs, and getConfig falls back to a
 * fresh default.
 */
package com.vivo.analytics.util;

import android.content.Context;

import com.vivo.analytics.http.HttpClient;
import com.vivo.analytics.monitor.MonitorManager;
import com.vivo.analytics.storage.ErrorReporter;
import com.vivo.analytics.upload.UploadManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class ReportConfigManager {
    private static final String TAG = "ReportConfigManager";
    private static final Object LOCK = new Object();
    /**
     * Because this is a ConcurrentHashMap, app ids and configs must be non-null; entries are
     * always replaced whole, never merged.
     */
    private Map<String, ReportConfig> configMap = new ConcurrentHashMap<String, ReportConfig>();
    private ReportConfigManager() {
    }

    private static final class InstanceHolder {
        private static final ReportConfigManager INSTANCE = new ReportConfigManager();
    }

    public static ReportConfigManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * appId must be non-null for the equals check. Only the default app id reads manifest values,
     * and any earlier config for appId is replaced.
     */
    public final void registerConfig(Context context, String appId) {
        ReportConfig config = new ReportConfig();
        if (appId.equals(AppIdUtil.getDefaultAppId())) {
            config.loadManifestConfig(context);
        }
        configMap.put(appId, config);
        ConfigStorage.getInstance(context).markUpdated(appId);
    }

    public final void reloadConfig(Context context, String appId) {
        // Clearing the flag first lets this sync start even if an earlier request has not reported
        // back; the interval check can still skip it.
        refreshStates.put(appId, false);
        CommonParamsUtil.refresh(context);
        syncConfigFromServer(context, appId);
        MonitorManager.getInstance().onConfigChanged(appId);
    }

    /**
     * Starts from a fresh ReportConfig, so manifest values loaded by registerConfig are not
     * carried over.
     */
    final void storeLocalConfig(String appId, HashMap<String, String> pairs) {
        LogUtil.i(TAG, "syncConfigToLocal:" + appId + "---Config:" + pairs.toString());
        LogUtil.i(TAG, "setConfig: " + appId);
        ReportConfig config = new ReportConfig();
        config.updateFromMap(pairs);
        configMap.put(appId, config);
    }

    Map<String, Boolean> refreshStates = new ConcurrentHashMap<String, Boolean>();     // 更新开始时改为true，结束后改为false；每次更新开始前判断，如果为true，就不进行更新

    /**
     * An unknown app id gets a new default config on each call, and that config is not stored.
     */
    public final ReportConfig getConfig(String appId) {
        ReportConfig config = configMap.get(appId);
        if (config == null) {
            return new ReportConfig();
        } else {
            return config;
        }
    }

    /**
     * 从服务器获取配置
     */
    public final void syncConfigFromServer(Context context, String appId) {
        if (context == null) {
            LogUtil.i(TAG, "syncConfigFromServer failed: null context");
            return;
        }
        // The check and set of the flag happen under LOCK so that two callers cannot both start a
        // request for the same app id.
        synchronized (LOCK) {
            Boolean refreshState = refreshStates.get(appId) == null ? false : refreshStates.get(appId);
            if (refreshState == true) {
                LogUtil.i(TAG, "syncConfigFromServer: isRefreshed");
                return;
            }

            refreshStates.put(appId, true);
        }
        LogUtil.i(TAG, "syncConfigFromServer: " + appId);
        long lastRequestTime = ConfigStorage.getInstance(context).getRequestTime(appId);


        // Using abs means a clock moved backwards does not end the wait. For example, a last
        // request 60,000 ms ago with an interval of 300,000 skips the request. The flag is reset
        // here because no callback will run.
        if (Math.abs(System.currentTimeMillis() - lastRequestTime) <= ConfigStorage.getInstance(context).getRequestInterval(appId)) {
            // do not request config frequently.
            LogUtil.i(TAG, "has already obtained config info in this periodic time !!!!");
            refreshStates.put(appId, false);
            return;
        }

        String configUrl = getConfig(appId).getConfigUrl();
        Map<String, String> params = CommonParamsUtil.create(appId);
        params.put("appId", appId);

        // ConfigLoadCallback clears the refresh flag on both success and failure.
        HttpClient.request(appId, context, configUrl, params, new ConfigLoadCallback(this, appId, context), UploadManager.FLAGS, false);
    }

    /**
     * The request time is stored before the response is saved, so the interval counts from this
     * reply. The same reporter is passed to saveResponse and reported only after markUpdated.
     */
    static void saveConfigResponse(Context context, String appId, JSONObject response) {
        long lastRequestTime = System.currentTimeMillis();
        LogUtil.i(TAG, "setLastRequestTime: ");
        ConfigStorage.getInstance(context).setRequestTime(appId, lastRequestTime);
        ErrorReporter reporter = new ErrorReporter(appId, String.valueOf(lastRequestTime), response);
        ConfigStorage.getInstance(context).saveResponse(appId, response, reporter);
        ConfigStorage.getInstance(context).markUpdated(appId);

        reporter.report();
    }

    private static long getLastRequestTime(Context context, String appId) {
        return ConfigStorage.getInstance(context).getRequestTime(appId);
    }

    private static void markRequestTimeNow(Context context, String appId) {
        ConfigStorage.getInstance(context).setRequestTime(appId, System.currentTimeMillis());
    }

    private static void setLastRequestTime(Context context, String appId, long requestTime) {
        LogUtil.i(TAG, "setLastRequestTime: ");
        ConfigStorage.getInstance(context).setRequestTime(appId, requestTime);
    }
}
