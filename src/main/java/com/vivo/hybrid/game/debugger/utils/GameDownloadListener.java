/*
 * Bridges the download manager's callbacks to a thread waiting on a CountDownLatch: each end-state
 * callback records the outcome and then counts the latch down. The waiter reads mDownloadSuccess
 * after await returns, and since countDown follows the field write, it sees the final value.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.util.Log;

import com.vivo.hybrid.game.debugger.utils.dm.utils.DownloadInfo;
import com.vivo.hybrid.game.debugger.utils.dm.utils.DownloadListener;

import java.util.concurrent.CountDownLatch;

public class GameDownloadListener implements DownloadListener {
    private static final String TAG = "GameDownloadListener";

    /**
     * Written before the latch is released; stays false on failure, on cancellation, or if no
     * end-state callback ever arrives.
     */
    public boolean mDownloadSuccess = false;
    private int mFinalStatus;
    public String mDestFilePath;
    private CountDownLatch mCountDownLatch;
    /**
     * submitRequest passes the download title here, and it only appears in log lines.
     */
    public String mPkgName;

    public GameDownloadListener(String pkgName, CountDownLatch countDownLatch) {
        mCountDownLatch = countDownLatch;
        mPkgName = pkgName;
    }

    @Override
    public void onDownloadSuccess(DownloadInfo downloadInfo) {
        Log.i(TAG, "onDownloadSucceed, pkgName = " + mPkgName);
        mDownloadSuccess = true;
        mDestFilePath = downloadInfo.getAbsolutePath();
        mCountDownLatch.countDown();
    }

    @Override
    public void onDownloadFailed(DownloadInfo downloadInfo, int errorCode, String errorMsg) {
        Log.i(TAG, "onDownloadFailed, pkgName = " + mPkgName + " , code = " + errorCode);
        mDownloadSuccess = false;
        mFinalStatus = errorCode;
        mCountDownLatch.countDown();
    }

    @Override
    public void onDownloadCancelled(DownloadInfo downloadInfo) {
        mDownloadSuccess = false;
        mCountDownLatch.countDown();
    }

    @Override
    public void onDownloadProgress(DownloadInfo downloadInfo, long progress, long max) {
    }
}
