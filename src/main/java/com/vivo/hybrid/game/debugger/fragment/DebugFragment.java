/*
 * Base fragment that gathers a game package from three sources and hands it to AppDebugManager for
 * install. An IDE intent or a scanned code stores the debug server and downloads the bundle from
 * it, while a picked document is copied into the cache. Both paths end in installPackage on the
 * main thread, which sends the file's FileProvider Uri to the platform. The install result, the
 * serial number and update notices come back through the inner listener. mIsIdeDebug is set only
 * by an IDE request and reset by any failure or cancel; subclasses supply startDebugging and
 * onUsbDebugDisable and call prepareDebugging before a launch.
 */
package com.vivo.hybrid.game.debugger.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.vivo.hybrid.game.debugger.R;
import com.vivo.hybrid.game.debugger.debug.AppDebugManager;
import com.vivo.hybrid.game.debugger.pm.DebugCore;
import com.vivo.hybrid.game.debugger.pm.DebuggerInfo;
import com.vivo.hybrid.game.debugger.utils.AppUtils;
import com.vivo.hybrid.game.debugger.utils.DebugCoreManager;
import com.vivo.hybrid.game.debugger.utils.FileUtils;
import com.vivo.hybrid.game.debugger.utils.HttpUtils;
import com.vivo.hybrid.game.debugger.utils.PreferenceUtils;
import com.vivo.hybrid.game.debugger.utils.WorkerThread;
import com.vivo.hybrid.game.debugger.utils.dm.Download;
import com.vivo.hybrid.game.debugger.utils.dm.DownloadManager;
import com.vivo.hybrid.game.debugger.utils.dm.utils.DownloadInfo;
import com.vivo.hybrid.game.debugger.utils.dm.utils.DownloadListener;

import java.io.File;
import java.io.IOException;

/**
 * The debug flow that a platform's screen shares: the IDE's request, the scanner, a picked
 * package, the online update, and the checks before a debug launch.
 *
 * The IDE starts MainActivity with the extra EXTRA_IDE_SERVER (its debug server, host:port); the
 * scanner app answers ACTION_SCAN with EXTRA_SCAN_RESULT (the same address, from the IDE's code).
 * Either way the package is then fetched from the debug server (HttpUtils.PATH_BUNDLE).
 */
public abstract class DebugFragment extends Fragment {
    private static final String TAG = "DebugFragment";

    public static final String EXTRA_IDE_SERVER = "server";
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";
    /**
     * These request codes differ from AppUtils.REQUEST_UNINSTALL, so onActivityResult can tell the
     * results apart.
     */
    static final int REQUEST_SCAN = 20001;
    static final int REQUEST_PICK_PACKAGE = 20002;
    static final int REQUEST_READ_PHONE_STATE = 20003;

    /** The next install came from the IDE: it is debugged, not just launched. */
    protected boolean mIsIdeDebug;
    /** The platform version of the debug core used for the launch. */
    protected int mUsedPlatformVersionCode;

    protected abstract void startDebugging();

    protected abstract void onUsbDebugDisable();

    /**
     * What the platform and the servers report to this screen. GameFragment extends it for the
     * install result.
     */
    public class AppDebugListener extends com.vivo.hybrid.game.debugger.debug.AppDebugListener {
        @Override
        protected void onInstallFailed(int code) {
            // Any failure ends the IDE debug, so the next install is not taken as IDE-driven.
            mIsIdeDebug = false;
            // The platform's code is shown in the toast; -1 comes from AppDebugManager when the
            // service cannot be bound.
            toast(getString(R.string.toast_install_failed, code));
        }

        @Override
        protected void onSerialNumberFound(String serial) {
            // The serial may arrive after the fragment has left its activity, and isAdded keeps
            // that case from starting a debug.
            if (isAdded()) {
                startDebugging();
            }
        }

        @Override
        protected void onDebuggerInfo(DebuggerInfo info, boolean isApkUpdate) {
            Activity activity = getActivity();
            // A detached fragment or a finishing activity gets no dialog.
            if (activity != null && !activity.isFinishing()) {
                new DebuggerUpdateDialog(activity, info, isApkUpdate).show();
            }
        }
    }

