/*
 * Static entry point for host code. It holds the remote resources for the process and starts a
 * game from a JSON string. It also reads and writes, through LaunchPrefs, the preferences for
 * double back, the in-game back icon and recents exclusion. GameActivity reads the double-back and
 * recents preferences when launching and on back presses.
 */
package com.vivo.game.os.ui;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONObject;

public class GameRuntime {
    /**
     * Shared by the whole process; null until setWithPluginResources is called.
     */
    private static Resources resources;

    /**
     * 获取远端资源
     *
     * @return 远端资源
     */
    static Resources getPluginResources() {
        return resources;
    }

    /**
     * 设置远端资源
     *
     * @param resources 远端资源
     */
    public static void setWithPluginResources(final Resources resources) {
        GameRuntime.resources = resources;
    }

    /**
     * 启动游戏
     *
     * @param context 上下文
     * @param param   json格式
     *                "appId":游戏ID
     *                "sourceType":启动方式
     *                "channelInfo":渠道
     *                "isOpenMenu":是否开启菜单
     *                "extensibleInfo":扩展信息
     *                "isOnlyPreventAddiction":是否仅防沉迷
     */
    public static void launcher(Context context, String param) {
        try {
            // Malformed JSON throws here and is only printed; no game starts.
            JSONObject json = new JSONObject(param);
            // Missing keys become empty strings, and an empty appId ends in GameActivity's
            // empty-id toast.
            String appId = json.optString("appId");
            String sourceType = json.optString("sourceType");
            String channelInfo = json.optString("channelInfo");
            boolean isOpenMenu = json.optBoolean("isOpenMenu", false);
            String extensibleInfo = json.optString("extensibleInfo");
            boolean isOnlyPreventAddiction = json.optBoolean("isOnlyPreventAddiction", false);
            // Always uses start-up mode 1, so this path never selects GameAL.
            GameActivity.launcher(context, appId, sourceType, channelInfo, 1, isOpenMenu, extensibleInfo, isOnlyPreventAddiction);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置返回键是否需要双击才退出游戏
     */
    public static void setIsDoubleBack(Context context, boolean isDoubleBack) {
        LaunchPrefs.setDoubleBackEnabled(context, isDoubleBack);
    }

    /**
     * 设置是否显示游戏内返回按钮
     */
    public static void setIsShowBackIcon(Context context, boolean isShowBackIcon) {
        LaunchPrefs.setShowBackIcon(context, isShowBackIcon);
    }

    /**
     * 设置是否在最近任务中隐藏
     */
    public static void setIsExcludeFromRecents(Context context, boolean isExcludeFromRecents) {
        LaunchPrefs.setExcludeFromRecents(context, isExcludeFromRecents);
    }


    /**
     * 返回键是否需要双击才退出游戏
     */
    public static boolean isDoubleBack(Context context) {
        return LaunchPrefs.isDoubleBackEnabled(context);
    }

    /**
     * 游戏内返回按钮是否显示
     */
    public static boolean isShowBackIcon(Context context) {
        return LaunchPrefs.isShowBackIcon(context);
    }

    /**
     * 是否在最近任务中隐藏
     */
    public static boolean isExcludeFromRecents(Context context) {
        return LaunchPrefs.isExcludeFromRecents(context);
    }

}
