/*
 * Keeps the debug server address in preferences, turns it into plain-http URLs, and runs blocking
 * GETs through one shared OkHttp client with 10-second connect and read timeouts.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The IDE's debug server (its address, host:port) and the small GET requests to the servers.
 */
public class HttpUtils {
    /** The game package that the IDE built, from the debug server. */
    public static final String PATH_BUNDLE = "/bundle";
    /** This device's adb serial number, as the IDE's debug server sees it. */
    public static final String PATH_SERIAL_NUMBER = "/serialnumber";

    private static OkHttpClient sClient;

    public static String getDebugServer(Context context) {
        return PreferenceUtils.getString(context, PreferenceUtils.KEY_DEBUG_SERVER);
    }

    public static void setDebugServer(Context context, String server) {
        PreferenceUtils.putString(context, PreferenceUtils.KEY_DEBUG_SERVER, server);
    }

    public static String getDebugServerUrl(Context context, String path) {
        return "http://" + getDebugServer(context) + path;
    }

    /**
     * GET on the calling thread; the body of a 2xx answer, else an IOException (also for an
     * address that does not make an http(s) URL).
     */
    public static String get(String url) throws IOException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new IOException("not an http(s) URL: " + url);
        }
        // Built on first use, then shared by all later calls.
        if (sClient == null) {
            sClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS).build();
        }
        // try-with-resources closes the response and its connection even when the status check
        // throws.
        try (Response response = sClient.newCall(new Request.Builder().url(httpUrl).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("GET " + url + " answered " + response.code());
            }
            // string() reads the whole body into memory at once.
            return response.body().string();
        }
    }
}
