/*
 * Covers three groups of helpers on the test device. Shell commands report their outcome later
 * through a Boolean callback. DeviceUtils reads the data SIM slot and the device identifiers.
 * DebugCoreManager picks a debug core by platform version from the update server's list, and that
 * choice must reach the game launch intent.
 */
package com.vivo.hybrid.game.debugger.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.vivo.hybrid.game.debugger.DebuggerTestBase;
import com.vivo.hybrid.game.debugger.R;
import com.vivo.identifier.IdentifierManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.DebuggerHosts;
import stubs.Device;

/** The shell helper, the device helpers and the debug core selection. */
public class UtilsTest extends DebuggerTestBase {

    @Test
    public void shellRunsTheDevicesCommands() {
        File data = Device.dataDir("com.vivo.hybrid");
        new File(data, "games").mkdirs();
        // The shell callbacks may run on another thread while the test reads the list, so it is
        // thread-safe. Each result is awaited before the next command, which keeps their order
        // known.
        List<Boolean> results = new CopyOnWriteArrayList<>();
        // Clearing an existing package's data empties its data directory and reports true; an
        // unknown package reports false.
        Shell.clearData(results::add, "com.vivo.hybrid");
        await(() -> results.size() == 1);
        Shell.clearData(results::add, "com.example.none");
        await(() -> results.size() == 2);
        assertEquals(List.of(true, false), results);
        assertEquals(0, data.list().length);

        Shell.startActivity(results::add, new ComponentName("com.vivo.hybrid", "com.vivo.hybrid.Launcher"));
        Shell.startActivity(results::add, new ComponentName("com.example.none", "com.example.none.Main"));
        // Uninstall removes the whole data directory, as the later exists check confirms. execute
        // with no command reports false.
        Shell.uninstall(results::add, "com.vivo.hybrid");
        Shell.execute(results::add);
        await(() -> results.size() == 6);
        // am prints "Starting: ..." when it starts the activity, an error when it cannot; no command at all fails
        assertEquals(List.of(true, false, true, false, true, false), results);
        assertFalse(data.exists());
    }

    @Test
    public void defaultDataPhoneIdIsTheSlotOfTheDataSubscription() {
        // Subscription 7 sits in SIM slot 1, so the default data phone id is the slot index "1",
        // not the subscription id.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(7);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).buildSubscriptionInfo());
        assertEquals("1", DeviceUtils.getDefaultDataPhoneId());
    }

    @Test
    public void deviceIdsComeFromTheDevice() {
        // Both helpers cache the IMEI in static fields. Clearing them forces a fresh read from the
        // telephony service configured below instead of a value left by an earlier test.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "sImei", null);
        ReflectionHelpers.setStaticField(ImeiUtis.class, "mImei", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setImei("861234567890123");
        assertEquals("861234567890123", DeviceUtils.getAppImei(app));
        assertEquals(IdentifierManager.getOAID(app), DeviceUtils.getOAID(app));
        assertEquals(IdentifierManager.getVAID(app), DeviceUtils.getVAID(app));
    }

    @Test
    public void debugCoreOfThePlatformIsUsedForDebugging() throws Exception {
        // Two cores: version 3 covers platforms 1000 to 1079, and version 5 covers 1080 upward
        // with no upper bound. So 1050 picks version 3, 1100 picks version 5, and 900 matches
        // neither.
        DebuggerHosts.update.cores = new JSONArray()
                .put(new JSONObject().put("packageName", "com.vivo.hybrid.debugcore").put("versionCode", 3)
                        .put("platformVersionCode", 1000).put("maxPlatformVersionCode", 1079))
                .put(new JSONObject().put("packageName", "com.vivo.hybrid.debugcore").put("versionCode", 5)
                        .put("platformVersionCode", 1080));
        DebugCoreManager.getInstance().initialize(app);
        // The list arrives asynchronously after initialize, so the test waits until a lookup for
        // 1100 succeeds.
        await(() -> DebugCoreManager.getInstance().getDebugCore(1100) != null);
        assertEquals(3, DebugCoreManager.getInstance().getDebugCore(1050).getVersionCode());
        assertNull(DebugCoreManager.getInstance().getDebugCore(900));

        PreferenceUtils.setDebugPackage(app, "com.example.game");
        start();
        click(R.id.btnStartDebugging);
        Intent launch = nextLaunch();
        // The launch carries 1080, the platformVersionCode of the core entry that matched.
        assertEquals(1080, launch.getIntExtra("DEBUG_PLATFORM_VERSION_CODE", 0));
    }
}
