/*
 * Base for a single download request. download() validates the URL and target path, then asks
 * DownloadManager whether to start now, queue, or reject as a duplicate. execRequest then hands
 * the transfer to a subclass's execRequestImpl. Subclasses report through the callDownload
 * methods, which set the state, drop the task from DownloadManager (which may start a queued task)
 * and post the listener call to the main thread. Cancelling only sets a flag that execRequest and
 * the success and failure reporters check.
 */
package com.vivo.hybrid.game.debugger.utils.dm;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.vivo.hybrid.game.debugger.utils.dm.utils.DownloadInfo;
import com.vivo.hybrid.game.debugger.utils.dm.utils.DownloadListener;
import com.vivo.hybrid.game.debugger.utils.dm.utils.RetryIntercepter;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

public abstract class DownloadImpl {

    public static final String IDENTITY_CODING = "identity";
    protected static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    protected static final String TAG = "DownloadImpl";

    /**
     * 记录各域名是否支持断点下载
     */
    protected static HashMap<String, Boolean> sResumeSupportMap = new HashMap<>();

    private static OkHttpClient sDownloadClient;
    private static OkHttpClient sInpsectorDownloadClient;

    /**
     * Listener calls are posted here so they run on the main thread, whichever thread reports the
     * result.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    protected boolean mShouldFirst = false;
    protected List<String> mHeaders = new ArrayList<>();
    protected DownloadInfo mDownloadInfo = new DownloadInfo();
    /**
     * Atomic because cancel can be called from a different thread than the one running and
     * reporting the transfer.
     */
    protected AtomicBoolean mCancelled = new AtomicBoolean(false);
    protected long mLastProgressTime = 0;
    protected boolean mOpenDiskCache = false;
    /**
     * 任务唯一标识
     */
    protected String mTaskKey;
    protected String mUrl;
    protected String mAbsolutePath;
    protected int mMode;
    protected String mExtraPkg;

    protected String mHost;
    protected DownloadListener mDownloadListener;

    /**
     * Hosts from the builder are marked in the shared static map as supporting resumable
     * downloads, and this map is shared by every task.
     */
    DownloadImpl(RequestBuilder builder) {
        mDownloadInfo.setTaskKey(builder.getTaskKey());
        mDownloadInfo.setUrl(builder.getUrl());
        mDownloadInfo.setAbsolutePath(builder.getAbsolutePath());
        mDownloadInfo.setDownloadMode(builder.getMode());
        mDownloadInfo.setExtraPkg(builder.getExtraPkg());

        mTaskKey    = builder.getTaskKey();
        mUrl        = builder.getUrl();
        mAbsolutePath = builder.getAbsolutePath();
        mDownloadListener = builder.getDownloadListener();
        mShouldFirst = builder.isShouldFirst();
        mMode = builder.getMode();
        mHeaders.addAll(builder.getHeaders());
        mExtraPkg = builder.getExtraPkg();
        mOpenDiskCache = builder.isOpenDiskCache();
        for (String host : builder.getHosts()) {
            sResumeSupportMap.put(host, true);
        }
    }

