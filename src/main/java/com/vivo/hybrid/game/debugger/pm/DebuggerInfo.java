/*
 * Parses a server response into the debugger version, download address, description and message
 * text that DebuggerUpdateDialog displays and downloads from. Any failure returns null rather than
 * a partly filled object.
 */
package com.vivo.hybrid.game.debugger.pm;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DebuggerInfo {

    private static final String TAG = "DebuggerInfo";

    protected static final String KEY_DATA = "data";
    private static final String KEY_CODE = "code";
    private static final String KEY_DEBUGGER_VERSION = "debuggerVersion";
    private static final String KEY_DEBUGGER_ADDRESS = "debuggerAddress";
    private static final String KEY_DEBUGGER_DESCRIPTION = "description";
    private static final String KEY_DEBUGGER_MESSAGE_CONTENT = "messageContent";

    private String mDebuggerVersion;
    private String mDebuggerAddress;
    private String mDescription;
    private String mMessageContent;

    /**
     * A result is returned only when "code" is exactly 0 and "data" is present.
     * {"code":0,"data":{}} gives an object whose four fields are empty strings, since optString
     * defaults to "". {"code":1}, a non-object "data" or invalid JSON all give null.
     */
    public static DebuggerInfo parse(String content) {
        DebuggerInfo debuggerInfo = new DebuggerInfo();
        try {
            JSONObject jsonObject = new JSONObject(content);
            // Starting at -1 makes a response with no "code" key fail the check below, the same as
            // any non-zero code.
            int code = -1;
            if (jsonObject.has(KEY_CODE)) {
                code = jsonObject.getInt(KEY_CODE);
            }
            if (code != 0) {
                Log.e(TAG, "result is false, code = " + code);
                return null;
            } else {
                if (jsonObject.has(KEY_DATA)) {
                    JSONObject item = jsonObject.getJSONObject(KEY_DATA);
                    debuggerInfo.mDebuggerVersion = item.optString(KEY_DEBUGGER_VERSION);
                    debuggerInfo.mDebuggerAddress = item.optString(KEY_DEBUGGER_ADDRESS);
                    debuggerInfo.mDescription = item.optString(KEY_DEBUGGER_DESCRIPTION);
                    debuggerInfo.mMessageContent = item.optString(KEY_DEBUGGER_MESSAGE_CONTENT);
                    return debuggerInfo;
                } else {
                    return null;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Fail to parse com.vivo.hybrid.game.debugger info", e);
        }
        return null;
    }

    public String getDebuggerAddress() {
        return mDebuggerAddress;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDebuggerVersion() {
        return mDebuggerVersion;
    }

    public String getMessageContent() {
        return mMessageContent;
    }
}
