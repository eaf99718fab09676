/*
 * The task builds its request URL unless one was given, and serves a recent cached answer when
 * allowed. Otherwise it makes the GET in fetch and stores the decoded keys. Every failure becomes
 * a SecurityKeyException with an error code; it is logged and handed back inside the
 * KeyFetchResult, never thrown from call. The cache is static, shared by all tasks in the process
 * and guarded by locking on the map itself.
 */
package com.vivo.seckeysdk.platform.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vivo.seckeysdk.utils.Constants;
import com.vivo.seckeysdk.utils.HexUtils;
import com.vivo.seckeysdk.utils.Logger;
import com.vivo.seckeysdk.utils.SDKCipherConfig;
import com.vivo.seckeysdk.utils.SecurityKeyException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Fetches keys for the device's keystore with a GET: from the given business server URL (which
 * already carries its ukparam), or from the key server of SDKCipherConfig.keyServerUrl with the
 * device's uid, package (kt), key mask (ktp) and app sign hash (pkh). The server answers
 * {"code":0,"keys":"<hex key blob>"}; another code is the server's error.
 */
public final class KeyFetchTask implements Callable<KeyFetchResult> {
    /**
     * Keyed by the full request URL. Each value is {time stored in ms as a Long, key bytes}. Every
     * fetch replaces its entry, and entries are never removed.
     */
    private static final Map<String, Object[]> CACHE = new HashMap<String, Object[]>();

    private final SecurityKeyConfig keyState;
    private final int keyMask;
    private final String url;
    private final boolean safeKeyUpdate;
    private final boolean cacheResponse;
    private final long cacheMaxTime;

    /**
     * safeKeyUpdate asks the server again even when a cached answer is there.
     */
    public KeyFetchTask(SecurityKeyConfig keyState, int keyMask, String url, boolean safeKeyUpdate,
                        boolean cacheResponse, long cacheMaxTime) {
        this.keyState = keyState;
        this.keyMask = keyMask;
        this.url = url;
        this.safeKeyUpdate = safeKeyUpdate;
        this.cacheResponse = cacheResponse;
        this.cacheMaxTime = cacheMaxTime;
    }

    /**
     * Keys are not updated on factory builds.
     */
    public static boolean isUpdateAllowed(Context context) {
        return !"factory".equals(Build.TYPE);
    }

    @Override
    public KeyFetchResult call() {
        try {
            // An explicit url always wins. defaultRequest is built only when url is null, and its
            // exceptions end up in the result.
            String request = url != null ? url : defaultRequest();
            synchronized (CACHE) {
                Object[] cached = CACHE.get(request);
                // A cached answer needs caching on, no safe update and an age below cacheMaxTime.
                // With cacheMaxTime 60000, an entry stored 30000 ms ago is returned, and one
                // stored 60000 ms ago is fetched again.
                if (cacheResponse && !safeKeyUpdate && cached != null
                        && System.currentTimeMillis() - (Long) cached[0] < cacheMaxTime) {
                    return new KeyFetchResult((byte[]) cached[1], null);
                }
            }
            // The lock is released for the network call so other tasks are not held up. Two tasks
            // with the same request may then both fetch, and the later put wins.
            byte[] keys = fetch(request);
            synchronized (CACHE) {
                // The answer is stored even when this task has cacheResponse off, so a later task
                // that caches can reuse it.
                CACHE.put(request, new Object[]{System.currentTimeMillis(), keys});
            }
            return new KeyFetchResult(keys, null);
        } catch (SecurityKeyException e) {
            Logger.e(Constants.TAG, keyState, "fetch key failed: " + e.getErrorCode() + " " + e.getMessage());
            return new KeyFetchResult(null, e);
        }
    }

    private String defaultRequest() throws SecurityKeyException {
        // Error 165 means no server URL is set; 167 means the device id or sign hash is missing.
        if (TextUtils.isEmpty(SDKCipherConfig.keyServerUrl)) {
            throw new SecurityKeyException("no key server set", 165);
        }
        if (TextUtils.isEmpty(keyState.getTeeUniqueId()) || TextUtils.isEmpty(keyState.getAppSignHash())) {
            throw new SecurityKeyException(Constants.ERROR_KEY_UPDATE_DEVICE_FAIL, 167);
        }
        try {
            // Each text value is URL-encoded, so "a b" becomes "a+b". ktp is the mask in plain
            // decimal.
            return SDKCipherConfig.keyServerUrl + "?uid=" + URLEncoder.encode(keyState.getTeeUniqueId(), "utf-8")
                    + "&kt=" + URLEncoder.encode(keyState.getFullName(), "utf-8") + "&ktp=" + keyMask
                    + "&pkh=" + URLEncoder.encode(keyState.getAppSignHash(), "utf-8");
        } catch (IOException e) {
            throw new SecurityKeyException(Constants.ERROR_KEY_UPDATE_DEVICE_FAIL, 167);
        }
    }

    private static byte[] fetch(String request) throws SecurityKeyException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request).openConnection();
            // Each phase has its own 3-second limit. A timeout surfaces as an IOException and
            // becomes error 162.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            // Any status other than 200 stops here with error 163 and the status in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new SecurityKeyException(Constants.ERROR_KEY_UPDATE_CONN_RESP_CODE + " "
                        + connection.getResponseCode(), 163);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // Malformed JSON, a missing code or a missing keys field all raise JSONException,
            // which becomes error 166.
            JSONObject answer = new JSONObject(body.toString("UTF-8"));
            if (answer.getInt("code") != Constants.ERROR_CODE_SUCCESS) {
                throw new SecurityKeyException(Constants.ERROR_KEY_UPDATE_SERVER_STA_EXP + answer.getInt("code"), 166);
            }
            byte[] keys = HexUtils.decode(answer.getString("keys"));
            // A decoded key blob that is null or empty is error 157.
            if (keys == null || keys.length == 0) {
                throw new SecurityKeyException(Constants.ERROR_KEY_UPDATE_CONN_ISTREAM_NULL, 157);
            }
            return keys;
        } catch (MalformedURLException e) {
            throw new SecurityKeyException("bad key server url " + request, 165);
        } catch (IOException e) {
            throw new SecurityKeyException(Constants.ERROR_NET_CONN_FAIL + ": " + e, 162);
        } catch (JSONException e) {
            throw new SecurityKeyException(Constants.ERROR_KEY_UPDATE_SERVER_STA_EXP + e.getMessage(), 166);
        } finally {
            if (connection != null) {
                // Runs on every path, including errors, so the connection is always released.
                connection.disconnect();
            }
        }
    }
}
