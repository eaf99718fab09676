/*
 * Static helpers that share files through the app's FileProvider, read version codes of installed
 * packages and of apk files, hand apks to the system installer and uninstaller, and resolve the
 * device serial number with a stored fallback.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.vivo.hybrid.game.debugger.GameDebuggerApplication;

import java.io.File;

public class AppUtils {
    private static final String TAG = "AppUtils";

    public static final int REQUEST_UNINSTALL = 30002;

    /** The FileProvider of the manifest that hands files to other apps. */
    public static String getFileProviderAuthority(Context context) {
        // getUriForFile throws IllegalArgumentException for a file outside the paths this provider
        // is configured for.
        return context.getPackageName() + ".fileprovider";
    }

    public static Uri getShareUri(Context context, File file) {
        return FileProvider.getUriForFile(context, getFileProviderAuthority(context), file);
    }

    /**
     * This device's serial number: the device's own when the app may read it, else the one the
     * IDE's debug server told (stored by AppDebugManager.searchSerialNumber), else "".
     */
    public static String getSerialNumber() {
        String serial = null;
        try {
            // From API 26 Build.getSerial needs READ_PHONE_STATE and throws SecurityException
            // without it; older releases read the field.
            serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
        } catch (SecurityException e) {
            Log.i(TAG, "no permission to read the serial number");
        }
        // Build.UNKNOWN is what the system reports for a hidden serial, so it falls through to the
        // stored value, as null and empty do.
        if (!TextUtils.isEmpty(serial) && !Build.UNKNOWN.equals(serial)) {
            return serial;
        }
        Context context = GameDebuggerApplication.getInstance();
        // With no application instance yet the result is ""; a missing stored value also reads as
        // "".
        return context == null ? "" : PreferenceUtils.getString(context, PreferenceUtils.KEY_SERIAL_NUMBER);
    }

    public static void setSerialNumber(Context context, String serial) {
        PreferenceUtils.putString(context, PreferenceUtils.KEY_SERIAL_NUMBER, serial);
    }

    private static PackageInfo getArchiveInfo(Context context, String apkPath) {
        // Flags 0 parse only the basic manifest fields; the result is null for a file that is not
        // a readable apk.
        return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }

    public static String getPackageNameByApk(Context context, String apkPath) {
        PackageInfo info = getArchiveInfo(context, apkPath);
        return info == null ? null : info.packageName;
    }

    public static int getVersionCodeByApk(Context context, String apkPath) {
        PackageInfo info = getArchiveInfo(context, apkPath);
        // -1 marks a file that could not be read.
        return info == null ? -1 : info.versionCode;
    }

    /** The installed version of the package, -1 when it is not installed. */
    public static int getVersionCode(Context context, String pkg) {
        try {
            return context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Hands the apk to the system's package installer. */
    public static void installApk(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The apk is shared through the FileProvider, so it must lie in one of its paths; the
        // grant flag lets the installer read it.
        intent.setDataAndType(getShareUri(context, new File(apkPath)), "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /** Asks the system to uninstall the package; the result comes back under REQUEST_UNINSTALL. */
    public static void uninstallApk(Activity activity, String pkg) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
        // EXTRA_RETURN_RESULT asks the uninstaller to report success or failure back to
        // onActivityResult.
        intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        activity.startActivityForResult(intent, REQUEST_UNINSTALL);
    }
}
