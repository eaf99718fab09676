/*
 * Waits 500 ms after creation, then relaunches the game described by its intent extras through
 * GameActivity.reLauncher and closes itself. Both static entry points build the same intent, but
 * only one includes a start-up mode; without it the relaunch uses mode 1. onDestroy cancels the
 * pending relaunch if the screen goes away first.
 */
package com.vivo.game.os.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.vivo.game.os.R;

/**
 * 重启游戏的中转 Activity，延迟后重新启动游戏并关闭自身
 */
public class GameProcessRestartActivity extends GameBaseActivity {
    /**
     * Created with the activity on its thread, so the delayed task runs there; onDestroy clears
     * and nulls it.
     */
    private Handler restartHandler = new Handler();

    /**
     * 启动
     *
     * @param context    context
     * @param appId      游戏 ID
     * @param sourceType 启动来源
     * @param channelInfo 渠道
     * @param isOpenMenu 是否开启菜单
     * @param isKeepLive 是否是保活模式
     * @param extensibleInfo 扩展信息
     */
    public static void launchRestart(Context context, String appId, String sourceType, String channelInfo, boolean isOpenMenu, boolean isKeepLive, String extensibleInfo) {
        // The intent sets no NEW_TASK flag, so the context must be able to start an activity
        // directly, such as an activity.
        Intent intent = new Intent(context, GameProcessRestartActivity.class);
        intent.putExtra(GameActivity.EXTRA_GAME_APP_ID, appId);
        intent.putExtra(GameActivity.EXTRA_CHANNEL_INFO, channelInfo);
        intent.putExtra(GameActivity.EXTRA_ISOPEN_MENU, isOpenMenu);
        intent.putExtra(GameActivity.EXTRA_SOURCE_TYPE, sourceType);
        intent.putExtra(GameActivity.EXTRA_KEEP_LIVE, isKeepLive);
        intent.putExtra(GameActivity.EXTRA_EXTENSIBLE_INFO, extensibleInfo);
        context.startActivity(intent);
    }

    /**
     * 启动
     *
     * @param context 启动者上下文
     * @param appId 游戏 ID
     * @param sourceType 启动来源
     * @param channelInfo 渠道
     * @param startUp 启动形式
     * @param isOpenMenu 是否开启菜单
     * @param isKeepLive 是否是保活模式
     * @param extensibleInfo 扩展信息
     */
    public static void launchRestartWithStartUp(Context context, String appId,
                                                String sourceType, String channelInfo,
                                                int startUp,
                                                boolean isOpenMenu, boolean isKeepLive,
                                                String extensibleInfo) {
        Intent intent = new Intent(context, GameProcessRestartActivity.class);
        intent.putExtra(GameActivity.EXTRA_GAME_APP_ID, appId);
        intent.putExtra(GameActivity.EXTRA_CHANNEL_INFO, channelInfo);
        intent.putExtra(GameActivity.EXTRA_ISOPEN_MENU, isOpenMenu);
        intent.putExtra(GameActivity.EXTRA_SOURCE_TYPE, sourceType);
        intent.putExtra(GameActivity.EXTRA_KEEP_LIVE, isKeepLive);
        // The start-up mode is passed on to reLauncher; for example, 2 selects GameAL when the
        // offscreen path is taken.
        intent.putExtra(GameActivity.EXTRA_START_UP, startUp);
        intent.putExtra(GameActivity.EXTRA_EXTENSIBLE_INFO, extensibleInfo);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        scheduleRestart();
    }

    private void scheduleRestart() {
        restartHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                if (null != intent) {
                    String appId = intent.getStringExtra(GameActivity.EXTRA_GAME_APP_ID);
                    String channelInfo = intent.getStringExtra(GameActivity.EXTRA_CHANNEL_INFO);
                    String sourceType = intent.getStringExtra(GameActivity.EXTRA_SOURCE_TYPE);
                    // Defaults match GameActivity: menu on and start-up mode 1.
                    boolean isOpenMenu = intent.getBooleanExtra(GameActivity.EXTRA_ISOPEN_MENU, true);
                    int startUp = intent.getIntExtra(GameActivity.EXTRA_START_UP, 1);
                    String extensibleInfo = intent.getStringExtra(GameActivity.EXTRA_EXTENSIBLE_INFO);
                    // Prevent-addiction is not carried in this intent; reLauncher reads it from
                    // ExperimentFlags.
                    GameActivity.reLauncher(GameProcessRestartActivity.this, appId, sourceType, channelInfo, startUp, isOpenMenu, extensibleInfo);
                    // No enter animation for the next screen, and the loading animation as this
                    // one exits.
                    overridePendingTransition(0, R.anim.minigame_loading_show);
                }
                // Finishes whether or not an intent was present, so the screen closes in both
                // cases.
                finish();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (restartHandler != null) {
            restartHandler.removeCallbacksAndMessages(null);
            restartHandler = null;
        }
    }


    /**
     * Same behaviour as its parent under a separate class name.
     */
    public static class GameProcessRestartAL extends GameProcessRestartActivity {


    }
}
