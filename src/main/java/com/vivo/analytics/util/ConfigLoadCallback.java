/*
 * Receives the reply to the configuration request started by
 * ReportConfigManager.syncConfigFromServer for one app id. A success is stored through
 * saveConfigResponse. Both success and failure reset that app's refresh flag to false so that a
 * later sync can start a new request.
 */
package com.vivo.analytics.util;

import android.content.Context;

import com.vivo.analytics.http.DataLoadListener;
import com.vivo.analytics.http.ErrorResult;

import org.json.JSONObject;

final class ConfigLoadCallback implements DataLoadListener {
    final ReportConfigManager manager;
    final String appId;
    final Context context;

    ConfigLoadCallback(final ReportConfigManager reportConfigManager, String appId, Context context) {
        this.manager = reportConfigManager;
        this.appId = appId;
        this.context = context;
    }

    @Override
    public final void onDataLoadFailed(ErrorResult error) {
        LogUtil.i("ReportConfigManager", "onDataLoadFailed() " + error.getErrorMessage());
        // Failure does not update the stored request time.
        manager.refreshStates.put(appId, false);
    }

    @Override
    public final void onDataLoadSucceeded(JSONObject response, long bytes) {
        LogUtil.i("ReportConfigManager", "onDataLoadSucceeded entity: " + response);
        ReportConfigManager.saveConfigResponse(context, appId, response);
        manager.refreshStates.put(appId, false);
    }
}
