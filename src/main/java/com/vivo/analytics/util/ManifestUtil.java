/*
 * Reads the application element's manifest meta-data through the package manager.
 */
package com.vivo.analytics.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** The meta-data of the application element of the manifest. */
public final class ManifestUtil {
    private ManifestUtil() {
    }

    /** Null when there is none or it cannot be read. */
    public static Bundle readMetaData(Context context) {
        // No context (for example before init) returns null without touching the package manager.
        if (context == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Can itself be null when the manifest declares no meta-data.
            return info.metaData;
        } catch (Exception e) {
            LogUtil.e("ManifestUtil", e);
            return null;
        }
    }
}
