/*
 * Shows a quit confirmation dialog with a title, a message, a checkbox and confirm and cancel
 * buttons. Each button sends a trace carrying the checkbox state and then calls a listener the
 * caller supplied. Title and message must be set before the first show(), because onCreate copies
 * them into the views only once; listeners are read at click time and can be set at any point. The
 * back key is swallowed, so the dialog closes only when a listener dismisses it or the user
 * touches outside it. Window setup and the show() sequence match the game menu dialog, with bottom
 * padding from dimension resources in both orientations.
 */
package com.vivo.game.os.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vivo.game.os.R;
import com.vivo.game.os.manger.OffscreenRenderManger;
import com.vivo.game.os.ui.GameActivity;
import com.vivo.game.os.utils.ImmersiveUtil;

import java.util.HashMap;
import java.util.Map;

public class QuitShortcutDialog extends Dialog {

    private GameActivity activity;
    private View contentView;
    /**
     * Assigned in bindViews; if the layout has no checkbox it stays null, and isChecked then
     * returns false.
     */
    private CheckBox checkBox;
    private String title;
    private String message;
    private View.OnClickListener confirmListener;
    private View.OnClickListener cancelListener;
    private String orientation;
    private String gamePkg;
    /**
     * Sent as the times field with both button traces; the dialog never changes it.
     */
    private int times;


    public QuitShortcutDialog(GameActivity activity, String orientation, String gamePkg, int times) {
        super(activity, R.style.GameBottomDialogStyle);
        this.activity = activity;
        this.orientation = orientation;
        this.gamePkg = gamePkg;
        this.times = times;

        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            // Landscape centres the window horizontally at the bottom with padding30; portrait
            // docks it at the bottom with padding50; both use the same animation.
            if ("landscape".equals(orientation)) {
                int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding30);
                window.getDecorView().setPadding(0, 0, 0, padding);
                window.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                window.setAttributes(lp);
                window.setWindowAnimations(R.style.GameDialogAnimationStyle);
            } else {
                int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding50);
                window.getDecorView().setPadding(0, 0, 0, padding);
                lp.gravity = Gravity.BOTTOM;
                window.setAttributes(lp);
                window.setWindowAnimations(R.style.GameDialogAnimationStyle);
            }

        }
    }

    /**
     * This String overload only stores the text for bindViews; unlike
     * Dialog.setTitle(CharSequence), it does not set a window title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ("landscape".equals(this.orientation)) {
            contentView = getLayoutInflater().inflate(R.layout.minigame_quit_shortcut_dialog_landscape, null);
        } else {
            contentView = getLayoutInflater().inflate(R.layout.minigame_quit_shortcut_dialog, null);
        }

        setContentView(contentView);
        bindViews();
    }

    /**
     * Because super is not called, the back key leaves the dialog open; touching outside still
     * cancels it because of setCanceledOnTouchOutside(true).
     */
    @Override
    public void onBackPressed() {
        //拦截返回键
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ImmersiveUtil.exitImmersiveMode(getWindow());
    }

    @Override
    public void show() {

        Window window = getWindow();
        if (window == null) {
            return;
        }

        // 展示期间不获取焦点，展示完成后再恢复
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        reportDialogShow();

        super.show();

        ImmersiveUtil.exitImmersiveMode(getWindow());

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Every view is null-checked, so a layout missing a view just skips that part; a title or
     * message that was never set shows as empty text.
     */
    private void bindViews() {

        TextView titleView = contentView.findViewById(R.id.quit_shortcut_title);
        TextView messageView = contentView.findViewById(R.id.quit_shortcut_message);
        checkBox = contentView.findViewById(R.id.quit_shortcut_checkbox);
        Button confirmBtn = contentView.findViewById(R.id.quit_shortcut_confirm);
        Button cancelBtn = contentView.findViewById(R.id.quit_shortcut_cancel);

        if (titleView != null) {
            titleView.setText(title);
        }

        if (messageView != null) {
            messageView.setText(message);
        }

        if (confirmBtn != null) {
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox state is read at click time and sent before the caller's
                    // listener runs; neither button dismisses the dialog, so the listener has to
                    // do that.
                    reportConfirmClick(isChecked());

                    if (confirmListener != null) {
                        confirmListener.onClick(v);
                    }
                }
            });
        }

        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reportCancelClick(isChecked());

                    if (cancelListener != null) {
                        cancelListener.onClick(v);
                    }
                }
            });
        }
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Returns false before onCreate has run, because the checkbox is bound there.
     */
    public boolean isChecked() {
        if (checkBox != null) {
            return checkBox.isChecked();
        } else {
            return false;
        }
    }

    private void reportDialogShow() {

        if (isActivityUnavailable()) {
            return;
        }

        OffscreenRenderManger offscreenRenderManger = activity.getOffscreenRenderManger();
        if (offscreenRenderManger == null) {
            return;
        }

        // 弹窗曝光
        Map<String, String> params = new HashMap<>();
        params.put("package", gamePkg);
        // call_type is always "0" in every trace this dialog sends.
        params.put("call_type", "0");
        params.put("source_pkg", activity.getPackageName());
        params.put("source_type", activity.getSourceType());
        offscreenRenderManger.reportTrace(1, "017|001|02|068", params, false);
    }

    private void reportConfirmClick(boolean checked) {
        if (isActivityUnavailable()) {
            return;
        }

        OffscreenRenderManger offscreenRenderManger = activity.getOffscreenRenderManger();
        if (offscreenRenderManger == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("package", gamePkg);
        params.put("call_type", "0");
        // s_type is "1" when the box is checked and "0" otherwise; times is sent as a decimal
        // string, so 3 becomes "3".
        params.put("s_type", checked ? "1" : "0");
        params.put("times", "" + times);
        params.put("source_pkg", activity.getPackageName());
        params.put("source_type", activity.getSourceType());
        offscreenRenderManger.reportTrace(1, "017|002|01|068", params, false);
    }

    private void reportCancelClick(boolean checked) {
        if (isActivityUnavailable()) {
            return;
        }

        OffscreenRenderManger offscreenRenderManger = activity.getOffscreenRenderManger();
        if (offscreenRenderManger == null) {
            return;
        }

        // Sends the same fields as the confirm trace under a different event id.
        Map<String, String> params = new HashMap<>();
        params.put("package", gamePkg);
        params.put("call_type", "0");
        params.put("s_type", checked ? "1" : "0");
        params.put("times", "" + times);
        params.put("source_pkg", activity.getPackageName());
        params.put("source_type", activity.getSourceType());
        offscreenRenderManger.reportTrace(1, "017|003|01|068", params, false);
    }

    private boolean isActivityUnavailable() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
