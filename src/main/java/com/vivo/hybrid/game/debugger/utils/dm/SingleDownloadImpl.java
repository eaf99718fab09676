/*
 * Downloads a file with a single request, resuming from a partial file when the host is known to
 * honor ranges. In RESUME mode, for a host not yet in sResumeSupportMap, a first request with
 * Range bytes=0- only probes: its status (206 or not) is recorded for the host and execRequest is
 * called again, so the next execRequestImpl skips the probe. Otherwise an existing file is either
 * extended with a Range from its length, if the host supports resume, or deleted and fetched
 * whole. Both kinds of response are closed in the callback after their handler returns.
 */
package com.vivo.hybrid.game.debugger.utils.dm;

import android.util.Log;

import com.vivo.hybrid.game.debugger.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SingleDownloadImpl extends DownloadImpl {

    SingleDownloadImpl(RequestBuilder builder) {
        super(builder);
    }

    @Override
    protected void execRequestImpl() {
        Request.Builder okBuilder = obtainOKBuilder();

        long initialSize = 0;
        // Only RESUME mode probes; other modes go straight to the download and treat an unknown
        // host as not resumable.
        boolean shouldRequestHeader = mMode == Download.Mode.RESUME;
        boolean supportResume = false;
        // 已知该host是否支持断点时，不再请求头信息
        if (sResumeSupportMap.containsKey(mHost)) {
            shouldRequestHeader = false;
            // A recorded result overrides the mode, so even non-RESUME modes resume on hosts
            // recorded as supporting ranges.
            supportResume = sResumeSupportMap.get(mHost);
        }

        if (shouldRequestHeader) {
            okBuilder.addHeader("Range", "bytes=0-");

        } else {
            File file = new File(mAbsolutePath);
            if (file.exists()) {
                // 范围下载
                initialSize = file.length();
                if (!supportResume) {
                    // Without resume support a partial file cannot be continued, so it is removed
                    // and the download starts from byte 0.
                    file.delete();
                    initialSize = 0;
                } else if (initialSize > 0) {
                    // Requests the rest from the current length, e.g. a 1000-byte file sends
                    // bytes=1000-.
                    okBuilder.addHeader("Range", "bytes=" + initialSize + "-");
                }
            }
        }

        // Final copies so the anonymous callback can capture them.
        final boolean finalShouldRequestHeader = shouldRequestHeader;
        final long finalInitialSize = initialSize;
        final boolean finalSupportResume = supportResume;
        generateOkHttpClient().newCall(okBuilder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callDownloadFailed(Download.Error.REQUEST_FAILED, e != null ? e.getMessage() : "request failed");
            }

            @Override
            public void onResponse(Call call, Response response) {
                // 注意：流只能读取一次
                if (finalShouldRequestHeader) {
                    handleHeaderResponse(response);
                } else {
                    handleDownloadResponse(response, finalInitialSize, finalSupportResume);
                }

                // Closed here rather than in the handlers; the probe body is never read.
                FileUtils.closeQuietly(response);
            }
        });
    }

    private void handleHeaderResponse(Response response) {
        if (!response.isSuccessful()) {
            callDownloadFailed(Download.Error.RESPONSE_EMPTY, "request header failed");
            return;
        }

        // 206 means the server honored the range; any other success code marks the host as not
        // resumable.
        sResumeSupportMap.put(mHost, response.code() == 206);

        // 此时忽略range范围头，切换到下载任务开始
        execRequest();
    }

    private void handleDownloadResponse(Response response, long initialSize, boolean supportResume) {
        if (!response.isSuccessful()) {
            callDownloadFailed(Download.Error.RESPONSE_EMPTY, "request download failed");
            return;
        }
        // A server that ignores the range sends the whole file (200), which is written from the start.
        if (response.code() != 206) {
            initialSize = 0;
        }

        ResponseBody body = response.body();
        if (body == null) {
            callDownloadFailed(Download.Error.RESPONSE_EMPTY, "request download null");
            return;
        }

        byte[] bytes = new byte[2048];
        File file = new File(mAbsolutePath);
        InputStream is = null;
        FileOutputStream fos = null;
        boolean finished = false;
        try {
            // Creates the file when it is missing; a failed creation goes to the catch and reports
            // READ_FAILED.
            if (!file.exists() && !file.createNewFile()) {
                throw new Exception("create file failed");
            }

            is = body.byteStream();
            // Appends when continuing a partial file, otherwise truncates it.
            fos = new FileOutputStream(file, initialSize > 0);
            int len;
            long current = initialSize;
            // Progress counts the bytes already on disk: with 1000 bytes present and a 4000-byte
            // body, progress runs from 1000 to 5000.
            long total = body.contentLength() + initialSize;
            while ((len = is.read(bytes)) != -1) {
                // cancel 为true时，父类触发回调
                if (mCancelled.get()) {
                    // Returning here leaves finished false, so the finally block deletes the
                    // partial file unless the host supports resume, in which case the file is kept
                    // for a later ranged request.
                    callDownloadCancelled();
                    return;
                }
                fos.write(bytes, 0, len);
                current += len;
                // 回调文件下载进度
                callDownloadProgress(current, total);
            }

            fos.flush();
            callDownloadSuccess();
            // Set only after the success callback, so the finally block keeps the completed file.
            finished = true;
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
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.d(TAG, "close output error", e);
                }
            }

            // 不支持断点的range范围下载，遇到非正常下载的情况，删除废文件
            if (!finished && !supportResume) {
                file.delete();
            }
        }
    }
}
