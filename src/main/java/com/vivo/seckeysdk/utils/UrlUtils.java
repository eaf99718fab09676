/*
 * Splits a URL into its base and its decoded parameters, and builds query strings back from a map,
 * optionally sorted and encoded. normalizeParams gives the key-sorted copy that is signed.
 * Decoding and encoding both use Constants.ENCODE_MODE as the charset name.
 */
package com.vivo.seckeysdk.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Query strings of the secured requests.
 */
public final class UrlUtils {
    private UrlUtils() {
    }

    /**
     * The part before '?'.
     */
    public static String getBaseUrl(String url) {
        int query = url.indexOf('?');
        // Only the first '?' counts: "a?b?c" gives "a", and a URL without '?' is answered whole.
        return query < 0 ? url : url.substring(0, query);
    }

    /**
     * The decoded parameters of the query, in their order; empty when there is none.
     */
    public static Map<String, String> parseParams(String url) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        int query = url.indexOf('?');
        if (query < 0) {
            return params;
        }
        // String.split treats QSTRING_SPLIT as a regular expression and drops trailing empty
        // pieces; empty pieces in between are skipped below.
        for (String pair : url.substring(query + 1).split(Constants.QSTRING_SPLIT)) {
            if (pair.length() == 0) {
                continue;
            }
            int equal = pair.indexOf(Constants.QSTRING_EQUAL);
            String key = equal < 0 ? pair : pair.substring(0, equal);
            String value = equal < 0 ? "" : pair.substring(equal + 1);
            // Example: "u?a=1&b&&c=x+y=z" gives a "1", b "" and c "x y=z". A value keeps
            // everything after the first '=', and URLDecoder turns '+' into a space. A repeated
            // key keeps its first position but takes the last value.
            params.put(URLDecoder.decode(key, Constants.ENCODE_MODE), URLDecoder.decode(value, Constants.ENCODE_MODE));
        }
        return params;
    }

    /**
     * key=value pairs joined by '&', sorted by key when isSort is set. isStrict URL-encodes keys
     * and values; otherwise they are written as they are. A null value is written empty.
     */
    public static String buildQueryString(Map<String, String> params, boolean isSort, boolean isStrict)
            throws UnsupportedEncodingException {
        List<String> keys = new ArrayList<String>(params.keySet());
        if (isSort) {
            // Natural String order compares UTF-16 code units, so "B" sorts before "a".
            Collections.sort(keys);
        }
        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = params.get(key) == null ? "" : params.get(key);
            if (sb.length() > 0) {
                sb.append(Constants.QSTRING_SPLIT);
            }
            sb.append(isStrict ? URLEncoder.encode(key, Constants.ENCODE_MODE) : key)
                    .append(Constants.QSTRING_EQUAL)
                    .append(isStrict ? URLEncoder.encode(value, Constants.ENCODE_MODE) : value);
        }
        return sb.toString();
    }

    /**
     * A copy sorted by key, the form that is signed.
     */
    public static Map<String, String> normalizeParams(Map<String, String> params) {
        // A TreeMap built from a plain Map sorts by natural key order and throws
        // NullPointerException on a null key.
        return new TreeMap<String, String>(params);
    }
}
