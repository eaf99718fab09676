/*
 * Downloads an APK on a worker thread and installs it or, when its version code is lower than the
 * installed app's, parks its path and asks the user to uninstall first. submitRequest blocks its
 * worker on a CountDownLatch until GameDownloadListener reports an end state, then hands the file
 * path to installApk. sPendingApkPathMap is the state shared by installApk and installPendingApk:
 * a path stored in the downgrade case is fetched by package name once the uninstall has been
 * handled. A separate broadcast path keys downloads by id in sDownloadMap and installs each one
 * when its completion broadcast arrives.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.vivo.hybrid.game.debugger.R;
import com.vivo.hybrid.game.debugger.UninstallDialogActivity;
import com.vivo.hybrid.game.debugger.utils.dm.Download;
import com.vivo.hybrid.game.debugger.utils.dm.DownloadManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;

public class DownloadHelper {
    private static final String TAG = "DownloadHelper";

    /**
     * Maps a download id to the APK path to install when that id's completion broadcast arrives;
     * each entry is removed as it is consumed.
     */
    private static ConcurrentMap<Long, String> sDownloadMap = new ConcurrentHashMap<Long, String>();
    /**
     * Package name to APK path for installs deferred until the older-version conflict is resolved;
     * a later put for the same package replaces the earlier path.
     */
    private static ConcurrentMap<String, String> sPendingApkPathMap = new ConcurrentHashMap<String, String>();
    /**
     * Stops a second receiver from being registered; the receiver resets it when it unregisters
     * itself.
     */
    private static boolean sRegisteredReceiver = false;

    private static void registerDownloadBroadcastReceiver(final Context context) {
        if (sRegisteredReceiver) {
            return;
        }
        IntentFilter filter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!"android.intent.action.DOWNLOAD_COMPLETE".equals(action)) return;
                // 这里获取到的id就是下载任务
                long downloadId = intent.getLongExtra("extra_download_id", -1L);
                // An id that is not in the map yields null, which installApk logs and ignores.
                installApk(context, sDownloadMap.remove(downloadId));
                // Unregisters once no tracked downloads remain, so the next registration call
                // installs a fresh receiver.
                if (sDownloadMap.isEmpty()) {
                    context.unregisterReceiver(this);
                    sRegisteredReceiver = false;
                }
            }
        }, filter);
        sRegisteredReceiver = true;
    }

    public static void submitRequest(final Context context, final String title, final String filename, final String url) {
        Log.d(TAG, "submitRequest title:" + title + " filename:" + filename + " url:" + url);
        // The toast is shown on the calling thread before the work is handed off, so callers need
        // a thread with a Looper, normally the main thread.
        Toast.makeText(context, context.getText(R.string.hint_downloading) + " " + title, Toast.LENGTH_SHORT).show();
        WorkerThread.run(new Runnable() {
            @Override
            public void run() {
                try {
                    // One count: whichever of success, failure or cancel arrives first releases
                    // the wait below.
                    CountDownLatch countDownLatch = new CountDownLatch(1);
                    GameDownloadListener downloadListener = new GameDownloadListener(title, countDownLatch);
                    File downloadFile = getDownloadFile(filename);

                    DownloadManager.get().url(url) //下载链接
                            .path(downloadFile.getAbsolutePath()) //下载路径
                            .setListener(downloadListener)  //下载监听
                            .mode(Download.Mode.NORMAL)  //下载模式
                            .openDiskCache(true)
                            .build()
                            .download();
                    // Blocks this worker until the listener counts down; if interrupted, it falls
                    // through to the check below, where mDownloadSuccess stays false unless
                    // success had already been reported.
                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "com.vivo.hybrid.game.debugger Download exception");
                    }
                    // Installs from the locally computed path, not from the listener's
                    // mDestFilePath.
                    if (downloadListener.mDownloadSuccess) {
                        installApk(context, downloadFile.getAbsolutePath());
                    } else {
                        Log.e(TAG, "com.vivo.hybrid.game.debugger Download exception");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "IOException  download new com.vivo.hybrid.game.debugger version failed!");
                }
            }
        });
    }

    public static void installPendingApk(Context context, String pkgName) {
        // An unknown package yields a null path, which installApk logs and skips; the entry is
        // removed afterwards either way.
        installApk(context, sPendingApkPathMap.get(pkgName));
        sPendingApkPathMap.remove(pkgName);
    }

    public static void installApk(Context context, String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            Log.d(TAG, "apkpath is empty");
            return;
        }

        // The package name is read from the archive itself; if none comes back, the install is
        // abandoned.
        String pkgName = AppUtils.getPackageNameByApk(context, apkPath);
        Log.d(TAG, "installApk: pkgName=" + pkgName);
        if (TextUtils.isEmpty(pkgName)) {
            return;
        }
        // Downgrade check: an APK with version code 5 against an installed code of 7 gives 5 < 7,
        // so the path is parked and the user is asked to uninstall; equal or higher codes install
        // directly.
        if (AppUtils.getVersionCodeByApk(context, apkPath) < AppUtils.getVersionCode(context, pkgName)) {
            sPendingApkPathMap.put(pkgName, apkPath);
            // A live Activity can host the dialog itself; otherwise, as with the application
            // context or a finishing Activity, a separate Activity is started to show it.
            if (context instanceof Activity && !((Activity) context).isFinishing()) {
                createUninstallDialog((Activity) context, pkgName, null).show();
            } else {
                startUninstallDialogActivity(context, pkgName);
            }
        } else {
            AppUtils.installApk(context, apkPath);
        }
    }
    /**
     * Invoked after the positive button has triggered the uninstall, while the dialog is still
     * showing; the dialog is dismissed right after.
     */
    public interface OnPositiveCallback {
        void onCallback(DialogInterface dialog);
    }

    /**
     * The dialog cannot be cancelled with back; both buttons dismiss it, and only OK uninstalls
     * pkgName and runs the optional callback.
     */
    public static AlertDialog createUninstallDialog(final Activity activity,
                                                    final String pkgName, final OnPositiveCallback callback) {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    AppUtils.uninstallApk(activity, pkgName);
                    if (callback != null) {
                        callback.onCallback(dialog);
                    }
                }
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dlg_uninstall_title);
        builder.setMessage(R.string.dlg_uninstall_msg);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, dialogListener);
        builder.setNegativeButton(android.R.string.cancel, dialogListener);
        return builder.create();
    }
    public static void startUninstallDialogActivity(Context context, String pkgName) {
        Intent intent = new Intent(context, UninstallDialogActivity.class);
        intent.putExtra("packageName", pkgName);
        // Needed because context may not be an Activity, such as the receiver's context in the
        // broadcast path.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 获取公共下载目录下的下载文件
     * */
    public static File getDownloadFile(String filename) {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(path, filename);
    }
}
