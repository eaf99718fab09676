/*
 * Tests every way a game package reaches the platform: an IDE request in the start intent, a
 * scanned code, a picked file, and an online update from the debug server. It then checks the
 * LAUNCH intent each way produces. Every path ends in `nextLaunch`, which waits for the background
 * install and skips other started activities. Settings are written through PreferenceUtils and
 * HttpUtils before `start`, so the activity reads them on creation. DebuggerHosts.ide serves the
 * project set by `project`, and PlatformDebugService keeps what was installed.
 */
package com.vivo.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.vivo.hybrid.game.debugger.utils.HttpUtils;
import com.vivo.hybrid.game.debugger.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.DebuggerHosts;
import stubs.IdeServer;
import stubs.PlatformDebugService;
import stubs.PlatformLaunchActivity;
import stubs.Scanner;

/** Installs from the IDE, the scanner, a file and the debug server; launches and debugs. */
public class InstallAndDebugTest extends DebuggerTestBase {

    /**
     * The "server" extra carries the IDE address; starting with it begins the install and then a
     * debug launch, without any click.
     */
    private Intent ideIntent() {
        return new Intent(Intent.ACTION_MAIN).putExtra("server", DebuggerHosts.ide.address());
    }

    @Test
    public void ideRequestInstallsThenDebugs() {
        start(ideIntent());
        Intent launch = nextLaunch();
        assertNotNull(PlatformDebugService.game("com.example.game"));
        assertEquals("com.example.game", launch.getStringExtra("EXTRA_APP"));
        assertEquals(DebuggerHosts.ide.address(), launch.getStringExtra("DEBUG_SERVER"));
        assertEquals("com.example.game", debugParams(launch).getQueryParameter("DEBUG_PACKAGE"));
        // After a successful install, the package and the platform number served with it are
        // stored for later debug launches.
        assertEquals("1070", PreferenceUtils.getDebugPkgMiniPlatform(app));
        assertEquals("com.example.game", PreferenceUtils.getDebugPackage(app));

        // a later IDE request reaches the running activity through onNewIntent
        DebuggerHosts.ide.project("com.example.other", 1000);
        // The same flow through onNewIntent, with a different project; the activity is then paused
        // and resumed before waiting for the launch.
        controller.newIntent(ideIntent());
        controller.pause().resume();
        // Read directly as an extra here, whereas the first launch was checked inside the debug
        // params.
        assertEquals("com.example.other", nextLaunch().getStringExtra("DEBUG_PACKAGE"));
    }

    @Test
    public void scannedCodeFetchesAndInstalls() {
        start();
        click(R.id.btnScanInstall);
        // The scanned text is the IDE address; the app then fetches /bundle from it and keeps the
        // address as the debug server.
        Scanner.read(activity, DebuggerHosts.ide.address());
        Intent launch = nextLaunch();
        assertEquals("com.example.game", launch.getStringExtra("EXTRA_APP"));
        assertTrue(DebuggerHosts.ide.requests.contains("/bundle"));
        assertEquals(DebuggerHosts.ide.address(), HttpUtils.getDebugServer(app));
    }

