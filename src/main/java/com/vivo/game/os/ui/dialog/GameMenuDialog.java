/*
 * Shows a game menu dialog with three actions: adding a home-screen shortcut through HybridUtil,
 * opening a FAQ web page, and exiting through a listener the caller registers. The constructor
 * places the window according to the orientation string. onCreate inflates the matching layout and
 * wires the buttons. show() sends an exposure trace before the dialog appears. Both placement and
 * layout choice test whether orientation is exactly "landscape"; any other value, including null,
 * takes the portrait path.
 */
package com.vivo.game.os.ui.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.vivo.game.os.R;
import com.vivo.game.os.manger.OffscreenRenderManger;
import com.vivo.game.os.ui.GameActivity;
import com.vivo.game.os.utils.HybridUtil;
import com.vivo.game.os.utils.ImmersiveUtil;
import com.vivo.game.os.utils.LogUtils;
import com.vivo.hybrid.sdk.Hybrid;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GameMenuDialog extends Dialog {

    /**
     * Called when the exit item is tapped, just before the dialog dismisses itself; the dialog
     * does no exit work of its own.
     */
    public interface OnExitListener {
        void onExit();
    }

    /**
     * Context for the shortcut request, the trace reports and the FAQ launch; each of those paths
     * checks it for null or a finishing or destroyed state first.
     */
    private GameActivity activity;

    private View menuView;

    private OnExitListener exitListener;
    private String gameName;
    private String gamePkg;
    private String orientation;

    /**
     * These three values are only passed through unchanged to HybridUtil.shortcutInstall.
     */
    private final String iconUrl;
    private final String channelInfo;
    private final boolean keepLiveMode;

    /**
     * Window setup is done here, before any show(), so placement is fixed by the time the dialog
     * first appears; with a null window the style defaults stay in effect.
     */
    public GameMenuDialog(GameActivity activity, String gamePkg, String gameName, String orientation, String iconUrl, String channelInfo, boolean keepLiveMode) {
        super(activity, R.style.GameBottomDialogStyle);
        this.activity = activity;
        this.gamePkg = gamePkg;
        this.gameName = gameName;
        this.iconUrl = iconUrl;
        this.orientation = orientation;
        this.channelInfo = channelInfo;
        this.keepLiveMode = keepLiveMode;

        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // Landscape anchors the window at the top right, offset 200 px from the right edge and
            // 106 px from the top, with 170 px of bottom padding; these are raw pixels, not scaled
            // by density.
            if("landscape".equals(orientation)){
                window.getDecorView().setPadding(0, 0, 0, 170);

                lp.x = 200;
                lp.y = 106;
                window.setGravity(Gravity.RIGHT|Gravity.TOP);
                window.setAttributes(lp);
                window.setWindowAnimations(R.style.GameRightDialogAnimationStyle);
            }
            else{
                // Portrait docks the full-width window at the bottom, and the bottom padding comes
                // from a dimension resource, so it scales with density.
                lp.gravity = Gravity.BOTTOM;
                window.setAttributes(lp);
                window.setWindowAnimations(R.style.GameDialogAnimationStyle);

                int paddingBottom = GameMenuDialog.this.activity.getResources().getDimensionPixelSize(R.dimen.padding98);
                window.getDecorView().setPadding(0, 0, 0, paddingBottom);
            }
        }
    }

    public void setExitListener(OnExitListener listener) {
        this.exitListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // menuView must be assigned before bindMenuButtons, which looks up every item on it.
        if("landscape".equals(this.orientation)){
            menuView = getLayoutInflater().inflate(R.layout.minigame_menu_dialog_right, null);
        }
        else{
            menuView = getLayoutInflater().inflate(R.layout.minigame_menu_dialog, null);
        }
        setContentView(menuView);

        bindMenuButtons();
    }

    private void bindMenuButtons() {

        menuView.findViewById(R.id.menu_add_shortcut_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request is asynchronous and the dialog dismisses right after sending it, so
                // the toast in the callback uses the activity as context.
                HybridUtil.shortcutInstall(GameMenuDialog.this.activity, gamePkg, gameName, iconUrl, channelInfo, keepLiveMode, new Hybrid.Callback() {
                    @Override
                    public void callback(int responseCode, String responseJson) {
                        // Only an outer code of 0 is parsed; a toast with responseMsg appears only
                        // when the JSON's own responseCode is 1, and every other outcome is
                        // silent.
                        if (responseCode == 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseJson);
                                String msg = ResponseParser.getString("responseMsg", jsonObject);
                                int status = ResponseParser.getInt(jsonObject, "responseCode");
                                if (status == 1) {
                                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                // Malformed JSON is only logged; the user gets no feedback.
                                LogUtils.w("GameMenuDialog", "game card shortcut install json exception");
                            }
                        }
                    }
                });
                GameMenuDialog.this.dismiss();
            }
        });

        // The FAQ item is wired only when isSupport1400Type reports support; otherwise the item
        // and its divider line are hidden.
        if(HybridUtil.isSupport1400Type(activity)) {
            menuView.findViewById(R.id.menu_faq).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click trace is sent before the page is opened, and the dialog closes
                    // last.
                    reportFaqClick();
                    openFaqPage();
                    dismiss();
                }
            });
        }
        else{
            findViewById(R.id.menu_faq).setVisibility(View.GONE);
            findViewById(R.id.menu_faq_line).setVisibility(View.GONE);
        }

        menuView.findViewById(R.id.menu_exit).setOnClickListener(v -> {
            // The listener is optional; with none set, tapping exit just closes the menu.
            if (exitListener != null) {
                exitListener.onExit();
            }
            dismiss();
        });
    }

    /**
     * Builds a deep link that carries the game package and a FAQ url, and starts it with an
     * implicit Intent, but only while the activity is alive.
     */
    private void openFaqPage(){

        GameActivity activity = this.activity;
        if(activity == null || activity.isFinishing() || activity.isDestroyed()){
            return;
        }

        Intent intent = new Intent();
        // Appending the current time as t makes every opened url distinct.
        intent.setData(Uri.parse("vminigame://minigame.example/web?gamePkg="+gamePkg+"&url=https://faq.minigame.example/faqstatic/index.html?appCode=minigame&t=" + System.currentTimeMillis()));
        activity.startActivity(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is left on every focus change, whether focus is gained or lost.
        ImmersiveUtil.exitImmersiveMode(getWindow());
    }

    @Override
    public void show(){
        Window window = getWindow();
        // With no window, nothing is shown and no exposure trace is sent.
        if(window == null){
            return;
        }

        // 展示期间不获取焦点，展示完成后再恢复
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        reportDialogShow();

        super.show();

        // Immersive mode is left while the window still cannot take focus; clearing the flag
        // afterwards lets the dialog receive touch and key input again.
        ImmersiveUtil.exitImmersiveMode(getWindow());

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Reports the game package plus the host activity's package and source type under a fixed
     * event id; it returns quietly when the activity is gone or has no offscreen render manager.
     */
    private void reportDialogShow(){

        if(isActivityUnavailable()){
            return;
        }

        OffscreenRenderManger offscreenRenderManger = activity.getOffscreenRenderManger();
        if(offscreenRenderManger == null){
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("package", gamePkg);
        params.put("source_pkg", activity.getPackageName());
        params.put("source_type", activity.getSourceType());
        offscreenRenderManger.reportTrace(1, "002|006|02|068", params, false);
    }

    /**
     * Uses the same guards and fields as reportDialogShow, adds position fixed at "0", and reports
     * under a different event id.
     */
    private void reportFaqClick() {
        if (isActivityUnavailable()) {
            return;
        }
        OffscreenRenderManger offscreenRenderManger = activity.getOffscreenRenderManger();
        if (offscreenRenderManger == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("package", gamePkg);
        params.put("position", "0");
        params.put("source_pkg", activity.getPackageName());
        params.put("source_type", activity.getSourceType());
        offscreenRenderManger.reportTrace(1, "003|001|01|068", params, false);
    }

    private boolean isActivityUnavailable() {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
