/*
 * Produces request signatures by collecting parameter values, sorting them, joining them as
 * ":v1:v2" and passing that string to a native function. The long the native function returns gets
 * the prefix "2|" and the whole is URL-encoded. The static block loads the native library once,
 * when the class initializes, and records the outcome in isloadsuccess.
 * waveStringNetforloadLibrary checks that flag before each native call. getM2 either parses a
 * query or takes a list; getSign URL-decodes each value first, while getM2ForPost and
 * getSignForPost use the values as given, and any exception yields an empty string.
 */
package com.vivo.md5;

import android.content.Context;

import com.bbk.account.base.utils.LogUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

public class Wave
{
    public static final int VERSION = 2;
    public static boolean isloadsuccess = false;

    /**
     * Catching Throwable also covers UnsatisfiedLinkError, so a missing library leaves the class
     * usable and only sets the flag to false.
     */
    static
    {
        try
        {
            System.loadLibrary("vivo_account_wave");
            isloadsuccess = true;
            LogUtils.logMessage("loadvivo_account_wave", "load success");
        }
        catch (Throwable throwable)
        {
            LogUtils.logException("loadvivo_account_wave", "", throwable);
            isloadsuccess = false;
        }
    }

    /**
     * Calling this directly when the library failed to load throws UnsatisfiedLinkError; the
     * signing methods here go through waveStringNetforloadLibrary instead.
     */
    public static native long waveStringNet(Context context, String data);

    /**
     * When loading failed this returns -1 without entering native code, so the signature then
     * becomes "2|-1", encoded as "2%7C-1".
     */
    public static long waveStringNetforloadLibrary(Context context, String data)
    {
        // the native library could not be loaded
        if (!isloadsuccess)
            return -1;
        return waveStringNet(context, data);
    }

    /**
     * Only the values are signed: keys are dropped, and a pair with no value such as "a=" is
     * skipped. Only the segment after the first '?' is read, and a query ending in '?' has no
     * values. Example: "x?b=2&a=1" gives values 2 and 1, sorted to ":1:2".
     */
    public static String getM2(Context context, String query)
    {
        ArrayList<String> values = new ArrayList<String>();
        int i;
        // The -1 limit keeps trailing empty strings, so "x?" yields an empty query instead of an
        // out-of-range index; with several '?' only the text up to the second one is used.
        if (query.contains("?"))
            query = query.split("\\?", -1)[1];

        String[] pairs = query.split("&");
        for (i = 0; i < pairs.length; ++i)
        {
            // Only the text between the first and second '=' is kept, so "a=b=c" contributes "b".
            String[] pair = pairs[i].split("=");
            if (pair.length > 1)
            {
                if (pair[1] == null)
                    pair[1] = "";
                values.add(pair[1]);
            }
        }
        return getM2(context, values);
    }

    public static String getM2(Context context, ArrayList<String> values)
    {
        String sign;
        if (values.size() > 0)
        {
            // Sorts the caller's list in place, so the caller sees it reordered after the call.
            Collections.sort(values);
            String[] sortedValues = new String[values.size()];
            for (int i = 0; i < values.size(); ++i)
                sortedValues[i] = values.get(i);
            sign = getSign(context, sortedValues);
        }
        else
        {
            sign = "";
        }
        return sign;
    }

    public static String getM2ForPost(Context context, ArrayList<String> values)
    {
        String sign;
        if (values.size() > 0)
        {
            Collections.sort(values);
            String[] sortedValues = new String[values.size()];
            for (int i = 0; i < values.size(); ++i)
                sortedValues[i] = values.get(i);
            sign = getSignForPost(context, sortedValues);
        }
        else
        {
            sign = "";
        }
        return sign;
    }

    public static String getSignForPost(Context context, Object[] values)
    {
        String sign;
        if (values == null)
            return "";

        try
        {
            String[] strings = getStringArray(values);
            StringBuffer buffer = new StringBuffer();
            if (strings != null)
            {
                int count = strings.length;
                for (int j = 0; j < count; ++j)
                {
                    String value = strings[j];
                    if (value == null)
                        value = "";
                    buffer.append(":");
                    buffer.append(value.toString());
                }
            }
            // With a native result of 123 the text "2|123" is encoded to "2%7C123"; an encoding
            // exception is caught below and gives "".
            sign = URLEncoder.encode("2|" + waveStringNetforloadLibrary(context, buffer.toString()), "utf-8");
        }
        catch (Exception exception)
        {
            sign = "";
        }
        return sign;
    }

    public static String getSign(Context context, Object[] values)
    {
        String sign;
        if (values == null)
            return "";

        try
        {
            String[] strings = getStringArray(values);
            StringBuffer buffer = new StringBuffer();
            if (strings != null)
            {
                int count = strings.length;
                for (int j = 0; j < count; ++j)
                {
                    String value = strings[j];
                    if (value == null)
                        value = "";
                    buffer.append(":");
                    // Values are URL-decoded before joining, so "a%20b" and "a+b" both become "a
                    // b"; a malformed escape such as "%zz" throws IllegalArgumentException, which
                    // the catch turns into an empty signature.
                    buffer.append(URLDecoder.decode(value.toString(), "utf-8"));
                }
            }
            sign = URLEncoder.encode("2|" + waveStringNetforloadLibrary(context, buffer.toString()), "utf-8");
        }
        catch (Exception exception)
        {
            sign = "";
        }
        return sign;
    }

    /**
     * Maps each element through toString and turns null elements into ""; the array itself must
     * not be null, and both sign methods check that before calling.
     */
    public static String[] getStringArray(Object[] values)
    {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; ++i)
        {
            Object value = values[i];
            if (value == null)
                value = "";
            strings[i] = value.toString();
        }
        return strings;
    }
}
