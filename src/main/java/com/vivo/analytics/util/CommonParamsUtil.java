/*
 * Holds the application context and a snapshot map of the common request fields. init stores the
 * context and builds the snapshot, refresh rebuilds it, and getCommonParams or create hand out
 * copies. Until init runs, getContext returns null, and LocalConfig, AppIdUtil and getImei fall
 * back to their defaults.
 */
package com.vivo.analytics.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields that every report request carries (app, device and SDK), and the application context
 * that the SDK works with, set by init.
 */
public final class CommonParamsUtil {
    private static final String TAG = "CommonParamsUtil";
    /**
     * Volatile so that a context set by init on one thread is seen by reporting threads.
     */
    private static volatile Context sContext;
    /**
     * Replaced whole by refresh, never changed in place, so readers never see a half-filled map.
     */
    private static volatile Map<String, String> sParams = new HashMap<String, String>();

    private CommonParamsUtil() {
    }

    public static void init(Context context) {
        // A null context is ignored and leaves any earlier state as it was.
        if (context != null) {
            Context app = context.getApplicationContext();
            // The application context is kept when there is one, so no activity is held by this
            // static field.
            sContext = app != null ? app : context;
            refresh(sContext);
        }
    }

    static Context getContext() {
        return sContext;
    }

    /** Reads the fields again, for an app that was updated while running. */
    public static void refresh(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("sdkVersion", ReportConfig.VERSION);
        params.put("model", Build.MODEL);
        params.put("sysVersion", Build.VERSION.RELEASE);
        // With a null context, only the SDK version, model and system version are filled in.
        if (context != null) {
            params.put("pkgName", context.getPackageName());
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                params.put("appVersion", String.valueOf(info.versionName));
                params.put("appVersionCode", String.valueOf(info.versionCode));
            } catch (Exception e) {
                LogUtil.e(TAG, e);
            }
        }
        // The finished map is published in one assignment.
        sParams = params;
    }

    public static Map<String, String> getCommonParams() {
        // A copy, so callers may add request fields without touching the shared snapshot.
        return new HashMap<String, String>(sParams);
    }

    /** The common fields for a request of appId; the map is the caller's own. */
    public static Map<String, String> create(String appId) {
        // Each call returns a fresh copy of the same fields, whatever appId is.
        return getCommonParams();
    }

    /** The device id when the app may read it, else "". */
    public static String getImei(String appId) {
        Context context = sContext;
        try {
            // Before init the context is null, and the resulting exception also ends in the catch,
            // giving "".
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            LogUtil.i(TAG, "no imei for " + appId + ": " + e);
            return "";
        }
    }
}
