/*
 * Static accessors for three boolean launch settings stored in the "launchGameInfo"
 * SharedPreferences. Each setting has an int cache in memory, so storage is read at most once per
 * setting per process. Setters update the cache and then write in the background with apply.
 */
package com.vivo.game.os.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <p>Title: LaunchPrefs</p>
 * <p>Description: 存储启动游戏Activity设置行为</p>
 */
class LaunchPrefs {

    /**
     * 0 means not loaded yet. The other two caches use the same encoding.
     */
    private static int doubleBackCache; // 1: true 2: false
    private static int showBackIconCache;
    private static int excludeRecentsCache;

    static void setDoubleBackEnabled(Context context, boolean enable) {
        SharedPreferences pre = getPrefs(context);
        if (pre == null) {
            return;
        }
        SharedPreferences.Editor editor = pre.edit();
        if (editor == null) {
            return;
        }
        // The cache changes before apply writes, so readers in this process see the new value at
        // once.
        doubleBackCache = enable ? 1 : 2;
        editor.putBoolean("isDoubleBack", enable);
        editor.apply();
    }

    static boolean isDoubleBackEnabled(Context context) {
        SharedPreferences pre = getPrefs(context);
        if (pre == null) {
            return false;
        }
        // On the first read, a missing key gives false, the cache becomes 2, and this and later
        // calls return false.
        if (doubleBackCache <= 0) {
            boolean cached = pre.getBoolean("isDoubleBack", false);
            doubleBackCache = cached ? 1 : 2;
        }
        return doubleBackCache == 1;
    }

    static void setShowBackIcon(Context context, boolean show) {
        SharedPreferences pre = getPrefs(context);
        if (pre == null) {
            return;
        }

        SharedPreferences.Editor editor = pre.edit();
        if (editor == null) {
            return;
        }
        showBackIconCache = show ? 1 : 2;
        editor.putBoolean("isShowBackIcon", show);
        editor.apply();
    }

    static boolean isShowBackIcon(Context context) {
        SharedPreferences pre = getPrefs(context);
        if (pre == null) {
            return false;
        }
        if (showBackIconCache <= 0) {
            // Unlike the other two settings, this one defaults to true, so the icon shows when it
            // was never set.
            boolean cached = pre.getBoolean("isShowBackIcon", true);
            showBackIconCache = cached ? 1 : 2;
        }
        return showBackIconCache == 1;
    }

    static void setExcludeFromRecents(Context context, boolean exclude) {
        SharedPreferences pre = getPrefs(context);
        if (pre == null) {
            return;
        }

        SharedPreferences.Editor editor = pre.edit();
        if (editor == null) {
            return;
        }
        excludeRecentsCache = exclude ? 1 : 2;
        editor.putBoolean("isExcludeFromRecents", exclude);
        editor.apply();
    }

    static boolean isExcludeFromRecents(Context context) {
        SharedPreferences pre = getPrefs(context);
        if (pre == null) {
            return false;
        }
        if (excludeRecentsCache <= 0) {
            boolean cached = pre.getBoolean("isExcludeFromRecents", false);
            excludeRecentsCache = cached ? 1 : 2;
        }
        return excludeRecentsCache == 1;
    }

    private static SharedPreferences getPrefs(Context context) {
        // Once a cache is filled, values written by another process are not seen here until this
        // process restarts.
        return context.getSharedPreferences("launchGameInfo", Context.MODE_MULTI_PROCESS);
    }

}
