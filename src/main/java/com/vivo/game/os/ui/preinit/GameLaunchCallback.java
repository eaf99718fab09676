/*
 * Receives launch events from an OffscreenRenderManger, reports them as progress, success, failure
 * or reset on a PreInitHelper.RenderCallback, and drives the manager's next step. The constructor
 * registers this object as the manager's local callback. setProgressListener must be called before
 * any event arrives, since each reporting handler uses the listener without a null check. A normal
 * run goes onGameInited (progress 3, install requested), then onGameInstalled (progress 4, host
 * size set), then onGameCreated (success, then pause and stop).
 */
package com.vivo.game.os.ui.preinit;

import android.text.TextUtils;

import com.vivo.game.os.manger.OffscreenContract;
import com.vivo.game.os.manger.OffscreenContract.ActionType;
import com.vivo.game.os.manger.OffscreenRenderManger;

final class GameLaunchCallback implements OffscreenContract.LocalCallback, OffscreenContract.RemoteCallback {
    private int hostWidth;
    private int hostHeight;
    private OffscreenRenderManger renderManager;
    private PreInitHelper.RenderCallback progressListener;
    /**
     * Tracks whether a destroy has already been reported as a failure; onGameDestroy sets it to
     * true, and the GAME_SERVICE_DIFF_ID branch sets it back to false before killing the game.
     */
    private boolean destroyed = false;

    GameLaunchCallback(OffscreenRenderManger renderManager, int hostWidth, int hostHeight){
        this.hostWidth = hostWidth;
        this.hostHeight = hostHeight;
        this.renderManager = renderManager;
        this.renderManager.setLocalCallback(this);
    }

    void setProgressListener(PreInitHelper.RenderCallback progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void onPreviewInfo(String appId, String appName, String iconUrl, String orientation) {

    }

    @Override
    public void onGameInited() {
        renderManager.setLaunchMode(1);
        progressListener.onRenderProgress(3);
        renderManager.installGame();
    }

    @Override
    public void onGameInstalled(String appId, String appName, String iconUrl, String orientation) {
        progressListener.onRenderProgress(4);
        // Orders the host size to match the game: portrait passes the shorter side as width,
        // landscape the longer. For a 1080 by 2340 host, landscape gives setHostWidth(2340, 1080).
        // A non-empty orientation other than these two leaves the host size unset.
        if (!TextUtils.isEmpty(orientation)) {
            if ("portrait".equals(orientation)) {
                if (hostWidth < hostHeight) {
                    renderManager.setHostWidth(hostWidth, hostHeight);
                } else {
                    renderManager.setHostWidth(hostHeight, hostWidth);
                }
            } else if ("landscape".equals(orientation)) {
                if (hostWidth < hostHeight) {
                    renderManager.setHostWidth(hostHeight, hostWidth);
                } else {
                    renderManager.setHostWidth(hostWidth, hostHeight);
                }
            }
        } else {
            renderManager.setHostWidth(hostWidth, hostHeight);
        }
    }

    @Override
    public void onGameInstalledFailed(int errorCode, int installStatus) {
        if(errorCode == ActionType.GAME_ERROR_PACKAGE_UNAVAILABLE) {
            progressListener.onRenderFailed(errorCode);
        } else if(errorCode == ActionType.GAME_IS_ALIVE) {
            progressListener.onRenderSuccess();
            renderManager.onActivityPause();
        } else if (errorCode == ActionType.GAME_SERVICE_DIFF_ID) {
            // With the flag cleared, the next onGameDestroy reports a failure with
            // GAME_SERVICE_DIFF_ID instead of a reset.
            destroyed = false;
            renderManager.onActivityDestroy();
            renderManager.killGame();
        } else {
            progressListener.onRenderFailed(errorCode);
        }
    }

    @Override
    public void onGameCreated() {
        progressListener.onRenderSuccess();
        renderManager.onActivityPause();
        renderManager.onActivityStop();
    }

    @Override
    public void onGameRuntimeException(Exception e) {

    }

    @Override
    public void onSnapshotCb() {

    }

    @Override
    public void onGameDestroy() {
        if(!destroyed) {
            destroyed = true;
            progressListener.onRenderFailed(ActionType.GAME_SERVICE_DIFF_ID);
        } else {
            progressListener.onRenderReset();
        }
    }
}
