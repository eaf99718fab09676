/*
 * Hosts the uninstall prompt from DownloadHelper for the installed package named by the
 * "packageName" extra. Confirming sets mUninstalling, so dismissing the dialog keeps the activity
 * alive until the uninstall result comes back; declining finishes the activity at once.
 * onActivityResult then checks whether the package is really gone before DownloadHelper installs
 * the pending download.
 */
package com.vivo.hybrid.game.debugger;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.vivo.hybrid.game.debugger.utils.AppUtils;
import com.vivo.hybrid.game.debugger.utils.DownloadHelper;

/**
 * Asks to uninstall the installed package (extra "packageName") that is newer than a downloaded
 * one; once it is gone, the downloaded package is installed.
 */
public class UninstallDialogActivity extends AppCompatActivity {
    private String mPackageName;
    /**
     * Set only by the positive button; it tells the dismiss listener not to finish while the
     * uninstaller is running.
     */
    private boolean mUninstalling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPackageName = getIntent().getStringExtra("packageName");
        // A null extra is passed on as it stands to DownloadHelper.
        AlertDialog dialog = DownloadHelper.createUninstallDialog(this, mPackageName,
                new DownloadHelper.OnPositiveCallback() {
                    @Override
                    public void onCallback(DialogInterface dialog) {
                        mUninstalling = true;
                    }
                });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dialog is dismissed after a confirm too, so this check keeps the activity
                // alive to receive the result.
                if (!mUninstalling) {
                    finish();
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppUtils.REQUEST_UNINSTALL) {
            // The result code is not read; a version code below 0 is taken to mean the package is
            // gone, so a cancelled uninstall installs nothing.
            if (AppUtils.getVersionCode(this, mPackageName) < 0) {
                DownloadHelper.installPendingApk(this, mPackageName);
            }
            // Finishes whether or not the install was started.
            finish();
        }
    }
}
