/*
 * Sends analytics report payloads over HTTP POST and reports each outcome through the abstract
 * onSuccess and onFailure callbacks that subclasses implement. sendReport first checks
 * connectivity and an optional Wi-Fi-only rule from the per-app config. It then takes the "data"
 * and "data_count" entries out of the map. Non-empty content is UTF-8 encoded, optionally
 * compressed and encrypted according to the flag bits, and posted as an octet-stream body, with
 * the remaining map entries plus reportCount and len added to the URL query; empty content falls
 * back to postForm, which sends the map as a URL-encoded form. Oversized bodies, encryption that
 * shrinks the data, responses other than "1" and I/O errors are submitted to ReportManager as
 * HttpRecords, and readStream turns response bodies into UTF-8 text.
 */
package com.vivo.analytics.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.analytics.storage.HttpRecord;
import com.vivo.analytics.storage.ReportManager;
import com.vivo.analytics.util.CompressUtil;
import com.vivo.analytics.util.DataEncoder;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.NetworkUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.security.JVQException;
import com.vivo.security.VivoSecurityCipher;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Subclasses supply only the two callbacks; every path through sendReport that returns normally
 * calls exactly one of them.
 */
public abstract class BaseHttpService implements ReportTransport {
    /**
     * Flag bits are ORed into the flags argument of sendReport, so 3 means compress first, then
     * encrypt the compressed bytes.
     */
    public static final int FLAG_COMPRESS = 0x1;
    public static final int FLAG_ENCRYPT = 0x2;
    private static final int CONNECT_TIMEOUT_MS = 20 * 1000;
    private static final int READ_TIMEOUT_MS = 10 * 1000;
    private static final int BUFFER_SIZE = 8 * 1024;
    /**
     * A UTF-8 payload above 2 MiB is only recorded as an HttpRecord; the body is still processed
     * and sent.
     */
    private static final long MAX_BODY_SIZE = 2 * 1024 * 1024;

    private static final String TAG = "HttpService";

    private final Context context;
    /**
     * Created once per instance from the context and used only for the FLAG_ENCRYPT step in
     * sendReport.
     */
    private VivoSecurityCipher cipher;

    BaseHttpService(Context context) {
        this.context = context;
        this.cipher = new VivoSecurityCipher(this.context);
    }

    protected abstract void onSuccess(SuccessResult result);

    protected abstract void onFailure(ErrorResult errorResult);

