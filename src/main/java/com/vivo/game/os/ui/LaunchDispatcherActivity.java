/*
 * Handles a deep link carrying appId, channelInfo and extensible-info query parameters. It
 * launches the game with source deeplink-gamecard, start-up mode 2 and the menu on. When a
 * different game is active, it finishes that game's screen and routes through
 * GameProcessRestartActivity for a delayed relaunch; otherwise it relaunches directly. In both
 * cases it closes itself 500 ms later.
 */
package com.vivo.game.os.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.vivo.game.os.utils.LogUtils;

/**
 * 处理 deep link 启动游戏的分发 Activity
 */
public class LaunchDispatcherActivity extends GameBaseActivity {
    /**
     * Names of the query parameters looked up in the link.
     */
    private String appIdKey = "appId";
    private String channelInfoKey = "channelInfo";
    private String keepLiveKey = "keepLive";
    private String logTag = "LaunchDispatcherActivity";
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        if (null == intent) {
            finish();
            return;
        }
        Uri uri = intent.getData();
        if (uri != null) {
            String appId = uri.getQueryParameter(appIdKey);
            String channelInfo = uri.getQueryParameter(channelInfoKey);
            // The extensible info is looked up under the intent-extra key name, used here as a
            // query parameter name.
            String extensibleInfo = uri.getQueryParameter(GameActivity.EXTRA_EXTENSIBLE_INFO);
            // 已有其他游戏在运行时，先关闭它再重启
            if (LaunchStateHolder.getInstance().isActive() && !TextUtils.isEmpty(appId) && !TextUtils.equals(appId, LaunchStateHolder.getInstance().getGamePackage())) {
                // The restart path passes keep-live true and start-up mode 2.
                GameProcessRestartActivity.launchRestartWithStartUp(LaunchDispatcherActivity.this, appId, "deeplink-gamecard", channelInfo,
                    2, true, true, extensibleInfo);
                // Finishes the running game's screen while the restart screen waits out its 500
                // ms.
                if (null != LaunchStateHolder.getInstance().getActivity()) {
                    LaunchStateHolder.getInstance().getActivity().finish();
                }
                scheduleFinish();
            } else {
                // When no game is active, or it is the same one, the game is launched directly as
                // GameAL, whose CLEAR_TASK replaces any earlier instance. A link without an app id
                // launches nothing and leaves a running game alone.
                GameActivity.reLauncher(this, appId, "deeplink-gamecard", channelInfo,
                        2, true, extensibleInfo);
                scheduleFinish();
            }
        } else {
            LogUtils.e(logTag, "deep link data is null");
            finish();
        }

    }

    private void scheduleFinish() {
        // The delayed finish keeps this screen up briefly while the launch starts; onDestroy
        // cancels it if the screen goes first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }
}
