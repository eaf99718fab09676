/*
 * Receives the render manager's launch events and drives the loading view, screen orientation,
 * close controls and error screens. The constructor registers this object and starts loading at
 * 10. The progress value goes to 50 at init, when install is also requested, and 70 at preview. At
 * install it goes to 99, when the game details are also cached. On creation it hides the
 * container, sets up the close controls and resumes the remote game. onGameDestroy finishes the
 * activity, or restarts it after a GAME_SERVICE_DIFF_ID failure.
 */
package com.vivo.game.os.ui;

import android.text.TextUtils;
import android.widget.Toast;

import com.vivo.game.os.R;
import com.vivo.game.os.manger.OffscreenContract;
import com.vivo.game.os.manger.OffscreenContract.ActionType;
import com.vivo.game.os.manger.OffscreenRenderManger;

/**
 * <p>Title: GameLaunchCallback</p>
 * <p>Description: 游戏启动业务逻辑回调</p>
 */
public class GameLaunchCallback implements OffscreenContract.LocalCallback, OffscreenContract.RemoteCallback {

    private GameActivity activity;

    private OffscreenRenderManger renderManager;

    private LoadingView loadingView;
    private CloseController closeHandler;
    private InstallErrorHelper installErrorHandler;

    private final boolean isOpenMenu;
    private final String channel;
    private final String sourceType;
    private String extInfo;
    private String orientation; // cache the orientation
    private String appId; // cache the AppId
    private String gameName; // cache the gameName
    private String iconUrl; // cache the icon URL
    /**
     * Set only in the general install-failure branch. It is package-visible, and this file never
     * reads it.
     */
    boolean isLoadFailed;
    /**
     * Cleared only for GAME_SERVICE_DIFF_ID, so the next onGameDestroy restarts the activity
     * instead of finishing it. That call then sets the flag back to true.
     */
    private boolean shouldFinish = true;

    GameLaunchCallback(GameActivity activity, OffscreenRenderManger renderManager, boolean isOpenMenu, String channel,
                       String sourceType, String extInfo) {
        this.activity = activity;
        this.renderManager = renderManager;
        // The manager sends its local launch events to this object from this point on.
        this.renderManager.setLocalCallback(this);
        // The flag is read once here, so changing it later does not affect this launch.
        if (ExperimentFlags.getInstance().isEnabled()) {
            loadingView = new ContainerLoadingView(activity);
        } else {
            loadingView = new ProgressLoadingView(activity);
        }
        closeHandler = new CloseController(activity);
        installErrorHandler = new InstallErrorHelper(activity);
        loadingView.showLoading();
        loadingView.setProgress(10);
        this.isOpenMenu = isOpenMenu;
        this.channel = channel;
        // Starts from the activity's id and is replaced by the package name that comes with
        // preview or install.
        this.appId = this.activity.mAppId;
        this.sourceType = sourceType;
        this.extInfo = extInfo;
    }

    @Override
    public void onGameInited() {
        logEvent("onGameInited");
        renderManager.setLaunchMode(-1);
        renderManager.sendExtensibleInfo("union_ext_info", extInfo);
        loadingView.setProgress(50);
        renderManager.installGame();
    }

    @Override
    public void onPreviewInfo(String pkg, String title, String iconUrl, String direction) {
        logEvent("onPreviewInfo");
        loadingView.setProgress(70);
        appId = pkg;
        // A null or empty direction is treated as "portrait".
        String screenOrientation = TextUtils.isEmpty(direction) ? "portrait" : direction;
        activity.configScreen(screenOrientation);
        loadingView.onFinished();
    }

    @Override
    public void onGameInstalled(String pkg, String title, String iconUrl, String direction) {
        logEvent("onGameInstalled");
        loadingView.setProgress(99);
        appId = pkg;
        orientation = TextUtils.isEmpty(direction) ? "portrait" : direction;
        gameName = title;
        this.iconUrl = iconUrl;
        activity.configScreen(orientation);
        loadingView.showContainer();
        closeHandler.updateParams(appId, orientation, gameName, this.iconUrl, channel, renderManager.isRealKeepLiveMode());
    }

    @Override
    public void onGameInstalledFailed(int errCode, int srvErrCode) {
        // Each failure code gets its own handling. Any code not listed below counts as a load
        // failure and shows the retry screen.
        if (errCode == ActionType.GAME_ERROR_PACKAGE_UNAVAILABLE) {
            showToast(activity.getString(R.string.minigame_sold_out));
            activity.finish();
        } else if (errCode == ActionType.GAME_IS_ALIVE) {
            // A game that is already alive is handled as if it had just been created.
            onGameCreated();
        } else if (errCode == ActionType.GAME_SERVICE_DIFF_ID) {
            shouldFinish = false;
            // shouldFinish is cleared before the kill, so the destroy event that follows restarts
            // the activity.
            renderManager.killGame();
        } else if (errCode == ActionType.PACKAGE_INCOMPATIBLE) {
            // The close controls are set up first so the error screen still has working exits. The
            // name and orientation may still be null if install never reported.
            closeHandler.setup(isOpenMenu, appId, orientation, gameName, iconUrl, channel, renderManager.isRealKeepLiveMode());
            installErrorHandler.showIncompatibleError();
        } else {
            isLoadFailed = true;
            closeHandler.setup(isOpenMenu, appId, orientation, gameName, iconUrl, channel, renderManager.isRealKeepLiveMode());
            installErrorHandler.showInstallError(appId, activity.mChannelInfo, isOpenMenu, renderManager.isRealKeepLiveMode(), sourceType, extInfo);
        }
    }

    @Override
    public void onGameRuntimeException(Exception e) {
    }

    @Override
    public void onSnapshotCb() {
        logEvent("onSnapshotCb");
    }

    @Override
    public void onGameCreated() {
        logEvent("onGameCreated");
        activity.mIsGameCreated = true;
        loadingView.hideContainer();
        closeHandler.setup(isOpenMenu, appId, orientation, gameName, iconUrl, channel, renderManager.isRealKeepLiveMode());
        loadingView.setProgress(100);
        // The remote game is told focus, start and resume in that order once creation completes.
        activity.callRemoteWindowFocusChanged(true);
        activity.callRemoteStart();
        activity.callRemoteResume();
    }

    @Override
    public void onGameDestroy() {
        if (activity == null) {
            return;
        }
        if (shouldFinish) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        } else {
            shouldFinish = true;
            activity.start();
        }
    }

    private void showToast(String title) {
        Toast.makeText(activity.getApplicationContext(), title, Toast.LENGTH_SHORT).show();
    }

    /**
     * Does nothing when no close controller exists.
     */
    void onExit(boolean isReported) {
        if (closeHandler != null) {
            closeHandler.exit(isReported);
        }
    }

    private void logEvent(String evt) {
    }
}
