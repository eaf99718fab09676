/*
 * Fills one of two ViewStubs on the activity: a retry screen for a failed install or an upgrade
 * screen for an incompatible package. Both offer a back button that finishes the activity. The
 * retry screen also relaunches through GameProcessRestartActivity, and the upgrade screen asks the
 * SDK to check for an upgrade.
 */
package com.vivo.game.os.ui;

import android.app.Activity;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import com.vivo.game.os.R;
import com.vivo.hybrid.sdk.Hybrid;
import com.vivo.hybrid.sdk.Request;

/**
 * <p>Title: InstallErrorHelper</p>
 * <p>Description: 安装错误处理</p>
 */
class InstallErrorHelper {

    private Activity activity;

    InstallErrorHelper(Activity activity) {
        this.activity = activity;
    }

    void showInstallError(final String appId, final String channelInfo, final boolean isOpenMenu, final boolean keepLiveMode, final String sourceType, final String extensibleInfo) {
        if (!isActivityAlive()) {
            return;
        }
        ViewStub errorStub = activity.findViewById(R.id.minigame_vs_install_error);
        // Inflating a ViewStub replaces it in the layout, so this is meant to run once per
        // activity.
        View errorView = errorStub.inflate(); // 开始加载
        errorView.setVisibility(View.VISIBLE);

        View backButton = errorView.findViewById(R.id.minigame_tv_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        // Without an appId there is nothing to relaunch, so only the back button remains.
        if (TextUtils.isEmpty(appId)) {
            View refreshButton = errorView.findViewById(R.id.minigame_tv_refresh);
            refreshButton.setVisibility(View.GONE);
        } else {
            View refreshButton = errorView.findViewById(R.id.minigame_tv_refresh);
            refreshButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The restart activity gets the same launch arguments, and then this activity
                    // finishes.
                    GameProcessRestartActivity.launchRestart(activity, appId, sourceType, channelInfo, isOpenMenu, keepLiveMode, extensibleInfo);
                    finishActivity();
                }
            });
        }
    }

    void showIncompatibleError() {
        if (!isActivityAlive()) {
            return;
        }
        ViewStub stub = activity.findViewById(R.id.minigame_vs_install_incompatible);
        View upgradeView = stub.inflate(); // 开始加载
        upgradeView.setVisibility(View.VISIBLE);
        upgradeView.findViewById(R.id.minigame_tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
                // The back button on this screen also ends the whole process, not just the
                // activity.
                Process.killProcess(Process.myPid());
            }
        });

        Button upgradeBtn = upgradeView.findViewById(R.id.update_hybrid_btn);
        upgradeBtn.setText(R.string.game_compat_fail_update_btn_text);
        upgradeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A "checkUpgrade" request with byUser set to true, sent with no callback. The
                // activity stays open.
                Request request = new Request("checkUpgrade");
                request.addParam("byUser", true);
                Hybrid.execute(activity, request, null);
            }
        });
    }

    private boolean isActivityAlive() {
        // Checks only isFinishing, not whether the activity was destroyed.
        return activity != null && !activity.isFinishing();
    }

    private void finishActivity() {
        if (activity != null) {
            activity.finish();
        }
    }
}
