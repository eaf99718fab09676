/*
 * Reads the host app's report id from the manifest meta-data through ManifestUtil, using the
 * context that CommonParamsUtil.init stored.
 */
package com.vivo.analytics.util;

import android.os.Bundle;

/** The host app's report id, manifest meta-data com.vivo.analytics.AppId. */
public final class AppIdUtil {
    private AppIdUtil() {
    }

    /** "" when the manifest names none. */
    public static String getDefaultAppId() {
        Bundle metaData = ManifestUtil.readMetaData(CommonParamsUtil.getContext());
        // A missing bundle (no context yet, or unreadable manifest) and a missing key both fall
        // through to "".
        Object appId = metaData == null ? null : metaData.get(ReportConfig.APP_ID_KEY);
        // String.valueOf keeps a number-typed meta-data value usable, so an id of 123 becomes
        // "123".
        return appId == null ? "" : String.valueOf(appId);
    }
}
