/*
 * Shows a full-width dialog that either offers a debugger APK update or shows a plain message,
 * chosen by the boolean passed in with a parsed DebuggerInfo. The constructor reads the version
 * and address from DebuggerInfo and sets up the window. onCreate then inflates the layout, and
 * initView binds the views, fills in the text and wires the buttons. Confirm always dismisses the
 * dialog. Only in update mode does it go on to check storage write permission and then pass the
 * stored version and URL to downloadDebugger, which submits a DownloadHelper request.
 */
package com.vivo.hybrid.game.debugger.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.vivo.hybrid.game.debugger.R;
import com.vivo.hybrid.game.debugger.pm.DebuggerInfo;
import com.vivo.hybrid.game.debugger.utils.DownloadHelper;

public class DebuggerUpdateDialog extends Dialog {
    private static final String TAG = "DebuggerUpdateDialog";

    private static final String DEVICE_ORIENTATION_LANDSCAPE = "landscape";

    private View mView;
    private Activity mActivity;

    private TextView mTitle;
    private TextView mContent;
    private Button mCancel;
    private Button mConfirm;
    /**
     * The version and URL are read once here in the constructor, and the confirm handler uses
     * these fields rather than reading mDebuggerInfo again.
     */
    private String mUpgradeVersionCode;
    private String mUpgradeDownloadUrl;
    private DebuggerInfo mDebuggerInfo;
    /**
     * True selects update mode: a versioned title, the description text, and a download on
     * confirm. False shows the message content, and confirm only closes the dialog.
     */
    private boolean mIsApkUpdate;

    public DebuggerUpdateDialog(Activity context, DebuggerInfo debuggerInfo, boolean isApkUpdate) {
        super(context);
        mActivity = context;
        mDebuggerInfo = debuggerInfo;
        mUpgradeVersionCode = debuggerInfo.getDebuggerVersion();
        mUpgradeDownloadUrl = debuggerInfo.getDebuggerAddress();
        mIsApkUpdate = isApkUpdate;
        setCanceledOnTouchOutside(true);

        Window debuggerUpdateWindow = getWindow();
        if (debuggerUpdateWindow != null) {
            debuggerUpdateWindow.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams lp = debuggerUpdateWindow.getAttributes();
            // Full width together with zero decor padding lets the dialog span the screen, and the
            // transparent background leaves only the layout's own drawing visible.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            debuggerUpdateWindow.getDecorView().setPadding(0, 0, 0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.game_debugger_update_dialog, null);
        setContentView(mView);
        initView();
    }

    @Override
    public void show() {
        Window w = getWindow();
        // Without a window, show returns silently and the dialog never appears.
        if(w == null){
            return;
        }
        // The window stays not focusable while it is shown and its decor visibility is set;
        // clearing the flag at the end lets the buttons take input again.
        w.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            w.getDecorView().setSystemUiVisibility(5894);
        }
        w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Must run after setContentView, because every lookup goes through mView; showDialogContent
     * needs all four views bound first.
     */
    private void initView() {
        mTitle = mView.findViewById(R.id.debugger_update_title);
        mContent = mView.findViewById(R.id.debugger_update_content);
        mCancel = mView.findViewById(R.id.debugger_update_cancel);
        mConfirm = mView.findViewById(R.id.debugger_update_confirm);
        showDialogContent();

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The isShowing guard skips dismiss when the dialog has already gone.
                if (isShowing()) {
                    dismiss();
                }

                if (!mIsApkUpdate) {
                    return;
                }
                // 更新包安装文件存储在外部存储器上，所以需要进行权限校验
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // This path only asks for the permission and returns, so no download starts on
                    // this click; the result goes to mActivity under request code 10005.
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            10005);
                    return;
                }
                downloadDebugger(mUpgradeVersionCode, mUpgradeDownloadUrl);
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isShowing()) {
                    dismiss();
                }
            }
        });
    }

    private void showDialogContent() {
        if (mIsApkUpdate) {
            // The version fills the format argument of the title resource. The replace turns
            // literal backslash-n pairs from the server text into real line breaks, so "a\\nb"
            // shows on two lines.
            mTitle.setText(String.format(mActivity.getResources().getString(R.string.game_debugger_update_title),
                    mDebuggerInfo.getDebuggerVersion()));
            mContent.setText(mDebuggerInfo.getDescription().replace("\\n", "\n"));
        } else {
            mTitle.setText(R.string.game_debugger_msg_title);
            mContent.setText(mDebuggerInfo.getMessageContent().replace("\\n", "\n"));
            // The confirm label is overridden only in message mode; update mode keeps the layout's
            // label.
            mConfirm.setText("好的");
        }
    }

    /**
     * Both the version and the URL must be non-empty, otherwise a toast is shown. The file name is
     * the prefix plus the version plus ".apk", so version "1.2" gives
     * "game-com.vivo.hybrid.game.debugger1.2.apk".
     */
    public void downloadDebugger(String upgradeVersionCode, String downloadUrl) {
        if (!TextUtils.isEmpty(upgradeVersionCode) && !TextUtils.isEmpty(downloadUrl)) {
            DownloadHelper.submitRequest(mActivity,
                    mActivity.getResources().getString(R.string.game_name),
                    "game-com.vivo.hybrid.game.debugger" + upgradeVersionCode + ".apk",
                    downloadUrl);
        } else {
            Toast.makeText(mActivity, "新版本调试器下载地址为空！", Toast.LENGTH_SHORT).show();
        }
    }
}
