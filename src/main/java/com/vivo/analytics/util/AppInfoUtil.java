/*
 * Picks the version name that the self statistics send, telling the SDK's own report id apart from
 * the host app's.
 */
package com.vivo.analytics.util;

import android.content.Context;

import com.vivo.analytics.VivoDataReport;

/** Version names for the self statistics. */
public final class AppInfoUtil {
    private AppInfoUtil() {
    }

    /** The SDK's version for the SDK's own report id, else the host app's version name. */
    public static String getAppVersion(String appId) {
        // The SDK's own id reports the SDK's version rather than that of the app embedding it.
        if (VivoDataReport.SDK_APP_ID.equals(appId)) {
            return ReportConfig.VERSION;
        }
        Context context = CommonParamsUtil.getContext();
        // Any failure, including no context before init, gives "" rather than an exception.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
