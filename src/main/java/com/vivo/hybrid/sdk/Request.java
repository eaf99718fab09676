/*
 * Describes one call to the remote service: an id, a request key, a client package, a timeout, an
 * optional action and a map of typed parameters. Callers fill the map through the addParam
 * overloads, which drop empty keys and, for strings, empty values. toJsonString flattens the
 * request into a JSON string for transport, and fromJsonString rebuilds it on the other side.
 * Rebuilt parameters arrive only as strings or string arrays, so the typed getters depend on
 * ParamConverter to turn them back. Equality and hashing use only id, request key and client
 * package.
 */
package com.vivo.hybrid.sdk;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import vivo.util.VLog;

/**
 * 调起联运服务的请求体，请求体必须设置requestKey。
 */
public class Request {
    static final String REQUEST_REGISTER_MESSAGE_CHANNEL = "registerMessageChannel";
    static final String REQUEST_SEND_MESSAGE = "sendMessage";
    static final String REQUEST_RECEIVE_MESSAGE = "receiveMessage";
    static final String REQUEST_UNREGISTER_MESSAGE_CHANNEL = "unregisterMessageChannel";
    static final String REQUEST_REGISTER_CLIENT = "registerClient";
    static final String REQUEST_PARAM_SOURCE_CHANNEL_ID = "sourceChannelId";

    private static final String TAG = "SDK.HybridRequest";

    /**
     * Value is in milliseconds; getTimeout falls back to this 30 000 when no positive timeout was
     * set.
     */
    private static final long DEFAULT_CALLBACK_TIMEOUT = 30 * 1000;

    /**
     * ID
     */
    private int mId;

    /**
     * Request 区分标识
     */
    private String mRequestKey;

    /**
     * 联运client
     */
    private String mClientPkg;

    /**
     * 请求参数
     */
    private Map<String, Object> mParams;

    /**
     * 超时时间
     */
    private long mTimeout;

    private String mAction;

    /**
     * Process-wide counter, read and incremented only through the synchronized generateId, so the
     * generating constructors hand out successive ids starting at 0.
     */
    private static int sId;

    public Request(String requestKey) {
        mId = generateId();
        this.mParams = new HashMap<>();
        this.mRequestKey = requestKey;
    }

    protected Request(String requestKey, String clientPkg) {
        mId = generateId();
        this.mParams = new HashMap<>();
        this.mRequestKey = requestKey;
        this.mClientPkg = clientPkg;
    }

    /**
     * Keeps an id supplied from outside instead of drawing a new one, so a Request rebuilt by
     * fromJsonString can compare equal to the sender's original.
     */
    protected Request(int id, String requestKey, String clientPkg) {
        mId = id;
        this.mParams = new HashMap<>();
        this.mRequestKey = requestKey;
        this.mClientPkg = clientPkg;
    }

    /**
     * Serializes a fresh request carrying only a key, a client package and a new id; with no
     * parameters added, the JSON has no parameter object.
     */
    public static String getRegisterMessageChannelRequest(String clientPkg) {
        Request request = new Request(Request.REQUEST_REGISTER_MESSAGE_CHANNEL, clientPkg);
        return request.toJsonString();
    }

    public static String getMessageRequest(String sourceChannelId, String clientPkg) {
        Request request = new Request(Request.REQUEST_RECEIVE_MESSAGE, clientPkg);
        request.addParam(REQUEST_PARAM_SOURCE_CHANNEL_ID, sourceChannelId);
        return request.toJsonString();
    }

    int getId() {
        return mId;
    }

    protected String getRequestKey() {
        return mRequestKey;
    }

    void setClientPkg(final String clientPkg) {
        this.mClientPkg = clientPkg;
    }

    protected String getClientPkg() {
        return mClientPkg;
    }

    protected void setTimeout(final long timeout) {
        mTimeout = timeout;
    }

    long getTimeout() {
        // Zero or negative means unset. A request created with timeout 0, or rebuilt from JSON
        // that stored 0, reports 30 000 ms, while 5 000 stays 5 000.
        return mTimeout <= 0 ? DEFAULT_CALLBACK_TIMEOUT : mTimeout;
    }


