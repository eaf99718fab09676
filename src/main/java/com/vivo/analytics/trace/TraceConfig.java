/*
 * Builds the JSON text of a session start row, holding the app id and the current time in ms as a
 * string.
 */
package com.vivo.analytics.trace;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the session row that marks the start of an app's session. */
public class TraceConfig {
    public String buildSessionTask(String appId) {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", appId);
            json.put("time", String.valueOf(System.currentTimeMillis()));
        } catch (JSONException e) {
            // plain strings
        }
        return json.toString();
    }
}
