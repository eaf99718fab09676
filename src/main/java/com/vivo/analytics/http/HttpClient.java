/*
 * Runs a report request in two ways: send does it on the caller's thread and returns the raw
 * answer, while request posts the same work to the report thread and turns the answer into a JSON
 * object for a listener. Each request builds its own HttpService, so one request's outcome fields
 * are never read by another.
 */
package com.vivo.analytics.http;

import android.content.Context;

import com.vivo.analytics.upload.UploadManager;
import com.vivo.analytics.util.LogUtil;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Report requests: sent at once on the calling thread, or on the report thread with a listener. */
public final class HttpClient {
    private static final String TAG = "HttpClient";

    private HttpClient() {
    }

    /** The answer, or null when the request failed. */
    public static SuccessResult send(String appId, Context context, String url, Map<String, String> params,
                                     int flags, boolean forceWifi) {
        HttpService service = new HttpService(context);
        service.sendReport(appId, url, params, flags, forceWifi);
        // Read right after sendReport returns; null when onSuccess was not called.
        return service.success;
    }

    /** Sends on the report thread; a JSON object answer goes to onDataLoadSucceeded. */
    public static void request(final String appId, final Context context, final String url,
                               final Map<String, String> params, final DataLoadListener listener,
                               final int flags, final boolean forceWifi) {
        UploadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                HttpService service = new HttpService(context);
                service.sendReport(appId, url, params, flags, forceWifi);
                // The listener is called on the report thread, never on the caller's.
                if (service.success == null) {
                    listener.onDataLoadFailed(service.error);
                    return;
                }
                JSONObject json;
                try {
                    // An answer that is not a JSON object, such as the plain "1" the upload path
                    // expects, is reported as error -1.
                    json = new JSONObject(service.success.getResponse());
                } catch (JSONException e) {
                    LogUtil.e(TAG, "not a JSON answer from " + url);
                    listener.onDataLoadFailed(new ErrorResult(-1));
                    return;
                }
                listener.onDataLoadSucceeded(json, service.success.getBytes());
            }
        });
    }
}
