/*
 * Runs the game screen's close, back and menu controls and the exit flow. GameLaunchCallback
 * builds it with the activity and calls updateParams once the game is installed. It calls setup
 * once the game is created or its install fails. exit either finishes the activity at once or asks
 * the hybrid SDK to show an exit dialog, and that dialog's reply can finish the activity or open a
 * QuitShortcutDialog. That dialog's buttons make a second SDK call and then finish. After the
 * shortcut dialog has been shown, the shortcutShown flag makes later exits finish straight away.
 */
package com.vivo.game.os.ui;

import android.view.View;

import com.vivo.game.os.R;
import com.vivo.game.os.ui.dialog.GameMenuDialog;
import com.vivo.game.os.ui.dialog.QuitShortcutDialog;
import com.vivo.game.os.ui.dialog.ResponseParser;
import com.vivo.game.os.utils.FeatureUtil;
import com.vivo.game.os.utils.HybridUtil;
import com.vivo.game.os.utils.LogUtils;
import com.vivo.hybrid.sdk.Hybrid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Title: CloseController</p>
 * <p>Description: 退出游戏对话框处理</p>
 */
class CloseController {

    /**
     * Read only by the warning logged when the SDK reply cannot be parsed.
     */
    private String tag = "CloseViewHandler";

    /**
     * Game details passed to the menu dialog, the shortcut dialog and every SDK exit call. setup
     * or updateParams sets them, and they stay null until one of those runs.
     */
    private String appId;
    private String orientation;
    private String gameName;
    private String iconUrl;
    private String channelInfo;

    /**
     * Passed on to the SDK exit calls. The menu dialog instead uses the value captured when setup
     * last ran.
     */
    private boolean keepLiveMode;

    /**
     * Any of these three views is null when the layout lacks its id, so setup checks each one
     * before using it.
     */
    private View closeButton;
    private View closeTextView;
    private View menuView;
    private GameMenuDialog dialog;
    private QuitShortcutDialog shortcutDialog;

    private GameActivity activity;

    /**
     * Set once the shortcut dialog is shown and never cleared, so each later exit call skips the
     * SDK dialog and finishes.
     */
    private boolean shortcutShown;

    CloseController(GameActivity activity) {
        this.activity = activity;
        closeButton = activity.findViewById(R.id.minigame_close);
        closeTextView = this.activity.findViewById(R.id.minigame_tv_close);
        menuView = this.activity.findViewById(R.id.minigame_tv_menu);
    }

