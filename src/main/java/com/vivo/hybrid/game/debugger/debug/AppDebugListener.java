package com.vivo.hybrid.game.debugger.debug;

import com.vivo.hybrid.game.debugger.pm.DebuggerInfo;

/**
 * What AppDebugManager reports, on the main thread. Each callback does nothing unless overridden.
 */
public class AppDebugListener {

    /** The platform installed the game package. */
    protected void onInstallSuccess(String pkg) {
    }

    /** The package was not fetched (code below 0) or the platform refused it (its code). */
    protected void onInstallFailed(int code) {
    }

    /** The IDE's debug server told this device's serial number. */
    protected void onSerialNumberFound(String serial) {
    }

    /** The update server offers a newer debugger (isApkUpdate) or a new notice. */
    protected void onDebuggerInfo(DebuggerInfo info, boolean isApkUpdate) {
    }
}
