/*
 * Wraps one message text and turns it into and out of a one-key JSON object. Its byte size can be
 * measured before sending.
 */
package com.vivo.hybrid.sdk;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import vivo.util.VLog;

/**
 * The payload of a sendMessage request on a message channel. It travels as its own JSON string
 * inside the request's params.
 */
public class HybridMessage {
    private static final String TAG = "SDK.HybridMessage";
    private static final String KEY_CONTENT = "HybridMessage_mContent";

    private final String mContent;

    public HybridMessage(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * The content's size in bytes, checked against Hybrid.MAX_MESSAGE_CONTENT_SIZE.
     */
    public int getSize() {
        // Counts UTF-8 bytes rather than characters, so "aé" is 3 (one byte for a, two for é).
        return mContent == null ? 0 : mContent.getBytes(StandardCharsets.UTF_8).length;
    }

    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Android's JSONObject drops a key put with a null value. A null content therefore
            // renders as "{}", which fromJsonString turns back into null rather than a message.
            jsonObject.put(KEY_CONTENT, mContent);
        } catch (JSONException e) {
            VLog.e(TAG, "toJsonString JSONException: ", e);
        }
        return jsonObject.toString();
    }

    /**
     * Returns null when the text is not a message's JSON form.
     */
    public static HybridMessage fromJsonString(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Valid JSON without the key, such as "{}", also gives null. Malformed text is logged
            // and gives null.
            return jsonObject.has(KEY_CONTENT) ? new HybridMessage(jsonObject.optString(KEY_CONTENT)) : null;
        } catch (JSONException e) {
            VLog.e(TAG, "fromJsonString exception: ", e);
            return null;
        }
    }
}
