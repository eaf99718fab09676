/*
 * Checks MainActivity after start: the start-up requests and report, the platform and package
 * rows, and buttons enabled by platform presence. It also covers clear data, uninstall, browser
 * links, switches that persist across a restart, the hidden debug-all switch, the device info
 * panel and the OS launch menu item. Most tests store preferences or change the installed platform
 * through Hosts before `start`, then read views with `text` or wait on DebuggerHosts and toasts
 * for background work.
 */
package com.vivo.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.vivo.game.os.ui.GameActivity;
import com.vivo.hybrid.game.debugger.fragment.GameFragment;
import com.vivo.hybrid.game.debugger.utils.GameDebugReportHelperTest;
import com.vivo.hybrid.game.debugger.utils.PreferenceUtils;
import com.vivo.identifier.IdentifierManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.DataReportServer;
import stubs.DebuggerHosts;
import stubs.Device;
import stubs.Hosts;

/** The start, the main screen's state, its buttons, switches and menu. */
public class MainScreenTest extends DebuggerTestBase {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startCreatesTheAppAndTheMainScreen() {
        // The application object exists and is registered before any activity is built, because
        // the test runs under DebuggerHostApp.
        assertSame(app, GameDebuggerApplication.getInstance());
        start();
        // The title is the app name followed by the fixed number in parentheses.
        assertEquals(app.getString(R.string.game_name) + "(12010103)",
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GameFragment);
        // Start-up calls /debugger/debugcore on the update host in the background.
        await(() -> DebuggerHosts.update.requests.contains("/debugger/debugcore"));
        // the launch event 00185|068, sent at once
        await(() -> GameDebugReportHelperTest.reported(DataReportServer.SINGLE_IMD));
    }

    @Test
    public void mainScreenShowsThePlatformAndThePackage() {
        PreferenceUtils.setDebugPackage(app, "com.example.game");
        PreferenceUtils.setDebugPkgMiniPlatform(app, "1070");
        // The stored message holds a literal backslash-n; the screen shows it as a real line break
        // after the 【通知消息】 header.
        PreferenceUtils.setDebuggerMessage(app, "维护通知\\n今晚升级");
        start();
        assertEquals("平台版本号：1100", text(R.id.platform_version_text));
        assertEquals("平台版本名：1.1.0", text(R.id.platform_version_name_text));
        // The minimum platform number and the package are joined by a newline in one view.
        assertEquals("最低版本号:1070\ncom.example.game", text(R.id.txtDebuggablePackage));
        assertTrue(text(R.id.text_tip_message).endsWith("【通知消息】\n维护通知\n今晚升级"));
        assertTrue(activity.findViewById(R.id.btnStartDebugging).isEnabled());
    }

