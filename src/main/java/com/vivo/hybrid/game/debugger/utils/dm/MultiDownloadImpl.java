/*
 * Downloads one file into mAbsolutePath with HTTP Range requests, splitting it into parallel parts
 * when the server allows. The first request asks for bytes=0-. If the server answers 206 with a
 * body of at least Download.MULTI_DOWNLOAD_MIN_SIZE bytes, that response is closed unread and one
 * ranged request per part is enqueued; otherwise the first body itself is written. Each part
 * writes its own slice through a separate RandomAccessFile seeked to its start offset. The parts
 * share the atomic counters below, so progress is summed across them, only the first failure is
 * reported and it stops the others, and success or cancel is reported once every part has ended.
 */
package com.vivo.hybrid.game.debugger.utils.dm;

import android.util.Log;

import com.vivo.hybrid.game.debugger.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 范围请求大文件，支持范围下载且不小于2M时分两段并发下载
 */
public class MultiDownloadImpl extends DownloadImpl {
    /**
     * Static, so progress callbacks from every instance of this class are serialized on one
     * monitor; the empty array serves only as a lock object.
     */
    private static final byte[] sLock = new byte[0];
    /**
     * Set by the first failure; later failures are dropped, and running parts stop writing at
     * their next chunk.
     */
    private AtomicBoolean mFailedState = new AtomicBoolean(false);
    /**
     * Parts that ended in success or cancel: the task reports its end once every part has ended.
     */
    private AtomicInteger mEndedParts = new AtomicInteger(0);
    /**
     * Stays 1 unless the file is split, so a single unsplit body ends the task with one success.
     */
    private AtomicInteger mTotalThread = new AtomicInteger(1);
    /**
     * Length reported by the first response, used as the progress total for all parts.
     */
    private AtomicLong mTotalLength = new AtomicLong(0);
    /**
     * Bytes written by all parts together.
     */
    private AtomicLong mFinishedLength = new AtomicLong(0);

    MultiDownloadImpl(RequestBuilder builder) {
        super(builder);
    }

    @Override
    protected void execRequestImpl() {
        // Starts at offset 0 with an open-ended range, so one response gives both the length and
        // whether ranges are honored.
        handleDownloadTask(true, 0, -1);
    }

    private void handleDownloadTask(final boolean isFirst, final long start, final long end) {
        // Builds an inclusive range header: start 0 and end -1 give bytes=0-, start 5 and end 10
        // give bytes=5-10.
        StringBuilder builder = new StringBuilder("bytes=");
        builder.append(start).append("-");
        if (end >= 0) {
            builder.append(end);
        }

        Request.Builder okBuilder = obtainOKBuilder();
        okBuilder.addHeader("Range", builder.toString());
        generateOkHttpClient().newCall(okBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callDownloadFailed(Download.Error.REQUEST_FAILED, e != null ? e.getMessage() : "request failed");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    FileUtils.closeQuietly(response);
                    callDownloadFailed(Download.Error.RESPONSE_EMPTY, "request download failed");
                    return;
                }

                ResponseBody body = response.body();
                if (body == null) {
                    callDownloadFailed(Download.Error.RESPONSE_EMPTY, "request download null");
                    return;
                }

                long curLength = body.contentLength();
                if (isFirst) {
                    // Only the first response sets the total, because part responses carry just
                    // their slice length.
                    mTotalLength.set(curLength);
                }

                // Part requests always write their slice; the first request writes the whole body
                // itself when the server sent a non-206 success or the file is under the size
                // limit.
                if (!isFirst || response.code() != 206 || curLength < Download.MULTI_DOWNLOAD_MIN_SIZE) {
                    handleDownloadResponse(body, start);
                } else {
                    // total只有在206且文件大于2M的情况下才会走多线程断点系列
                    int thread = Download.MULTI_DOWNLOAD_CORE;
                    mTotalThread.set(thread);

                    // Example with two parts and a length of 10: step is 5, part 0 asks for 0-4
                    // and the last part asks for 5-10, so the last part also takes any remainder
                    // of the division.
                    long step = curLength / thread;
                    for (int i = 0; i < thread; i++) {
                        final long curStart = i * step;
                        final long curEnd = (i == thread - 1) ? curLength : curStart + step - 1;
                        handleDownloadTask(false, curStart, curEnd);
                    }
                    // The first body is not read in this branch; closing it releases its
                    // connection while the parts download.
                    FileUtils.closeQuietly(response);
                }
            }
        });
    }

    private void handleDownloadResponse(ResponseBody body, long start) {
        InputStream is = null;
        RandomAccessFile raf = null;
        try {
            byte[] bytes = new byte[4 * 1024];
            File file = new File(mAbsolutePath);
            raf = new RandomAccessFile(file, "rwd");
            // Parts seek to disjoint offsets in the same file, so they can write concurrently
            // without overlapping.
            raf.seek(start);
            is = body.byteStream();
            int len;
            while ((len = is.read(bytes)) != -1) {
                if (mCancelled.get()) {
                    callDownloadCancelled();
                    return;
                }
                // 已失败则停止写入
                if (mFailedState.get()) {
                    // Returns without any callback, because the part that failed has already
                    // reported the failure.
                    return;
                }
                raf.write(bytes, 0, len);
                // addAndGet sums bytes across parts, so the reported progress covers the whole
                // file.
                callDownloadProgress(mFinishedLength.addAndGet(len), mTotalLength.get());
            }
            callDownloadSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            callDownloadFailed(Download.Error.READ_FAILED, e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d(TAG, "close input error", e);
                }
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    Log.d(TAG, "close output error", e);
                }
            }
        }
    }

    @Override
    protected void callDownloadSuccess() {
        // 每一份都结束了才能回调成功；期间被cancel时父类改为回调cancel
        if (mEndedParts.addAndGet(1) == mTotalThread.get()) {
            // Equality means only the part that ends last triggers the callback, for example the
            // second of two parts.
            super.callDownloadSuccess();
        }
    }

    @Override
    protected void callDownloadFailed(int code, String message) {
        // compareAndSet lets only the first failure from any part reach the base class, and it
        // also sets the flag that stops the other parts writing.
        if (mFailedState.compareAndSet(false, true)) {
            super.callDownloadFailed(code, message);
        }
    }

    @Override
    protected void callDownloadProgress(long finished, long total) {
        // 多线程时会并发调用，需要同步
        synchronized (sLock) {
            super.callDownloadProgress(finished, total);
        }
    }

    @Override
    protected void callDownloadCancelled() {
        // 每一份都结束了（成功或cancel）才能回调cancel. ">=": a success that the base class turns
        // into a cancel arrives after its part was already counted as ended.
        if (mEndedParts.addAndGet(1) >= mTotalThread.get()) {
            super.callDownloadCancelled();
        }
    }
}
