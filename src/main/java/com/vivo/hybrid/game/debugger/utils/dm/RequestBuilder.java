/*
 * Collects the settings of one download task through chained setters and picks the implementation
 * in build(). Each setter stores its value and returns this builder, and build() passes the
 * builder itself to the implementation it creates. Mode MULTI yields a MultiDownloadImpl, and
 * every other mode value, including unknown ones, yields a SingleDownloadImpl.
 */
package com.vivo.hybrid.game.debugger.utils.dm;

import android.text.TextUtils;

import com.vivo.hybrid.game.debugger.utils.dm.utils.DownloadListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBuilder {

    private String mTaskKey;
    private String mUrl;

    private String mAbsolutePath;

    private boolean mShouldFirst = false;

    /**
     * Defaults to RESUME, which build() maps to SingleDownloadImpl.
     */
    private int mMode = Download.Mode.RESUME;

    /**
     * Flat list of header pairs: each even index holds a name and the next odd index its value, so
     * {"a": "1"} is stored as ["a", "1"].
     */
    private List<String> mHeaders = new ArrayList<>();

    /**
     * Hosts added through addResumeHost; empty names are skipped.
     */
    private List<String> mHosts = new ArrayList<>();

    private String mExtraPkg;

    private boolean mOpenDiskCache = false;

    private DownloadListener mDownloadListener;

    /**
     * Package-private, so builders are created only inside this package.
     */
    RequestBuilder(String taskKey) {
        mTaskKey = taskKey;
    }

    public RequestBuilder url(String url) {
        mUrl = url;
        return this;
    }

    public RequestBuilder path(String path) {
        mAbsolutePath = path;
        return this;
    }

    public RequestBuilder shouldFirst(boolean shouldFirst) {
        mShouldFirst = shouldFirst;
        return this;
    }

    public RequestBuilder mode(int mode) {
        mMode = mode;
        return this;
    }

    public RequestBuilder addHeader(JSONObject json) {
        if (json == null) {
            return this;
        }

        // 只解析二级，二级后面都是value
        try {
            // An exception on any key stops the loop, but headers added for earlier keys stay in
            // the list.
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                Object value = json.get(key);

                // 当{"a": ["a1", "a2"]}时，会拆解为普通的
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.length(); i++) {
                        // Each array element becomes its own header with the same name, e.g. {"a":
                        // ["a1", "a2"]} adds a: a1 and a: a2.
                        addHeader(key, array.optString(i));
                    }

                } else {
                    // Other values, including nested objects, are added as their toString text.
                    addHeader(key, value.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this;
    }

    public RequestBuilder addHeader(String key, String value) {
        // Pairs with an empty or null name or value are skipped; kept ones are trimmed, so " X "
        // becomes "X".
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            mHeaders.add(key.trim());
            mHeaders.add(value.trim());
        }
        return this;
    }

    public RequestBuilder addResumeHost(String host) {
        if (!TextUtils.isEmpty(host)) {
            mHosts.add(host);
        }
        return this;
    }

    public RequestBuilder setListener(DownloadListener listener) {
        mDownloadListener = listener;
        return this;
    }

    public RequestBuilder setExtraPkg(String pkg) {
        mExtraPkg = pkg;
        return this;
    }

    public RequestBuilder openDiskCache(boolean openDiskCache) {
        mOpenDiskCache = openDiskCache;
        return this;
    }


    public String getTaskKey() {
        return mTaskKey;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getAbsolutePath() {
        return mAbsolutePath;
    }

    public DownloadListener getDownloadListener() {
        return mDownloadListener;
    }

    public boolean isShouldFirst() {
        return mShouldFirst;
    }

    public int getMode() {
        return mMode;
    }

    public List<String> getHeaders() {
        // Returns the builder's own list, so changes made by the caller show up in the builder.
        return mHeaders;
    }

    public List<String> getHosts() {
        return mHosts;
    }

    public String getExtraPkg() {
        return mExtraPkg;
    }

    public boolean isOpenDiskCache() {
        return mOpenDiskCache;
    }

    public DownloadImpl build() {
        switch (mMode) {
            case Download.Mode.NORMAL:
            case Download.Mode.RESUME:
            case Download.Mode.NORMAL_INSPECTOR:
                return new SingleDownloadImpl(this);
            case Download.Mode.MULTI:
                return new MultiDownloadImpl(this);
            default:
                return new SingleDownloadImpl(this);
        }
    }
}
