/*
 * Keeps a daily play-time total in a SharedPreferences file named by the caller. The key is
 * today's yyyy-MM-dd date plus a fixed suffix, so each day starts from zero and earlier days' keys
 * stay stored.
 */
package com.vivo.game.os.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Title: UsageTimeTracker</p>
 * <p>Description: 游玩时长统计</p>
 */
public class UsageTimeTracker {
    private static final String VIVO_GAME_TODAY_USED_TIME = "vivo_game_used_time";

    public static String getTodayDate() {
        Date date = new Date();
        // Uses the device's default time zone, so a session crossing midnight counts toward the
        // day on which addUsedTime runs.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    public static void addUsedTime(Context context, String spName, long timeMs) {
        final String key = getTodayDate() + VIVO_GAME_TODAY_USED_TIME;
        SharedPreferences sp = getUsagePrefs(context, spName);
        // A missing key reads as 0. For example, adding 60000 and then 30000 on the same day
        // stores 90000.
        long oldTime = sp.getLong(key, 0);
        sp.edit().putLong(key, oldTime + timeMs).apply();
    }

    /**
     * 返回游戏今日已经玩的时间
     */
    public static long getUsedTime(Context context, String spName) {
        final String key = getTodayDate() + VIVO_GAME_TODAY_USED_TIME;
        SharedPreferences sp = getUsagePrefs(context, spName);
        return sp.getLong(key, 0);
    }

    /**
     * Only fetching the preferences object is synchronized.
     */
    private static synchronized SharedPreferences getUsagePrefs(Context context, String spName) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }
}
