/*
 * Reports whether a network is connected, and its type, from the connectivity service's active
 * network.
 */
package com.vivo.analytics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The active network, as the connectivity service reports it. */
public final class NetworkUtil {
    private NetworkUtil() {
    }

    public static boolean isNetworkAvailable(Context context) {
        // Connected means any connected network type, not only Wi-Fi.
        return getNetworkType(context) != -1;
    }

    /** -1 without a connected network, else its ConnectivityManager.TYPE_* (1 is Wi-Fi). */
    public static int getNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service and no active network are both read as no network.
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is still connecting, or is disconnected, counts as -1.
            return info != null && info.isConnected() ? info.getType() : -1;
        } catch (Exception e) {
            LogUtil.e("NetworkUtil", e);
            return -1;
        }
    }
}