    @Nullable
    private static String postForm(String url, Map<String, String> nameValuePairs) {
        Uri.Builder builder = new Uri.Builder();

        LogUtil.i(TAG, "getResponseByHttp: " + nameValuePairs);
        // sendReport never reaches this with null, because it replaces a null map with an empty
        // HashMap first.
        if (nameValuePairs == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : nameValuePairs.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if ("data".equals(key)) {
                LogUtil.i(TAG,"orignal data: "+" lenght: "+value.length()+" value： " +value);
                // Only the "data" value is transformed; appendQueryParameter then percent-encodes
                // the already URL-encoded string a second time.
                value = DataEncoder.encode(value);
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                    LogUtil.i(TAG, "utf encode data: " + " lenght: " + value.length());
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            builder.appendQueryParameter(key, value);
        }

        // With an empty map no parameter is appended, which is why the log line below guards the
        // length with isEmpty.
        final String queryString = builder.build().getEncodedQuery();
        LogUtil.i(TAG, "queryLength: " + (TextUtils.isEmpty(queryString) ? 0 : queryString.length()) + " query: " + queryString);
        LogUtil.i(TAG, "url: " + url);
        LogUtil.i(TAG, "queryString: " + queryString);
        BufferedOutputStream out = null;
        OutputStream dos = null;
        InputStream input = null;
        HttpURLConnection conn = null;
        String response = null;
        try {
            conn = openConnection(new URL(url));
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoOutput(true);
            // The fixed length is counted with the default charset while the write uses
            // ISO-8859-1; an encoded query is pure ASCII, so both counts agree.
            conn.setFixedLengthStreamingMode(queryString.getBytes().length);
            conn.setRequestMethod("POST");
            dos = conn.getOutputStream();
            out = new BufferedOutputStream(dos);
            out.write(queryString.getBytes("ISO-8859-1"));
            out.flush();
            // HttpURLConnection throws IOException here for 4xx and 5xx statuses, so response
            // stays null in those cases.
            input = conn.getInputStream();
            response = readStream(input);
            LogUtil.i(TAG, "response: " + response);
            input.close();
            input = null;
        } catch (EOFException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AssertionError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the buffered stream also closes dos, so the second close is a no-op unless
            // the wrapper was never created.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return response;
    }

    private static HttpURLConnection openConnection(URL url) throws IOException {
        // The cast assumes an http or https URL.
        return (HttpURLConnection) url.openConnection();
    }

    @Override
    public final void sendReport(String appId, String url, Map<String, String> data, int flags, boolean forceWifi) {
        byte[] compressed = null;
        // An offline device fails with code 0 before any config lookup or payload work.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            onFailure(new ErrorResult(0));
            LogUtil.e(TAG, "request url : " + url + " error reason by net is unavailable");
            return;
        }
        ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
        // The Wi-Fi gate applies only when the caller passes forceWifi and the app config's net
        // type is 1; a non-Wi-Fi connection then fails with code 0.
        if (forceWifi && config.getNetType() == 1) {
            if (NetworkUtil.getNetworkType(context) != ConnectivityManager.TYPE_WIFI) {
                onFailure(new ErrorResult(0));
                LogUtil.e(TAG, "wifi limit and current nettype is not wifi !!!!!!!!");
                return;
            }
        }
        if (data == null) {
            data = new HashMap<>();
        }
        // Removing these keys keeps them out of the query string, and it also changes the caller's
        // map.
        final String content = data.remove("data");
        final String dataCountStr = data.remove("data_count");
        int dataCount = 0;
        // A numeric string such as "12" gives 12; an empty string or a value like "abc" leaves
        // dataCount at 0.
        if (!TextUtils.isEmpty(dataCountStr)) {
            try {
                dataCount = Integer.valueOf(dataCountStr);
            } catch (Exception e) {
                dataCount = 0;
            }
        }

        String response = "";
        if (!TextUtils.isEmpty(content)) {


            try {

                byte[] original = content.getBytes("UTF-8");
                long originBytes = original == null ? 0 : original.length;
                LogUtil.i(TAG, "origin size: " + (content == null ? "0" : content.length()) + " ;byte size = " + originBytes + "; data ; " + content);
                if (originBytes > MAX_BODY_SIZE) {
                    ReportManager.getInstance().submit(HttpRecord.create(appId, url, dataCount)
                            .withSize(originBytes));
                }
                long compressStart = System.currentTimeMillis();
                byte[] encrypted = null;
                // Starting from the raw bytes means that with neither flag set the UTF-8 payload
                // is sent unchanged.
                compressed = original;
                if ((flags & FLAG_COMPRESS) != 0) {
                    compressed = CompressUtil.compress(original);
                }
                long compressBytes = compressed == null ? 0 : compressed.length;
                LogUtil.i(TAG, "compress size = " + compressBytes + " ;cost = " + (System.currentTimeMillis() - compressStart));
                long encryptStart = System.currentTimeMillis();
                if ((flags & FLAG_ENCRYPT) != 0) {
                    encrypted = cipher.aesEncryptBinary(compressed);
                    long encryptBytes = encrypted == null ? 0 : encrypted.length;
                    // Encryption counts as failed when it yields no bytes or fewer bytes than it
                    // was given, e.g. 500 compressed bytes becoming 480; the size change is
                    // recorded and the call fails with code 3. The check is skipped when the input
                    // was empty.
                    if (compressBytes > 0 && (encryptBytes <= 0 || encryptBytes < compressBytes)) {
                        ReportManager.getInstance().submit(HttpRecord.create(appId, url, dataCount)
                                .withSizeChange(compressBytes, encryptBytes));
                        LogUtil.e(TAG, "handle data error of encrypt failed!!");
                        onFailure(new ErrorResult(3));
                        return;
                    }
                } else {
                    encrypted = compressed;
                }
                LogUtil.i(TAG, "encrypt byte size = " + (encrypted == null ? "0" : encrypted.length)
                        + " ;cost = " + (System.currentTimeMillis() - encryptStart));
                // From here on compressed holds the final request body, whose length feeds the len
                // parameter and the SuccessResult size.
                compressed = encrypted;
            } catch (IOException | JVQException e) {
                ReportManager.getInstance().submit(HttpRecord.create(appId, url, dataCount)
                        .withException(e));
                e.printStackTrace();
                LogUtil.e(TAG, "handle data error");
                onFailure(new ErrorResult(-1));
                return;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG, "handle data error");
                onFailure(new ErrorResult(-1));
                return;
            }
            // Guards against the compression or encryption step returning null, which would break
            // the len parameter and the write below.
            if (compressed == null) {
                LogUtil.e(TAG, "valueBytes is null");
                onFailure(new ErrorResult(-1));
                return;
            }
            Uri.Builder builder = new Uri.Builder();
            // idList goes first in the query and is dropped when empty; removing it stops the loop
            // below from adding it again.
            if (data.containsKey("idList")) {
                String idList = data.get("idList");
                if (!TextUtils.isEmpty(idList)) builder.appendQueryParameter("idList", idList);
                data.remove("idList");
            }
            for (Map.Entry<String, String> entry : data.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries whose key or value is empty are left out of the query.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    builder.appendQueryParameter(key, value);
                }
            }
            builder.appendQueryParameter("reportCount", String.valueOf(dataCount));
            // len is the byte count of the body actually sent, e.g. 1000 raw bytes compressed to
            // 300 and encrypted to 320 gives len=320.
            builder.appendQueryParameter("len", String.valueOf(compressed.length));
            String queryParam = builder.build().getEncodedQuery();
            // Appends with "&" when the base URL already carries a query.
            String requestUrl = url.contains("?") ? url + "&" + queryParam : url + "?" + queryParam;
            LogUtil.i(TAG, "url: " + requestUrl);
            LogUtil.i(TAG, "queryString: " + queryParam);

            BufferedOutputStream out = null;
            OutputStream dos = null;
            InputStream input = null;
            HttpURLConnection conn = null;

            // Wall-clock time stamps the record, while elapsedRealtime measures the duration,
            // which stays correct if the system clock changes.
            long reqTs = System.currentTimeMillis();
            long reqElapseTs = SystemClock.elapsedRealtime();
            // If an exception hits before getResponseCode, code keeps this 200, so the failure is
            // recorded as a network error rather than a request error.
            int code = 200;
            try {
                conn = openConnection(new URL(requestUrl));
                conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
                conn.setReadTimeout(READ_TIMEOUT_MS);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                dos = conn.getOutputStream();
                out = new BufferedOutputStream(dos);
                out.write(compressed);
                out.flush();
                code = conn.getResponseCode();
                // For error statuses this throws IOException after code has been set, so the catch
                // below records the real status.
                input = conn.getInputStream();
                response = readStream(input);
                LogUtil.i(TAG, "result : " + response);
                // A body other than "1" is recorded with the network type and status, but a
                // non-empty body still leads to onSuccess below.
                if (!"1".equals(response)) {
                    int networkType = NetworkUtil.getNetworkType(context);
                    ReportManager.getInstance().submit(HttpRecord.create(appId, url, dataCount)
                            .withResponse(networkType, code, response));
                }
            } catch (IOException e) {
                int networkType = NetworkUtil.getNetworkType(context);
                boolean success = code >= 200 && code < 300;
                // A 2xx status, the untouched default, or -1 (getResponseCode's value for a
                // response that isn't valid HTTP) counts as a network error; any other status is
                // recorded as a request error with that code.
                if (success || code == -1) {
                    ReportManager.getInstance().submit(HttpRecord.create(appId, url, dataCount)
                            .withNetworkError(networkType, e, reqTs, SystemClock.elapsedRealtime() - reqElapseTs));
                } else {
                    ReportManager.getInstance().submit(HttpRecord.create(appId, url, dataCount)
                            .withRequestError(networkType, code, e, reqTs, SystemClock.elapsedRealtime() - reqElapseTs));
                }
                e.printStackTrace();
            } catch (AssertionError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (Exception e) {
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            // "data" and "data_count" were already removed, so postForm receives only the
            // remaining entries and its "data" encoding branch cannot fire from here.
            response = postForm(url, data);
        }
        // Any non-empty response counts as success. The sent byte count is passed only for a
        // binary body on a non-Wi-Fi network; the form path leaves compressed null.
        if (!TextUtils.isEmpty(response)) {
            if (compressed != null && NetworkUtil.getNetworkType(context) != ConnectivityManager.TYPE_WIFI) {
                onSuccess(new SuccessResult(response, compressed.length));
            } else {
                onSuccess(new SuccessResult(response));
            }
            return;
        }
        // Reached when the request failed or returned an empty or null body.
        onFailure(new ErrorResult(0));
    }

    private static boolean isSuccessCode(int code) {
        // Covers the 2xx range, e.g. 204 gives true and 301 gives false.
        return code >= 200 && code < 300;
    }

    /**
     * Reads the stream to EOF into memory and decodes it as UTF-8. It returns "" on any exception
     * or OutOfMemoryError, which sendReport treats as failure. It does not close inStream; callers
     * close it.
     */
    private static String readStream(InputStream inStream) {
        int readLen = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                // Reads at most BUFFER_SIZE bytes per pass and copies only the readLen bytes
                // actually filled.
                if ((readLen = inStream.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    outStream.write(buffer, 0, readLen);
                } else {
                    break;
                }
            }
            outStream.flush();
            return new String(outStream.toByteArray(), "utf-8");
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
