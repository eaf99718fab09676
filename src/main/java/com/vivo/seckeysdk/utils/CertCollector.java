/*
 * Finds the running app through ActivityThread.currentApplication by reflection, so no Context has
 * to be passed in. It logs the request with the caller's backtrace and answers the signatures from
 * the app's own package info.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

/**
 * Hands the native library the signing certificates of the app that it runs in.
 */
public final class CertCollector {
    private CertCollector() {
    }

    /**
     * backtrace is the call stack that the library saw, logged with the answer. Throws when the
     * app cannot be found.
     */
    public static Signature[] collect(String backtrace) throws PackageManager.NameNotFoundException {
        Context app = (Context) ReflectUtils.invokeStaticMethod("android.app.ActivityThread", "currentApplication",
                new Class[0], new Object[0]);
        Logger.debug(Constants.TAG, "collect certificates of " + app.getPackageName() + " for " + backtrace);
        // GET_SIGNATURES is the flag that fills PackageInfo.signatures; without it that array is
        // left null.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
    }
}