    /** Picks a built package (com.example.local) on the started app's local install; its launch. */
    private Intent installPicked() throws Exception {
        // Local install asks for content with a result. The test writes a package built by
        // IdeServer.build into the files dir and returns its file URI as the picked data.
        click(R.id.btnLocalInstall);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File rpk = new File(app.getFilesDir(), "picked-game.rpk");
        Files.write(rpk.toPath(), IdeServer.build("com.example.local", 1050));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(rpk)));
        return nextLaunch();
    }

    @Test
    public void pickedPackageIsInstalled() throws Exception {
        start();
        assertEquals("com.example.local", installPicked().getStringExtra("EXTRA_APP"));
        assertNotNull(PlatformDebugService.game("com.example.local"));
    }

    @Test
    public void updateServerWithoutSchemeLeavesTheWorkerRunning() throws Exception {
        // Stored before start, so the start-up check goes to this server. A picked install still
        // launching afterwards shows the worker thread keeps taking tasks.
        PreferenceUtils.setUpdateServer(app, DebuggerHosts.update.address());
        start();
        assertEquals("com.example.local", installPicked().getStringExtra("EXTRA_APP"));
    }

    @Test
    public void updateOnlineFetchesAgainAndRefusals() {
        start();
        click(R.id.btnUpdateOnline);
        // With no debug server stored, the update only shows a toast and starts nothing.
        assertEquals(app.getString(R.string.toast_no_server), ShadowToast.getTextOfLatestToast());

        HttpUtils.setDebugServer(app, DebuggerHosts.ide.address());
        // A project numbered 1200 is refused: the failure toast with 2 shows up asynchronously and
        // nothing is installed.
        DebuggerHosts.ide.project("com.example.newer", 1200);
        click(R.id.btnUpdateOnline);
        String refused = app.getString(R.string.toast_install_failed, 2);
        await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(PlatformDebugService.game("com.example.newer"));

        // Back to the installed package and 1070, the same update goes through to a launch.
        DebuggerHosts.ide.project("com.example.game", 1070);
        click(R.id.btnUpdateOnline);
        assertEquals("com.example.game", nextLaunch().getStringExtra("EXTRA_APP"));
    }

    @Test
    public void installLaunchesPlainlyUnlessDebugMode() {
        HttpUtils.setDebugServer(app, DebuggerHosts.ide.address());
        start();
        click(R.id.btnUpdateOnline);
        Intent plain = nextLaunch();
        // Without debug mode the launch is plain: mode 4, debug menu open, and no EXTRA_PATH, so
        // the platform only runs the game.
        assertEquals(4, plain.getIntExtra("EXTRA_MODE", 0));
        assertTrue(plain.getBooleanExtra("GAME_DEBUG_OPEN", false));
        assertFalse(plain.hasExtra("EXTRA_PATH"));
        assertEquals("running com.example.game", runOnPlatform(plain));

        // The switch makes the next update launch carry EXTRA_PATH, which the platform screen
        // treats as a debug start.
        click(R.id.debug_mode_switch);
        click(R.id.btnUpdateOnline);
        Intent debug = nextLaunch();
        assertTrue(debug.hasExtra("EXTRA_PATH"));
        assertTrue(runOnPlatform(debug).startsWith("debugging com.example.game"));
    }

    private String runOnPlatform(Intent launch) {
        // Hands the launch to the platform's activity and returns the text it chose to show.
        return org.robolectric.Robolectric.buildActivity(PlatformLaunchActivity.class, launch).setup().get().shown;
    }

    @Test
    public void startDebuggingSendsTheDebugParams() {
        PreferenceUtils.setDebugPackage(app, "com.example.game");
        HttpUtils.setDebugServer(app, DebuggerHosts.ide.address());
        start();
        click(R.id.btnStartDebugging);
        Intent launch = nextLaunch();
        Uri params = debugParams(launch);
        // The platform version code appears twice: as an int extra (1100) and as the string "1100"
        // inside the debug params. With ADB off the serial is empty and DEBUG_USE_ADB is "false".
        assertTrue(launch.getBooleanExtra("ENABLE_DEBUG", false));
        assertEquals("", launch.getStringExtra("DEBUG_SERIAL_NUMBER"));
        assertEquals(1100, launch.getIntExtra("DEBUG_PLATFORM_VERSION_CODE", 0));
        assertEquals("1100", params.getQueryParameter("DEBUG_PLATFORM_VERSION_CODE"));
        assertEquals(DebuggerHosts.ide.address(), params.getQueryParameter("DEBUG_SERVER"));
        assertEquals("false", params.getQueryParameter("DEBUG_USE_ADB"));
    }

    @Test
    public void startDebuggingWarnsOfNoPackageAndNoServer() {
        start();
        // With neither package nor server, two toasts appear, the last about the server, and no
        // activity starts.
        click(R.id.btnStartDebugging);
        assertEquals(app.getString(R.string.toast_no_server), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());

        PreferenceUtils.setDebugPackage(app, "com.example.game");
        // A package alone is enough to launch; the missing server goes out as an empty
        // DEBUG_SERVER.
        click(R.id.btnStartDebugging);
        assertEquals("", nextLaunch().getStringExtra("DEBUG_SERVER"));
    }

    @Test
    public void adbModeWithoutSerialAsksTheDebugServer() {
        // USB debugging is reported on, so ADB mode stays; scan install is hidden and the serial
        // is fetched from /serialnumber.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        PreferenceUtils.setDebugPackage(app, "com.example.game");
        PreferenceUtils.setUseADB(app, true);
        HttpUtils.setDebugServer(app, DebuggerHosts.ide.address());
        start();
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.btnScanInstall).getVisibility());
        click(R.id.btnStartDebugging);
        Intent launch = nextLaunch();
        assertTrue(DebuggerHosts.ide.requests.contains("/serialnumber"));
        assertEquals("0123456789ABCDEF", launch.getStringExtra("DEBUG_SERIAL_NUMBER"));
        assertTrue(launch.getBooleanExtra("DEBUG_USE_ADB", false));
    }

    @Test
    public void adbModeIsTurnedOffWithUsbDebuggingOff() {
        PreferenceUtils.setDebugPackage(app, "com.example.game");
        PreferenceUtils.setUseADB(app, true);
        // Without ADB_ENABLED set, ADB mode is switched off for this launch and cleared from the
        // preferences.
        start();
        click(R.id.btnStartDebugging);
        assertFalse(nextLaunch().getBooleanExtra("DEBUG_USE_ADB", true));
        assertFalse(PreferenceUtils.isUseADB(app));
    }

    @Test
    public void waitForDebuggerIsSentOnce() {
        PreferenceUtils.setDebugPackage(app, "com.example.game");
        start();
        click(R.id.btnWaitDebuger);
        Intent launch = nextLaunch();
        assertTrue(launch.getBooleanExtra("DEBUG_WAIT_DEVTOOLS", false));
        assertEquals("true", debugParams(launch).getQueryParameter("DEBUG_WAIT_DEVTOOLS"));
        // The wait flag is sent in both the extra and the params, then cleared, so only one launch
        // waits for devtools.
        assertFalse(PreferenceUtils.isWaitDevTools(app));
    }
}
