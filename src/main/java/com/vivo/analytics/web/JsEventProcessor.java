/*
 * Turns an event string from page script into a payload ready to send. It can merge device-wide
 * common parameters into the event's JSON. It then UTF-8 encodes the text, optionally compresses
 * and AES-encrypts the bytes, and Base64-encodes the result. Each stage is timed and logged. Any
 * failure or empty result yields an empty string instead of an exception, so callers must treat ""
 * as failure. eventType and extras are only logged.
 */
package com.vivo.analytics.web;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.analytics.util.CommonParamsUtil;
import com.vivo.analytics.util.CompressUtil;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.security.VivoSecurityCipher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class JsEventProcessor {
    private static final int DEFAULT_EVENT_TYPE = 0;

    private static final String TAG = "JsEventProcessor";

    public static String processEvent(Context context, String data, int eventType, final boolean compress, final boolean encrypt, String extras) {
        LogUtil.d(TAG, "processEvent() eventType: " + eventType + ", compress: " + compress + ", encrypt: " + encrypt + ", extras: " + extras);
        LogUtil.d(TAG, "event size: " + (data == null ? -1 : data.length()) + ", event: " + data);
        if (context == null || TextUtils.isEmpty(data)) {
            return "";
        }

        try {
            String withCommonParams = null;
            long start = SystemClock.elapsedRealtime();
            // Common parameters are merged only when encrypting or when log control is on;
            // otherwise the page's data passes through untouched. If merging throws, data keeps
            // its original value.
            if (encrypt || ReportConfig.LOG_CTRL_ENABLED) {
                withCommonParams = addCommonParams(context, data);
            } else {
                withCommonParams = data;
            }
            LogUtil.d(TAG, "add common params use time: " + (SystemClock.elapsedRealtime() - start) + " ms, size: " + (withCommonParams == null ? -1 : withCommonParams.length()));
            data = withCommonParams;
        } catch (Exception e) {
            LogUtil.e(TAG, "add common params exception!", e);
        }

        try {
            byte[] bytes = data.getBytes("UTF-8");
            LogUtil.d(TAG, "origin event size: " + bytes.length);
            long compressStart = SystemClock.elapsedRealtime();
            byte[] compressData = bytes;
            if (compress) {
                compressData = CompressUtil.compress(bytes);
            }
            LogUtil.d(TAG, "compress: " + compress + ", use time: " + (SystemClock.elapsedRealtime() - compressStart) + " ms, size: " + (compressData == null ? -1 : compressData.length));
            long encryptStart = SystemClock.elapsedRealtime();
            byte[] finalEncryptData = compressData;
            // Encryption runs on the already compressed bytes, so a receiver must decrypt first
            // and decompress second.
            if (encrypt && finalEncryptData != null) {
                finalEncryptData = new VivoSecurityCipher(context.getApplicationContext()).aesEncryptBinary(compressData);
            }
            LogUtil.d(TAG, "encrypt: " + encrypt + ", use time: " + (SystemClock.elapsedRealtime() - encryptStart) + " ms, size: " + (finalEncryptData == null ? -1 : finalEncryptData.length));

            //将压缩后的进行base64转码
            String encoded = null;
            // Base64.DEFAULT inserts line breaks into long output. A null or zero-length byte
            // array falls through to the empty-string return.
            if (finalEncryptData != null && finalEncryptData.length > 0) {
                encoded = Base64.encodeToString(finalEncryptData, Base64.DEFAULT);
                LogUtil.d(TAG, "dest string size: " + encoded.length() + ", content: " + encoded);

                return encoded;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "js handle data error", e);
        }

        return "";
    }

    /**
     * Returns data unchanged unless it parses as a JSON object with a "common" key. If "common" is
     * not an object, the call throws inside the try, and the original string is returned as well.
     */
    private static String addCommonParams(Context context, String data) {
        if (context == null || TextUtils.isEmpty(data)) {
            return data;
        }

        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(data);
        } catch (Exception e) {
            //igonre
        }

        if (jsonData == null) {
            return data;
        }

        if (!jsonData.has("common")) {
            return data;
        }
        try {
            JSONObject common = jsonData.getJSONObject("common");
            String appId = "";
            if (common != null) {
                appId = common.optString("appId", "");
            }
            // A page that omits appId or sends it empty gets the default app id, which is then
            // passed to getImei.
            if (TextUtils.isEmpty(appId)) {
                appId = com.vivo.analytics.util.AppIdUtil.getDefaultAppId();
            }

            if (context != null) {
                context = context.getApplicationContext();

                CommonParamsUtil.init(context);
            }

            // Copying into a new map keeps the put below from changing the map that
            // CommonParamsUtil returns. The fetched imei replaces any imei already in the shared
            // parameters.
            Map<String, String> commonParams = new HashMap<String, String>(CommonParamsUtil.getCommonParams());
            commonParams.put("imei", CommonParamsUtil.getImei(appId));

            boolean isAdd = false;

            Iterator<Map.Entry<String, String>> iterator = commonParams.entrySet().iterator();

            while (iterator.hasNext()) {
                final Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // A null value is written as the literal string "null", so the key still appears
                // in the output.
                value = value == null ? "null" : value;

                boolean addParam = false;
                // if page data not exist the key, add the key
                if (!common.has(key)) {
                    addParam = true;
                }

                // Keys that are present but empty are also filled. For example, common {"os":""}
                // with shared os "x" becomes {"os":"x"}, while a non-empty page value is kept.
                if (TextUtils.isEmpty(common.optString(key))) {
                    addParam = true;
                }

                if (addParam) {
                    isAdd = true;
                    common.put(key, value);
                }
            }

            // Re-serializes only when something was added. Otherwise the exact original string is
            // returned.
            if (isAdd) {
                jsonData.put("common", common);
                return jsonData.toString();
            }
        } catch (Throwable e) {
            LogUtil.e(TAG, "add common params exception.", e);
        }

        return data;
    }
}