    private void toast(String text) {
        Context context = getContext();
        // getContext is null once the fragment is detached, e.g. when a download callback arrives
        // late.
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /** The debug server of the debug cores' config stands in while none is set. */
    protected void setupServer() {
        String server = DebugCoreManager.getInstance().getServer();
        // A server stored by the IDE or the scanner always wins; the config's server only fills an
        // empty setting.
        if (TextUtils.isEmpty(HttpUtils.getDebugServer(getActivity())) && !TextUtils.isEmpty(server)) {
            HttpUtils.setDebugServer(getActivity(), server);
        }
    }

    /** An intent from the IDE: its debug server is kept, and its package fetched and debugged. */
    protected void handleIDERequest(Intent intent) {
        // A null intent, or one without the extra, is not an IDE request and changes nothing.
        String server = intent == null ? null : intent.getStringExtra(EXTRA_IDE_SERVER);
        if (TextUtils.isEmpty(server)) {
            return;
        }
        Log.i(TAG, "IDE request from " + server);
        // Stored before the download, so updateOnline builds its URL from this server.
        HttpUtils.setDebugServer(getActivity(), server);
        mIsIdeDebug = true;
        updateOnline();
    }

    protected void startScanner() {
        startActivityForResult(new Intent(ACTION_SCAN), REQUEST_SCAN);
    }

    protected void pickPackage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any type is accepted; a file that is not a game package comes back as a failed install.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, REQUEST_PICK_PACKAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or scan returns without data and changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_SCAN) {
            String server = data.getStringExtra(EXTRA_SCAN_RESULT);
            if (!TextUtils.isEmpty(server)) {
                // Trimmed, so whitespace around host:port in the scanned text is not stored.
                HttpUtils.setDebugServer(getActivity(), server.trim());
                updateOnline();
            }
        } else if (requestCode == REQUEST_PICK_PACKAGE && data.getData() != null) {
            copyAndInstall(data.getData());
        }
    }

    /** The picked file is copied first: the platform reads it through this app's FileProvider. */
    private void copyAndInstall(final Uri picked) {
        final Activity activity = getActivity();
        // The application context is used for the copy, which runs on a worker thread.
        final Context context = activity.getApplicationContext();
        // Each pick overwrites the same file, cache/rpk/picked.rpk.
        final File file = getPackageFile(context, "picked.rpk");
        WorkerThread.run(new Runnable() {
            @Override
            public void run() {
                try {
                    // openInputStream may return null or throw for a Uri the app cannot read. The
                    // RuntimeException branch covers both, and the copy is abandoned with only a
                    // log line.
                    FileUtils.copy(context.getContentResolver().openInputStream(picked), file);
                } catch (IOException | RuntimeException e) {
                    Log.e(TAG, "copy " + picked, e);
                    return;
                }
                // The captured activity is used even if the fragment has left it; installPackage
                // then finds no activity and does nothing.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        installPackage(file);
                    }
                });
            }
        });
    }

    private static File getPackageFile(Context context, String name) {
        return new File(new File(context.getCacheDir(), "rpk"), name);
    }

    private void installPackage(File file) {
        // Null once the fragment is detached, so a late copy or download result installs nothing.
        Context context = getActivity();
        if (context != null) {
            // An empty package name means the expected package is not known. silent is false, so
            // the listener hears the result.
            AppDebugManager.getInstance(context).sendInstallPackageMessage("",
                    AppUtils.getShareUri(context, file), false);
        }
    }

    /** Fetches the package from the debug server again and installs it. */
    protected void updateOnline() {
        if (TextUtils.isEmpty(HttpUtils.getDebugServer(getActivity()))) {
            toast(getString(R.string.toast_no_server));
            return;
        }
        // Always cache/rpk/online.rpk, replaced by each update.
        final File file = getPackageFile(getActivity(), "online.rpk");
        // a fresh download: a host known to resume would otherwise continue the old package
        file.delete();
        DownloadManager.get()
                .url(HttpUtils.getDebugServerUrl(getActivity(), HttpUtils.PATH_BUNDLE))
                .path(file.getAbsolutePath())
                .mode(Download.Mode.NORMAL)
                .setListener(new DownloadListener() {
                    @Override
                    public void onDownloadSuccess(DownloadInfo downloadInfo) {
                        // mIsIdeDebug is left untouched here, so it still holds when the install
                        // result comes back.
                        installPackage(file);
                    }

                    @Override
                    public void onDownloadFailed(DownloadInfo downloadInfo, int errorCode, String errorMsg) {
                        mIsIdeDebug = false;
                        // The download error is shown negated; e.g. download error 3 toasts as -3.
                        toast(getString(R.string.toast_install_failed, -errorCode));
                    }

                    @Override
                    public void onDownloadCancelled(DownloadInfo downloadInfo) {
                        mIsIdeDebug = false;
                    }

                    @Override
                    public void onDownloadProgress(DownloadInfo downloadInfo, long progress, long max) {
                    }
                })
                .build()
                .download();
    }

    /**
     * ADB mode needs USB debugging on; the debug core that serves the platform picks the platform
     * version sent with the launch.
     */
    protected void prepareDebugging() {
        Context context = getActivity();
        // In ADB mode, a missing ADB_ENABLED setting reads as 0, as does one that is off; either
        // makes the subclass turn ADB mode off, and the launch still goes on.
        if (PreferenceUtils.isUseADB(context)
                && Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 0) {
            Log.i(TAG, "USB debugging is off, ADB mode is turned off");
            onUsbDebugDisable();
        }
        int platformVersion = AppDebugManager.getCurrentPlatformVersion();
        DebugCore core = DebugCoreManager.getInstance().getDebugCore(platformVersion);
        // With no matching core, the platform's own version is kept. E.g. platform 1080 with a
        // core covering 1070 to 1090 uses that core's base 1070.
        mUsedPlatformVersionCode = core != null ? core.getPlatformVersionCode() : platformVersion;
        startDebugging();
    }

    protected void requestReadPhoneStatePermissionIfNeeded() {
        // Asks only when the permission is not granted; the answer comes to
        // onRequestPermissionsResult under REQUEST_READ_PHONE_STATE.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        }
    }
}