    /**
     * Built on the first call and cached in a static field, so later callers get the same client:
     * HTTP/1.1 only, 30 s connect, write and read timeouts, and a retry interceptor given 3 tries.
     */
    public static OkHttpClient generateOkHttpClient() {
        if (sDownloadClient == null) {
            final OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();

            okHttpBuilder
                    .connectTimeout(Download.OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .writeTimeout(Download.OPERATION_TIMEOUT, TimeUnit.MILLISECONDS)
                    .readTimeout(Download.OPERATION_TIMEOUT, TimeUnit.MILLISECONDS);
            okHttpBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
            okHttpBuilder.addInterceptor(new RetryIntercepter(Download.DEFAULT_TRY_NUM));

            sDownloadClient = okHttpBuilder.build();
        }
        return sDownloadClient;
    }

    public String getTaskKey() {
        return mTaskKey;
    }

    public DownloadInfo getDownloadInfo() {
        return mDownloadInfo;
    }

    public void download() {
        if (!checkParams()) {
            return;
        }

        switch (DownloadManager.handleDownloadTask(this)) {
            case Download.PRE_STATE_DOWNLOAD_NOW:
                // 立即执行下载
                execRequest();
                break;
            case Download.PRE_STATE_PENDING:
                // 超过同时下载数量限制，先等待
                mDownloadInfo.setDownloadState(Download.State.PENDING);
                break;
            case Download.PRE_STATE_DUPLICATE:
                callDownloadFailed(Download.Error.DUPLICATE, "duplicate task");
                break;
        }
    }

    /**
     * Does the transfer. It is called only from execRequest, after the cancel check and with the
     * state already set to ING.
     */
    abstract protected void execRequestImpl();

    /**
     * Only sets the flag. A running transfer goes on until code that checks mCancelled turns the
     * outcome into a cancel report.
     */
    void cancel() {
        mCancelled.set(true);
    }

    /**
     * 是否优先下载
     * @return true, 加入时会取消当前已有的所有任务
     */
    boolean isShouldFirst() {
        return mShouldFirst;
    }

    /**
     * Checks run in order: an empty URL or path gives LACK_PARAMS, and a URL with no host gives
     * URL_NOT_FORMAT. A directory at the path, or a parent that cannot be created, gives
     * PATH_NOT_FORMAT.
     */
    private boolean checkParams() {
        if (TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(mAbsolutePath)) {
            callDownloadFailed(Download.Error.LACK_PARAMS, "lack of params");
            Log.e(TAG, "url or path can not be null");
            return false;
        }
        Log.d(TAG, "checkParams url:" + mUrl + " path:" + mAbsolutePath);

        // 查找host
        try {
            // A parse error leaves mHost null and is caught, so the host check below reports it;
            // example.com/a.apk, with no scheme, also has no host.
            final URI uri = new URI(mUrl);
            mHost = uri.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(mHost)) {
            callDownloadFailed(Download.Error.URL_NOT_FORMAT, "url not format");
            Log.e(TAG, "url not format");
            return false;
        }
        if ((new File(mAbsolutePath)).isDirectory()) {
            callDownloadFailed(Download.Error.PATH_NOT_FORMAT, "should be file");
            Log.e(TAG, "should be file");
            return false;
        }

        // 保证目录存在
        try {
            // The parent is the text before the last '/', or before the last '\\' when there is no
            // '/'. So /sdcard/game/a.apk gives /sdcard/game, and a bare file name creates nothing.
            int directoryIndex = mAbsolutePath.lastIndexOf("/");
            if (directoryIndex == -1) {
                directoryIndex = mAbsolutePath.lastIndexOf("\\");
            }
            if (directoryIndex >= 0) {
                String directory = mAbsolutePath.substring(0, directoryIndex);
                File dir = new File(directory);

                if (!dir.exists() && !dir.mkdirs()) {
                    throw new Exception("create path failed");
                }
            }
        } catch (Exception e) {
            callDownloadFailed(Download.Error.PATH_NOT_FORMAT, e.getMessage());
            Log.e(TAG, "create path failed", e);
            return false;
        }
        return true;
    }

    /**
     * A cancelled task is reported as cancelled instead. The state is set before removeTaskCache
     * so the archived copy records SUCCESS, and a queued task may start on this thread before the
     * listener post.
     */
    protected void callDownloadSuccess() {
        if (mCancelled.get()) {
            callDownloadCancelled();
            return;
        }

        Log.d(TAG, "callDownloadSuccess");
        mDownloadInfo.setDownloadState(Download.State.SUCCESS);
        DownloadManager.removeTaskCache(mTaskKey);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadSuccess(mDownloadInfo);
                }
            }
        });
    }

    protected void callDownloadFailed(final int code, final String msg) {
        if (mCancelled.get()) {
            callDownloadCancelled();
            return;
        }

        Log.d(TAG, "callDownloadFailed code:" + code
                + " msg:" + msg);

        mDownloadInfo.setDownloadState(Download.State.FAILED);
        DownloadManager.removeTaskCache(mTaskKey);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadFailed(mDownloadInfo, code, msg);
                }
            }
        });
    }

    protected void callDownloadProgress(final long current, final long total) {
        if (total == -1 || current > total) {
            return;
        }

        long curTime = SystemClock.elapsedRealtime();
        // Unknown totals (-1) and overshoots are dropped above. Updates within 100 ms of the last
        // delivered one are also skipped, but current == total always passes. For example, with
        // the last delivered at 1000 ms, 50 of 100 at 1080 ms is skipped, while at 1120 ms it is
        // sent.
        if (current < total && Math.abs(curTime - mLastProgressTime) <= Download.PROGRESS_DURATION_LIMIT) {
            // 普通的进度回调进行筛选，终点始终回调
            return;
        }
        mLastProgressTime = curTime;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadProgress(mDownloadInfo, current, total);
                }
            }
        });
    }

    protected void callDownloadCancelled() {
        Log.d(TAG, "callDownloadCancelled");

        // The state is set before removeTaskCache so that the archived copy records CANCEL.
        mDownloadInfo.setDownloadState(Download.State.CANCEL);
        DownloadManager.removeTaskCache(mTaskKey);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDownloadListener != null) {
                    mDownloadListener.onDownloadCancelled(mDownloadInfo);
                }
            }
        });
    }

    protected Request.Builder obtainOKBuilder() {
        final Request.Builder builder = new Request.Builder().url(mUrl);
        // Reads headers as name/value pairs, and stopping at size - 1 drops an unpaired trailing
        // name, so [A, 1, B] adds only A: 1.
        for (int i = 0; i < mHeaders.size() - 1; i += 2) {
            builder.addHeader(mHeaders.get(i), mHeaders.get(i + 1));
        }
        // Without any Accept-Encoding header, OkHttp would ask for gzip itself and unzip the body
        // transparently.
        if (!mHeaders.contains(HEADER_ACCEPT_ENCODING)) {
            builder.addHeader(HEADER_ACCEPT_ENCODING, IDENTITY_CODING);
        }
        return builder;
    }

    /**
     * Called by download() and by DownloadManager for queued tasks; a task cancelled while queued
     * is reported as cancelled here instead of starting.
     */
    final void execRequest() {
        if (mCancelled.get()) {
            callDownloadCancelled();
            return;
        }
        mDownloadInfo.setDownloadState(Download.State.ING);
        execRequestImpl();
    }
}
