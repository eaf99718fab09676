/*
 * Reads fields from the platform's JSON answers, letting JSONException propagate when a field is
 * missing or has the wrong type.
 */
package com.vivo.game.os.ui.dialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the fields of the platform's answers (responseCode, responseData, responseMsg). A missing
 * field throws, as the callers' catch of JSONException expects.
 */
public class ResponseParser {

    public static int getInt(JSONObject json, String key) throws JSONException {
        return json.getInt(key);
    }

    /**
     * The argument order is the reverse of getInt: key first, then the object.
     */
    public static String getString(String key, JSONObject json) throws JSONException {
        return json.getString(key);
    }
}
