/*
 * Describes one HTTP-related diagnostic event for an app and serializes it as a flat JSON string.
 * create() records the app id, URL, count, creation time and the cipher library version. A chained
 * with... call then sets the record type and the fields that type uses. toString() writes the
 * common fields plus only the current type's fields, all as strings. If several with... calls are
 * chained, the last one sets the type; fields from earlier calls are kept but are written only if
 * that final type uses them.
 */
package com.vivo.analytics.storage;

import com.vivo.analytics.util.LogUtil;
import com.vivo.security.VivoSecurityCipher;

import org.json.JSONObject;

public final class HttpRecord {
    /**
     * Character cap applied separately to a throwable's message and to its cause's message.
     */
    static final int MAX_MESSAGE_LENGTH = 100;
    static final int TYPE_COMPRESS = 1;
    static final int TYPE_EXCEPTION = 2;
    static final int TYPE_NETWORK_FAILED = 5;
    static final int TYPE_REQUEST_FAILED = 4;
    static final int TYPE_RESPONSE = 6;
    private static final String TAG = "HttpException";
    static final int TYPE_SIZE = 3;
    /**
     * A record left at this type, with no with... call, serializes only the common fields through
     * the default branch.
     */
    static final int TYPE_UNKNOWN = -1;
    private String appId;
    private long afterSize = 0;
    private long beforeSize = 0;
    private int count;
    private String errorMessage;
    private int httpCode = 0;
    /**
     * Stays -1 unless a with... call that takes a network type is made.
     */
    private int netType = -1;
    private long size = 0;
    private long startTime = 0;
    private String securityVersion;
    private long timestamp = 0;
    private int type = TYPE_UNKNOWN;
    private long useTime = 0;
    private String url;
    private String responseBody;

    private HttpRecord(String appId, String url, int count) {
        this.appId = appId;
        this.url = url;
        this.count = count;
        // Creation time in epoch milliseconds, written out under the key current.
        timestamp = System.currentTimeMillis();
        // Throwable is caught so that a missing or failing cipher library leaves securityVersion
        // null instead of breaking construction; JSONObject.put with a null value leaves
        // securitySdk out.
        try {
            securityVersion = VivoSecurityCipher.getVersion();
        } catch (Throwable e) {
            LogUtil.e(TAG, "VivoSecurityCipher getVersion: " + e);
        }
    }

    public static HttpRecord create(String appId, String url, int count) {
        return new HttpRecord(appId, url, count);
    }

    public final String getAppId() {
        return appId;
    }

    public final HttpRecord withSizeChange(long beforeSize, long afterSize) {
        type = TYPE_COMPRESS;
        this.beforeSize = beforeSize;
        this.afterSize = afterSize;
        return this;
    }

    public final HttpRecord withException(Throwable error) {
        type = TYPE_EXCEPTION;
        errorMessage = buildExceptionMessage(error);
        return this;
    }

    public final HttpRecord withSize(long size) {
        type = TYPE_SIZE;
        this.size = size;
        return this;
    }

    public final HttpRecord withRequestError(int netType, int httpCode, Throwable error, long startTime, long useTime) {
        type = TYPE_REQUEST_FAILED;
        this.netType = netType;
        this.httpCode = httpCode;
        errorMessage = buildExceptionMessage(error);
        this.startTime = startTime;
        this.useTime = useTime;
        return this;
    }

    public final HttpRecord withNetworkError(int netType, Throwable error, long startTime, long useTime) {
        type = TYPE_NETWORK_FAILED;
        this.netType = netType;
        this.startTime = startTime;
        this.useTime = useTime;
        errorMessage = buildExceptionMessage(error);
        return this;
    }

    public final HttpRecord withResponse(int netType, int httpCode, String responseBody) {
        type = TYPE_RESPONSE;
        this.netType = netType;
        // Keeps at most the first 30 characters, so a 45-character body becomes characters 0 to
        // 29; a null body stays null and response is then omitted.
        if (responseBody != null && responseBody.length() > 30) {
            responseBody = responseBody.substring(0, 30);
        }
        this.httpCode = httpCode;
        this.responseBody = responseBody;
        return this;
    }

    private static String buildExceptionMessage(Throwable throwable) {
        if (throwable != null) {
            String name = throwable.getClass().getName();
            String message = throwable.getMessage();
            // A message longer than 100 characters is cut to its first 100; a null message stays
            // null and prints as the text null.
            message = message != null && message.length() > MAX_MESSAGE_LENGTH ? message.substring(0, MAX_MESSAGE_LENGTH) : message;
            Throwable cause = throwable.getCause();
            // Stays @null only when there is no cause; a cause whose message is null sets it to
            // null through the assignment in the condition. Example: IOException("timeout") caused
            // by SocketTimeoutException("read") yields "java.io.IOException: timeout Caused by:
            // read".
            String causeMessage = "@null";
            if (cause != null && (causeMessage = cause.getMessage()) != null && causeMessage.length() > MAX_MESSAGE_LENGTH) {
                causeMessage = causeMessage.substring(0, MAX_MESSAGE_LENGTH);
            }
            return name + ": " + message + " Caused by: " + causeMessage;
        }
        // A null throwable gives an empty string, so exception is written as empty rather than
        // omitted.
        return "";
    }

    private String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", appId);
            // Each value is stored as a string, numbers included, so the output holds only string
            // values.
            json.put("type", String.valueOf(type));
            json.put("url", url);
            json.put("count", String.valueOf(count));
            json.put("current", String.valueOf(timestamp));
            json.put("securitySdk", securityVersion);

            switch (type) {
                case TYPE_COMPRESS:
                    json.put("beforeSize", String.valueOf(beforeSize));
                    json.put("afterSize", String.valueOf(afterSize));
                    break;
                case TYPE_EXCEPTION:
                    json.put("exception", errorMessage);
                    break;
                case TYPE_SIZE:
                    json.put("size", String.valueOf(size));
                    break;
                case TYPE_REQUEST_FAILED:
                    json.put("netType", String.valueOf(netType));
                    json.put("httpCode", String.valueOf(httpCode));
                    json.put("exception", String.valueOf(errorMessage));
                    json.put("startTime", String.valueOf(startTime));
                    json.put("useTime", String.valueOf(useTime));
                    break;
                case TYPE_NETWORK_FAILED:
                    json.put("netType", String.valueOf(netType));
                    json.put("exception", String.valueOf(errorMessage));
                    json.put("startTime", String.valueOf(startTime));
                    // Only this branch divides useTime by 1000, using integer division, so 2500 is
                    // written as 2; the request-failed branch writes it unscaled.
                    json.put("useTime", String.valueOf(useTime / 1000));
                    break;
                case TYPE_RESPONSE:
                    json.put("netType", String.valueOf(netType));
                    json.put("httpCode", String.valueOf(httpCode));
                    json.put("response", responseBody);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public final String toString() {
        return toJson();
    }
}