    /**
     * setup may run several times from different launch paths. Each run overwrites the stored
     * details and replaces the click listeners.
     */
    void setup(boolean showMenuButton, String appId, String orientation, String gameName, String iconUrl, final String channelInfo, final boolean keepLiveMode) {
        this.appId = appId;
        this.orientation = orientation;
        this.gameName = gameName;
        this.iconUrl = iconUrl;
        this.channelInfo = channelInfo;
        this.keepLiveMode = keepLiveMode;
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
            // Anything other than "landscape", null included, gets extra top padding when
            // FeatureUtil.isHoleScreen reports true.
            if (!"landscape".equals(this.orientation) && FeatureUtil.isHoleScreen()) {
                closeButton.setPadding(0, activity.getResources().getDimensionPixelSize(R.dimen.padding16), 0, 0);
            }
        }
        if (closeTextView != null) {
            closeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            });
            // The stored preference defaults to true, so the close text is shown unless it was
            // turned off.
            boolean show = LaunchPrefs.isShowBackIcon(activity);
            closeTextView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        // The menu appears only when the caller asks for it and the launcher check passes. In
        // every other case an existing menu view is hidden.
        if (showMenuButton && menuView != null && HybridUtil.isSupportCheckLauncherType(activity)) {
            menuView.setVisibility(View.VISIBLE);
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fields are read through CloseController.this at click time, so a menu opened
                    // after updateParams gets the newer name, icon and orientation.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        // An open menu is dismissed before a new one is built, so only one menu
                        // dialog is held at a time.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        dialog = new GameMenuDialog(activity, CloseController.this.appId,
                                CloseController.this.gameName, CloseController.this.orientation, CloseController.this.iconUrl, CloseController.this.channelInfo, keepLiveMode);
                        dialog.setExitListener(new GameMenuDialog.OnExitListener() {
                            @Override
                            public void onExit() {
                                finishActivity();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        } else if (menuView != null) {
            menuView.setVisibility(View.GONE);
        }
    }

    /**
     * exit finishes at once if the shortcut dialog was already shown, if isReported is false, or
     * if the SDK support check fails. Only when isReported is true, shortcutShown is false and
     * support is reported does it go to the SDK exit dialog.
     */
    void exit(boolean isReported) {
        if (shortcutShown || !isReported || !HybridUtil.isSupport1400Type(activity)) {
            finishActivity();
            return;
        }
        show1400ExitDialog();
    }

    private void show1400ExitDialog() {
        // The callback finishes the activity on any non-zero code. On code 0 it parses msg as JSON
        // and branches on responseCode.
        HybridUtil.showExitDialog(activity, appId, gameName, iconUrl, 1, false, channelInfo, keepLiveMode, new Hybrid.Callback() {
            @Override
            public void callback(int code, String msg) {
                if (code == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        int responseCode = ResponseParser.getInt(jsonObject, "responseCode");
                        // With responseCode 2 the activity finishes, and with 3 responseData is
                        // read as the type for the shortcut dialog. Any other value leaves the
                        // game running.
                        switch (responseCode) {
                            case 2:
                                finishActivity();
                                break;
                            case 3:
                                int type = ResponseParser.getInt(jsonObject, "responseData");
                                showShortcutDialog(type);
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        LogUtils.w(tag, "game card shortcut install json exception");
                    }
                } else {
                    finishActivity();
                }
            }
        });
    }

    private void finishActivity() {
        // Several paths here can reach finish, so an activity that is already finishing or
        // destroyed is left alone.
        if (isActivityGone()) {
            return;
        }
        activity.finish();
    }

    private boolean isActivityGone() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Does not show anything, and returns false, when the activity is gone or a shortcut dialog is
     * already showing.
     */
    private boolean showShortcutDialog(int type) {
        if (isActivityGone()) {
            return false;
        }
        if (shortcutDialog != null && shortcutDialog.isShowing()) {
            return false;
        }
        shortcutDialog = new QuitShortcutDialog(activity, orientation, appId, type);
        shortcutDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm passes the checkbox state to the SDK. The activity closes only if that
                // call reports code 0.
                showExitDialogAndFinish(shortcutDialog.isChecked());
            }
        });
        shortcutDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel makes the SDK call only when the box is checked, ignores its reply, and
                // then dismisses the dialogs and finishes without waiting.
                onShortcutChoice(shortcutDialog.isChecked());
            }
        });
        shortcutDialog.setTitle(activity.getString(R.string.minigame_dlg_shortcut_title_name, gameName));
        shortcutDialog.setMessage(activity.getString(R.string.minigame_dlg_shortcut_message_name, gameName));
        shortcutDialog.show();
        // Set only after show, so an exit during a failed early return still goes through the SDK
        // flow.
        shortcutShown = true;
        return true;
    }

    private void onShortcutChoice(boolean isChecked) {
        if (isChecked) {
            HybridUtil.showExitDialog(activity, appId, gameName, iconUrl, 2, true, channelInfo, keepLiveMode, new Hybrid.Callback() {
                @Override
                public void callback(int code, String msg) {

                }
            });
        }
        dismissDialogs();
        finishActivity();
    }

    private void showExitDialogAndFinish(boolean isChecked) {
        HybridUtil.showExitDialog(activity, appId, gameName, iconUrl, 3, isChecked, channelInfo, keepLiveMode, new Hybrid.Callback() {
            @Override
            public void callback(int code, String msg) {
                if (code == 0) {
                    dismissDialogs();
                    finishActivity();
                }
            }
        });
    }

    /**
     * A reference is cleared only when its dialog is still showing. A dialog that was already
     * dismissed keeps its reference.
     */
    private void dismissDialogs() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        if (shortcutDialog != null && shortcutDialog.isShowing()) {
            shortcutDialog.dismiss();
            shortcutDialog = null;
        }
    }

    /**
     * Updates the same details as setup but leaves the views alone. Dialogs opened afterwards use
     * these values.
     */
    void updateParams(String appId, String orientation, String gameName, String iconUrl, final String channelInfo, final boolean keepLiveMode) {
        this.appId = appId;
        this.orientation = orientation;
        this.gameName = gameName;
        this.iconUrl = iconUrl;
        this.channelInfo = channelInfo;
        this.keepLiveMode = keepLiveMode;
    }

}
