package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Messenger;

import com.vivo.hybrid.game.debugger.utils.PreferenceUtils;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * The debugger's hosts: the platform's game debug service and LAUNCH activity (on the platform
 * that Hosts installs), its data folder for the pm and am commands, the IDE's debug server and
 * the update server (loopback, started once; the update server's address set as the settings
 * screen sets it).
 */
public final class DebuggerHosts {
    public static final String DEBUG_ACTION = "com.vivo.hybrid.action.GAME_DEBUG";

    public static IdeServer ide;
    public static UpdateServer update;
    public static PlatformDebugService debugService;

    private DebuggerHosts() {
    }

    static void install(Application app) {
        if (ide == null) {
            ide = new IdeServer();
            update = new UpdateServer();
        }
        ide.project("com.example.game", 1070);
        ide.serial = "0123456789ABCDEF";
        ide.resourceBytes = 0;
        ide.hold = null;
        ide.requests.clear();
        update.notice = null;
        update.cores = new org.json.JSONArray();
        update.coreServer = null;
        try {
            update.publish(null, null, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        update.requests.clear();
        PreferenceUtils.setUpdateServer(app, update.url());

        // as on a device, the public folders (Download) lie in the external storage folder
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Device.reset(PlatformDebugService.PLATFORM_PKG);
        debugService = new PlatformDebugService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(DEBUG_ACTION).setPackage(PlatformDebugService.PLATFORM_PKG),
                new ComponentName(PlatformDebugService.PLATFORM_PKG, PlatformDebugService.PLATFORM_PKG + ".GameDebugService"),
                new Messenger(debugService).getBinder());
        ComponentName launch = new ComponentName(PlatformDebugService.PLATFORM_PKG, PlatformLaunchActivity.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launch);
        IntentFilter filter = new IntentFilter(PlatformLaunchActivity.ACTION);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launch, filter);
    }
}
