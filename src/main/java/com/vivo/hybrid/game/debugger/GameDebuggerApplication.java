/*
 * Keeps the running Application in a static field so code without a Context can reach it through
 * getInstance or getContext. It then sets up the debug core only when the current process name
 * matches the package name. Analytics reporting is initialized in every process the app starts.
 * getVendor gives the device brand in lowercase.
 */
package com.vivo.hybrid.game.debugger;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.vivo.analytics.VivoDataReport;
import com.vivo.hybrid.game.debugger.utils.DebugCoreManager;
import com.vivo.hybrid.game.debugger.utils.ProcessUtils;

public class GameDebuggerApplication extends Application {
    private static final String TAG = "GameDebuggerApplication";

    public static final String DEVICE_VIVO = "vivo";

    private static GameDebuggerApplication sContext;

    @Override
    public void onCreate() {
        // Assigned before anything else in onCreate, so the instance is already available while
        // the debug core and analytics are being initialized.
        sContext = this;
        String processName = ProcessUtils.getCurrentProcessName();

        Log.i(TAG, " onCreate");
        // the debug core is only initialized in the main process
        if (getPackageName().equals(processName)) {
            Log.i(TAG, " DebugCoreManager.getInstance().initialize");
            DebugCoreManager.getInstance().initialize(sContext);
        }

        VivoDataReport.getInstance().init(this);
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public synchronized static GameDebuggerApplication getInstance() {
        return sContext;
    }

    public Context getContext() {
        return sContext;
    }

    /**
     * The brand is lowercased so it can be compared with lowercase constants such as DEVICE_VIVO.
     */
    public static String getVendor() {
        return Build.BRAND.toLowerCase();
    }

}