    /**
     * 获取mAction字段的值
     *
     * @return mAction字段的值
     */
    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        // Empty or null actions are ignored, so once an action is set it cannot be cleared through
        // this method.
        if (!TextUtils.isEmpty(action)) {
            this.mAction = action;
        }
    }

    public void addParam(final String key, final boolean value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mParams.put(key, value);
    }

    public void addParam(final String key, final double value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mParams.put(key, value);
    }

    public void addParam(final String key, final int value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mParams.put(key, value);
    }

    public void addParam(final String key, final long value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mParams.put(key, value);
    }

    public void addParam(final String key, final String value) {
        // Unlike the numeric overloads, this drops a string parameter whose value is empty or
        // null, which also keeps it out of the JSON.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        mParams.put(key, value);
    }

    public void addParam(final String key, final String[] value) {
        if (TextUtils.isEmpty(key) || value == null) {
            return;
        }
        mParams.put(key, value);
    }

    public void addParam(final String key, final HybridMessage msg) {
        if (TextUtils.isEmpty(key) || msg == null) {
            VLog.e(TAG, "addParam fail for key or value is null");
            return;
        }
        mParams.put(key, msg);
    }

    /**
     * 获取boolean型参数
     *
     * @param key 参数键值对的key
     * @return 参数键值对的value，当未能转化为boolean型时，默认返回false
     */
    public boolean getBoolean(final String key) {
        Object value = mParams.get(key);
        // Whenever ParamConverter yields null, the miss is logged and false is returned instead.
        // getDouble, getInt and getLong follow the same pattern with 0.
        Boolean typed = ParamConverter.toBoolean(value);
        if (null == typed) {
            VLog.e(TAG, "getBoolean, type missed, value = " + value + ", key = " + key);
        }
        return typed == null ? false : typed;
    }


    /**
     * 获取double型参数
     *
     * @param key 参数键值对的key
     * @return 参数键值对的value，当未能转化为double型时，默认返回0.0
     */
    public double getDouble(final String key) {
        Object value = mParams.get(key);
        Double typed = ParamConverter.toDouble(value);
        if (null == typed) {
            VLog.e(TAG, "getDouble, type missed, value = " + value + ", key = " + key);
        }
        return typed == null ? 0 : typed;
    }

    /**
     * 获取int型参数
     *
     * @param key 参数键值对的key
     * @return 参数键值对的value，当未能转化为int型时，默认返回0
     */
    public int getInt(final String key) {
        Object value = mParams.get(key);
        Integer typed = ParamConverter.toInt(value);
        if (null == typed) {
            VLog.e(TAG, "getInt, type missed, value = " + value + ", key = " + key);
        }
        return typed == null ? 0 : typed;
    }

    /**
     * 获取long型参数
     *
     * @param key 参数键值对的key
     * @return 参数键值对的value，当未能转化为long型时，默认返回0
     */
    public long getLong(final String key) {
        Object value = mParams.get(key);
        Long typed = ParamConverter.toLong(value);
        if (null == typed) {
            VLog.e(TAG, "getLong, type missed, value = " + value + ", key = " + key);
        }
        return typed == null ? 0 : typed;
    }

    public HybridMessage getHybridMessage(final String key) {
        Object value = mParams.get(key);
        HybridMessage message = ParamConverter.toHybridMessage(value);
        if (message == null) {
            VLog.e(TAG, "getHybridMessage, type missed, value = " + value + ", key = " + key);
        }
        return message;
    }

    public String getString(final String key) {
        Object value = mParams.get(key);
        // Unlike the numeric getters, a miss here returns null to the caller after logging.
        String typed = ParamConverter.toStringValue(value);
        if (typed == null) {
            VLog.e(TAG, "getString, type missed, value = " + value + ", key = " + key);
        }
        return typed;
    }

    public String[] getStringArray(final String key) {
        Object value = mParams.get(key);
        String[] typed = ParamConverter.toStringArray(value);
        if (typed == null) {
            VLog.e(TAG, "getString, type missed, value = " + value + ", key = " + key);
        }
        return typed;
    }

    protected String toJsonString() {
        // Fields go under fixed Request_-prefixed keys that fromJsonString reads back. The timeout
        // is written as stored, so an unset timeout travels as 0. A null key or client package
        // leaves its entry out, because JSONObject.put with a null value removes the mapping.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Request_mId", mId);
            jsonObject.put("Request_mRequestKey", this.mRequestKey);
            jsonObject.put("Request_mClientPkg", this.mClientPkg);
            jsonObject.put("Request_mTimeout", this.mTimeout);
            if (!TextUtils.isEmpty(this.mAction)) {
                jsonObject.put("Request_mAction", this.mAction);
            }

            if (null != this.mParams && this.mParams.size() > 0) {
                JSONObject paramsJson = new JSONObject();
                for (Map.Entry<String, Object> entry : this.mParams.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    // Each element is followed by the separator, so {"a","b"} becomes
                    // "a__@@__b__@@__". fromJsonString splits on the separator, and String.split
                    // drops the trailing empty piece, giving {"a","b"} back. A one-element array
                    // still carries the separator and returns as an array, while an empty array
                    // becomes an empty string that the reader skips.
                    if (value instanceof String[]) {
                        String[] array = (String[]) value;
                        StringBuilder joined = new StringBuilder();
                        for (int i = 0; i < array.length; i++) {
                            joined.append(array[i]);
                            joined.append("__@@__");
                        }
                        paramsJson.put(key, joined.toString());
                    } else if (value instanceof HybridMessage) {
                        // A HybridMessage is stored as its own JSON string, so fromJsonString
                        // brings it back as a plain string parameter.
                        paramsJson.put(key, ((HybridMessage) value).toJsonString());
                    } else {
                        paramsJson.put(key, value);
                    }
                }
                // Leaves out the parameter object when every key was empty, so an all-empty map
                // looks the same as having no parameters.
                if (paramsJson.length() > 0) {
                    jsonObject.put("Request_mParams", paramsJson);
                }
            }

        } catch (JSONException e) {
            // A JSONException, for example from a non-finite double, is logged and the fields
            // already put are still returned.
            VLog.e(TAG, "toJsonString JSONException: ", e);
        }
        return jsonObject.toString();
    }

    static Request fromJsonString(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            // Missing fields become defaults: optInt gives 0 and optString gives an empty string,
            // so an absent key or client package fails the check below.
            int id = jsonObject.optInt("Request_mId");
            String requestKey = jsonObject.optString("Request_mRequestKey");
            String clientPkg = jsonObject.optString("Request_mClientPkg");
            long timeout = jsonObject.optLong("Request_mTimeout");
            JSONObject paramsJson = jsonObject.optJSONObject("Request_mParams");
            String action = jsonObject.optString("Request_mAction");

            // Rejects negative ids and an empty key or package. A rejected or unparsable string
            // returns null, so callers must check for it.
            if (id < 0 || TextUtils.isEmpty(requestKey) || TextUtils.isEmpty(clientPkg)) {
                VLog.e(TAG, "id, requestKey or clientPkg not satisfying the conditions");
                return null;
            }

            Request request = new Request(id, requestKey, clientPkg);
            if (!TextUtils.isEmpty(action)) {
                request.setAction(action);
            }
            request.setTimeout(timeout);

            if (null != paramsJson) {
                Iterator<String> keys = paramsJson.keys();
                String key;
                String value;
                while (keys.hasNext()) {
                    key = keys.next();
                    // Each value is read as a string, so numbers and booleans added on the sending
                    // side come back as strings, and empty values are dropped.
                    value = paramsJson.optString(key);
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                        // Any value containing the separator is taken as an array, including one
                        // sent as a plain string that holds that text.
                        if (value.contains("__@@__")) {
                            request.addParam(key, value.split("__@@__"));
                        } else {
                            request.addParam(key, value);
                        }
                    }
                }
            }

            return request;
        } catch (JSONException e) {
            VLog.e(TAG, "fromJsonString exception: ", e);
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Request)) {
            return false;
        }
        Request compared = (Request) obj;
        // Compares id, request key and client package only; timeout, action and parameters do not
        // count, matching hashCode.
        if (this.mId != compared.getId()
                || !this.mRequestKey.equals(compared.mRequestKey)
                || !this.mClientPkg.equals(compared.mClientPkg)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{mId, mRequestKey, mClientPkg});
    }

    @Override
    public String toString() {
        return "Request{"
                + "mId = " + mId
                + ", mRequestKey = " + mRequestKey
                + ", mClientPkg = " + mClientPkg
                + ", mTimeout = " + mTimeout
                + "}";
    }

    /**
     * Synchronized so requests built on different threads never read the same counter value.
     */
    private static synchronized int generateId() {
        return sId++;
    }
}
