/*
 * Runs the debugger's self-update flow from the update server's answer to the installer. The
 * update server publishes a version or a notice, and start() opens the activity. The tests then
 * read the dialog that appears, click through it and inspect the intent the app starts next. One
 * test calls the download helper's install directly with an APK older than the installed package,
 * which has to pass through UninstallDialogActivity and its uninstall result. Dialogs are found
 * through ShadowDialog's latest dialog, so the notice test resets it before the second start to
 * tell a new dialog from the first.
 */
package com.vivo.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vivo.hybrid.game.debugger.utils.DownloadHelper;
import com.vivo.hybrid.game.debugger.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubs.DebuggerHosts;
import stubs.UpdateServer;

/** The update check, the update dialog, the download and the install of the debugger. */
public class SelfUpdateTest extends DebuggerTestBase {

    @Before
    public void grantStorage() {
        // Every test here writes or installs an APK file, so the write-storage permission is
        // granted up front before each one.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The dialog appears only after the update check has been answered, so this waits until the
     * latest dialog exists and is showing, then returns it.
     */
    private Dialog awaitDialog() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerDebuggerIsDownloadedAndInstalled() throws Exception {
        // Publishes version 12010104 for the app's own package. The notes hold a literal
        // backslash-n, which the content assertion expects as a real line break in the dialog.
        DebuggerHosts.update.publish(app.getPackageName(), 12010104, "修复问题\\n提升速度");
        start();
        Dialog dialog = awaitDialog();
        assertEquals("调试器新版本 12010104",
                ((TextView) dialog.findViewById(R.id.debugger_update_title)).getText().toString());
        assertEquals("修复问题\n提升速度",
                ((TextView) dialog.findViewById(R.id.debugger_update_content)).getText().toString());
        // Confirming starts the download. The next started activity must be a VIEW intent with the
        // APK MIME type for the saved file.
        dialog.findViewById(R.id.debugger_update_confirm).performClick();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file name joins a game- prefix, the package name and the version code.
        assertTrue(install.getData().getPath().endsWith("game-com.vivo.hybrid.game.debugger12010104.apk"));
    }

    @Test
    public void olderPackageIsInstalledAfterTheUninstall() throws Exception {
        // The tool is installed at version 5 while the APK on disk is version 3, so this install
        // is a downgrade, and the helper must route it through the uninstall prompt instead of the
        // installer.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tool";
        installed.versionCode = 5;
        shadowOf(app.getPackageManager()).installPackage(installed);
        File older = DownloadHelper.getDownloadFile("tool.apk");
        // In a fresh environment the download directory may not exist yet, and Files.copy fails
        // when the parent directory is missing.
        older.getParentFile().mkdirs();
        Files.copy(UpdateServer.apk("com.example.tool", 3).toPath(), older.toPath());
        DownloadHelper.installApk(app, older.getPath());
        Intent ask = nextStarted();
        assertEquals(UninstallDialogActivity.class.getName(), ask.getComponent().getClassName());

        // The dialog activity is built from the very intent it was asked to start, so it receives
        // the same APK path and package.
        UninstallDialogActivity dialogActivity = Robolectric.buildActivity(UninstallDialogActivity.class, ask).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dlg_uninstall_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the main looper so that work queued by the click has run before the
        // started-for-result intent is read.
        idle();
        ShadowActivity.IntentForResult uninstall = shadowOf(dialogActivity).getNextStartedActivityForResult();
        assertEquals("package:com.example.tool", uninstall.intent.getDataString());

        // The package is removed before the result arrives, so the activity finds the uninstall
        // done, goes on to the install intent and finishes itself.
        shadowOf(app.getPackageManager()).deletePackage("com.example.tool");
        shadowOf(dialogActivity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        Intent install = nextStarted();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(dialogActivity.isFinishing());
    }

    @Test
    public void noticeIsShownOnceAndKept() throws InterruptedException {
        // Only a notice is published, so the dialog takes the message title and the text is also
        // kept in preferences.
        DebuggerHosts.update.notice = "今晚维护";
        start();
        Dialog dialog = awaitDialog();
        assertEquals(app.getString(R.string.game_debugger_msg_title),
                ((TextView) dialog.findViewById(R.id.debugger_update_title)).getText().toString());
        assertEquals("今晚维护", PreferenceUtils.getDebuggerMessage(app));
        dialog.dismiss();
        // Tearing the activity down and resetting ShadowDialog means any dialog seen later must
        // come from the second start.
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        start();
        // Waits until the update server has seen at least three requests, so the second start has
        // made its check, and then for the worker to finish. The kept notice must not be shown a
        // second time.
        await(() -> DebuggerHosts.update.requests.size() >= 3);
        awaitWorker();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
