/*
 * Tests the three screens reached from the main menu: settings, launch test and signature.
 * `openFromMenu` starts MainActivity, clicks the item, checks the started intent targets the
 * screen, and builds the screen from that intent. `enter` types a package and confirms, then
 * returns the result text. The settings test goes back to the main screen's `activity` afterwards
 * to see what the stored settings change on the next launch.
 */
package com.vivo.hybrid.game.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.EditText;
import android.widget.TextView;

import com.vivo.hybrid.game.debugger.utils.HttpUtils;
import com.vivo.hybrid.game.debugger.utils.PreferenceUtils;
import com.vivo.hybrid.sdk.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The settings, launch test and signature screens of the menu. */
public class MenuScreensTest extends DebuggerTestBase {

    /**
     * The main activity built here stays in `activity`, so callers can still click on it after the
     * screen opens.
     */
    private <T extends Activity> T openFromMenu(int item, Class<T> screen) {
        start();
        shadowOf(activity).clickMenuItem(item);
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Confirm is handled synchronously; the result text is read right after the click.
     */
    private static String enter(Activity screen, String pkg) {
        ((EditText) screen.findViewById(R.id.input_package)).setText(pkg);
        screen.findViewById(R.id.btn_confirm).performClick();
        return ((TextView) screen.findViewById(R.id.text_result)).getText().toString();
    }

    @Test
    public void settingsReachTheNextLaunch() {
        SettingsActivity settings = openFromMenu(R.id.action_settings, SettingsActivity.class);
        // Saving with an empty server field only shows a toast and keeps the screen open.
        settings.findViewById(R.id.btn_save_servers).performClick();
        assertEquals(app.getString(R.string.toast_no_server), ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.reload_switch).performClick();
        settings.findViewById(R.id.update_mode_switch).performClick();
        settings.findViewById(R.id.cloud_test_switch).performClick();
        ((EditText) settings.findViewById(R.id.input_debug_server)).setText("127.0.0.1:12306");
        // The address is stored exactly as typed, without a scheme, and saving closes the screen.
        settings.findViewById(R.id.btn_save_servers).performClick();
        assertEquals("127.0.0.1:12306", HttpUtils.getDebugServer(app));
        assertTrue(settings.isFinishing());

        PreferenceUtils.setDebugPackage(app, "com.example.game");
        click(R.id.btnStartDebugging);
        // The switches show up on the next launch. Cloud test is cleared after this one launch,
        // while the reload preference stays set.
        Intent launch = nextLaunch();
        assertTrue(launch.getBooleanExtra("GAME_UPDATE_ENABLE", false));
        assertTrue(launch.getBooleanExtra("DEBUG_CLOUD_TEST", false));
        assertFalse(PreferenceUtils.isCloudTest(app));
        assertTrue(PreferenceUtils.shouldReloadPackage(app));
    }

    @Test
    public void launchTestStartsTheTypedGame() {
        AppLaunchTestActivity screen = openFromMenu(R.id.action_launch_app_test, AppLaunchTestActivity.class);
        enter(screen, "");
        assertEquals(app.getString(R.string.toast_no_package_input), ShadowToast.getTextOfLatestToast());
        // A typed package is launched through the platform without ENABLE_DEBUG.
        assertEquals("已通过平台启动：com.example.game", enter(screen, "com.example.game"));
        Intent launch = nextLaunch();
        assertEquals("com.example.game", launch.getStringExtra("EXTRA_APP"));
        assertFalse(launch.hasExtra("ENABLE_DEBUG"));
    }

    @Test
    public void signatureShowsTheCertificatesMd5() {
        PackageInfo signed = new PackageInfo();
        signed.packageName = "com.example.signed";
        // One signature registered with the shadow package manager. The expected MD5 is computed
        // by the same Utils call, so the test checks the layout of the text, not a digest value.
        signed.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
        shadowOf(app.getPackageManager()).installPackage(signed);
        SignatureActivity screen = openFromMenu(R.id.action_get_signature, SignatureActivity.class);
        enter(screen, "");
        assertEquals(app.getString(R.string.toast_no_package_input), ShadowToast.getTextOfLatestToast());
        assertEquals("com.example.signed\nMD5: " + Utils.getMD5FromSignatures(signed.signatures),
                enter(screen, "com.example.signed"));
        // An unknown package gives the not-found text followed by the name typed.
        assertEquals("未找到应用：com.example.none", enter(screen, "com.example.none"));
    }
}
