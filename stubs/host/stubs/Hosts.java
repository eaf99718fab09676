package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.vivo.hybrid.sdk.Hybrid;

/**
 * Puts the stand-ins of the hosts in place under Robolectric, for the start, the examples and the
 * tests: the game platform app com.vivo.hybrid (its package and meta-data, and its BindHybrid
 * service, see PlatformServer), the game engine (GameEngineService) and the data report collector
 * (DataReportServer).
 */
public final class Hosts {
    public static final String PLATFORM_PKG = "com.vivo.hybrid";
    public static final String BIND_ACTION = "com.vivo.hybrid.main.BindHybrid";

    /** The platform service of the last install. */
    public static PlatformServer platform;

    private Hosts() {
    }

    /**
     * Installs the platform (version 1100, game card version 8) and binds its service. A binding
     * left from an earlier run in this process is dropped first.
     */
    public static void install(Application app) {
        Hybrid.disconnect(app);
        installPlatform(app, 1100, 8);
        platform = new PlatformServer(app);
        Intent bind = new Intent(BIND_ACTION).setPackage(PLATFORM_PKG);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PLATFORM_PKG, PLATFORM_PKG + ".main.BindHybridService"), platform);
        DataReportServer.install(app);
        SecurityKeystore.install(app);
        GameEngineService.install(app);
        DebuggerHosts.install(app);
    }

    /** (Re)installs the platform package with the given meta-data. */
    public static void installPlatform(Application app, int platformVersion, int gameCardVersion) {
        PackageInfo info = new PackageInfo();
        info.packageName = PLATFORM_PKG;
        info.versionName = (platformVersion / 1000) + "." + (platformVersion % 1000 / 100) + "." + (platformVersion % 100);
        info.versionCode = platformVersion;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PLATFORM_PKG;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("platformVersion", platformVersion);
        info.applicationInfo.metaData.putString("platformVersionName", info.versionName);
        info.applicationInfo.metaData.putInt("gameCardVersion", gameCardVersion);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Removes the platform: its package and its service. */
    public static void removePlatform(Application app) {
        Hybrid.disconnect(app);
        shadowOf(app.getPackageManager()).deletePackage(PLATFORM_PKG);
        shadowOf(app).declareActionUnbindable(BIND_ACTION);
    }
}