    @Test
    public void betaPlatformHidesItsVersionCode() {
        // With these platform arguments the version code row is hidden and the version name shows
        // the fixed text.
        Hosts.installPlatform(app, 900, 8);
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.platform_version_text).getVisibility());
        assertEquals("平台版本名：测试版", text(R.id.platform_version_name_text));
    }

    @Test
    public void noPlatformDisablesInstallAndDebug() {
        // Without a platform, install and debug are disabled while clear data stays usable.
        Hosts.removePlatform(app);
        start();
        assertFalse(activity.findViewById(R.id.btnScanInstall).isEnabled());
        assertFalse(activity.findViewById(R.id.btnStartDebugging).isEnabled());
        assertTrue(activity.findViewById(R.id.btnClearData).isEnabled());
    }

    @Test
    public void clearDataEmptiesThePlatformsData() throws Exception {
        // A file under the platform's data dir; clearing runs in the background, so the test waits
        // for the success toast before checking it is gone.
        File game = new File(Device.dataDir("com.vivo.hybrid"), "games/com.example.game.rpk");
        game.getParentFile().mkdirs();
        Files.write(game.toPath(), new byte[]{1});
        start();
        click(R.id.btnClearData);
        String done = app.getString(R.string.clear_data_success);
        await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(game.exists());
    }

    @Test
    public void uninstallAsksTheSystem() {
        start();
        click(R.id.btnUninstall);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, request.intent.getAction());
        // Uninstall asks the system to delete the platform package with request code 30001.
        assertEquals("package:com.vivo.hybrid", request.intent.getDataString());
        assertEquals(30001, request.requestCode);
    }

    @Test
    public void linksOpenInTheBrowser() {
        start();
        // Each nextStarted removes the intent it returns, so the three links are checked in click
        // order.
        click(R.id.btnDownload);
        assertEquals("https://docs.example/documents/#/download/engine", nextStarted().getDataString());
        click(R.id.btnManual);
        assertEquals("https://docs.example/documents/#/api/service/tools", nextStarted().getDataString());
        click(R.id.btnFeedback);
        Intent feedback = nextStarted();
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("https://github.com/example-org/issues", feedback.getDataString());
    }

    @Test
    public void switchesAreStoredRestoredAndSent() {
        start();
        // One click turns on ad test, audit test and debug mode together.
        click(R.id.ad_test_debug);
        assertTrue(PreferenceUtils.isAdTest(app));
        assertTrue(PreferenceUtils.isAuditTest(app));
        assertTrue(PreferenceUtils.isDebugMode(app));
        click(R.id.usb_debug_switch);
        assertEquals(View.GONE, activity.findViewById(R.id.btnScanInstall).getVisibility());

        // The activity is destroyed and rebuilt, so the checked switches come back from the stored
        // preferences and then reach the launch extras.
        controller.pause().stop().destroy();
        start();
        assertTrue(((SwitchCompat) activity.findViewById(R.id.vConsole_debug)).isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.usb_debug_switch)).isChecked());
        PreferenceUtils.setDebugPackage(app, "com.example.game");
        click(R.id.btnStartDebugging);
        Intent launch = nextLaunch();
        assertTrue(launch.getBooleanExtra("ad_test", false));
        assertTrue(launch.getBooleanExtra("GAME_AUDIT_TEST_ENABLE", false));
    }

    @Test
    public void hiddenDebugAllSwitchTellsThePlatform() {
        start();
        View all = activity.findViewById(R.id.game_all_debugger);
        // Ten clicks leave the debug-all switch hidden; the eleventh shows it.
        for (int i = 0; i < 10; i++) {
            click(R.id.platform_version_text);
        }
        assertEquals(View.GONE, all.getVisibility());
        click(R.id.platform_version_text);
        assertEquals(View.VISIBLE, all.getVisibility());
        // The switch is sent straight to the debug service and starts no activity.
        click(R.id.all_game_debug_switch);
        await(() -> DebuggerHosts.debugService.debugAll);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deviceInfoPanelShowsAndHides() {
        start();
        View info = activity.findViewById(R.id.device_info);
        click(R.id.device_info_click);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertTrue(text(R.id.device_info).contains("oaid: " + IdentifierManager.getOAID(app)));
        // The openid label is followed by an empty value and a newline.
        assertTrue(text(R.id.device_info).contains("openid:  \n"));
        click(R.id.device_info_click);
        assertEquals(View.GONE, info.getVisibility());
    }

    @Test
    public void osLaunchOpensTheStoredPackageInTheGameScreen() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_os_launch);
        // Without a stored package the menu item only shows a toast.
        assertEquals(app.getString(R.string.toast_no_debuggable_package), ShadowToast.getTextOfLatestToast());

        PreferenceUtils.setDebugPackage(app, "com.example.game");
        shadowOf(activity).clickMenuItem(R.id.action_os_launch);
        Intent game = nextStarted();
        // With a package it opens GameActivity inside this app, with source "offscreendemo" and
        // the menu open.
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("com.example.game", game.getStringExtra(GameActivity.EXTRA_GAME_APP_ID));
        assertEquals("offscreendemo", game.getStringExtra(GameActivity.EXTRA_SOURCE_TYPE));
        assertTrue(game.getBooleanExtra(GameActivity.EXTRA_ISOPEN_MENU, false));
    }
}
