/*
 * Receives the result of an asynchronous report request on the report thread, either a parsed
 * answer or an error.
 */
package com.vivo.analytics.http;

import org.json.JSONObject;

/** The outcome of HttpClient.request. */
public interface DataLoadListener {
    void onDataLoadFailed(ErrorResult error);

    /** bytes is the size of the body sent off Wi-Fi, else 0. */
    void onDataLoadSucceeded(JSONObject response, long bytes);
}
