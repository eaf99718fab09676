/*
 * Collects device facts for the debugger: identifiers, SIM operator numerics, network connection
 * type, screen metrics, a build-number string, storage-encryption state and screen corner radii.
 * Many values come from hidden or optional platform APIs reached through reflection, such as
 * android.os.SystemProperties, SubscriptionManager and FtDeviceInfo. When one of these lookups
 * fails, the error is logged and a default is used. Several results are cached in unsynchronized
 * static fields after the first usable read and are not refreshed for the rest of the process.
 * getNetInfo writes a SIM snapshot into Settings.System keys. getSimTime1, getSimTime2, getSimMode
 * and getNetState read those keys back, so they return defaults until getNetInfo has run.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.os.UserManagerCompat;

import com.vivo.identifier.IdentifierManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * Class for device information.
 *
 */
public class DeviceUtils {

    public static final String PERMISSION_GET_IMEI_Q = "android.permission.READ_PRIVILEGED_PHONE_STATE";
    private static final String TAG = "Device";

    /**
     * Codes returned by getConnectionTypeInt; any connected network that is neither mobile nor
     * Wi-Fi is also reported as CONNECTION_TYPE_WIFI.
     */
    public static final int CONNECTION_TYPE_NULL = 0;
    public static final int CONNECTION_TYPE_MOBILE = 1;
    public static final int CONNECTION_TYPE_WIFI = 2;

    /**
     * A value of -1 means not yet read; the getters cache only positive readings, so a zero
     * reading is fetched again on the next call.
     */
    private static float sScreenDensity = -1;

    private static int sScreenWidth = -1;
    private static int sScreenHeight = -1;

    /**
     * Filled by getAppImei; once the placeholder fallback is stored, the string is non-empty and
     * the real lookup is never retried.
     */
    private static String sImei;
    private static String sUfsid = "";
    /**
     * An empty value means not cached yet, so getEmmcId keeps querying on every call while lookups
     * return nothing.
     */
    private static String sEmmcId = "";

    public static final String DEVICE_TYPE_PHONE = "phone";
    public static final String DEVICE_TYPE_FOLDABLE = "foldable";
    public static final String DEVICE_TYPE_TABLET = "tablet";

    /**
     * An empty value means unresolved; below Android R, getDeviceType never fills it, so it stays
     * empty.
     */
    public static String sDeviceType = "";
    private static String sProductBuildNumber;
    /**
     * Cached value of the ro.crypto.type property; it is read at most once because its fallback
     * "no" is non-empty.
     */
    private static String cryptoType;
    /**
     * A value of -1 means not yet fetched; a failed fetch stores 0, so a failure is never retried.
     */
    private static int mUpRoundRaidus = -1;
    private static int mDnRoundRaidus = -1;
    private static int mRoundRaidus = -1;

    /**
     * 返回imei，获取失败时返回默认值
     *
     * @param context context
     * @return imei
     */
    public static String getAppImei(Context context) {
        // The lookup runs only while the cache is empty, so a non-empty result is reused for the
        // life of the process.
        if (TextUtils.isEmpty(sImei)) {
            sImei = ImeiUtis.getImei(context.getApplicationContext());
            // The trim check catches whitespace-only results, and IMEI_ERROR_NONE catches the
            // lookup's failure value; all of these fall back to the fixed placeholder.
            if (TextUtils.isEmpty(sImei) || sImei.trim().length() == 0 || IMEI_ERROR_NONE.equals(sImei)) {
                sImei = "123456789012345";
            }
        }
        return sImei;
    }

    /**
     * 返回 oaid
     *
     * @param context context
     * @return oaid
     */
    public static String getOAID(Context context) {
        // Not cached: every call queries IdentifierManager again; a null or empty result and any
        // thrown exception all collapse to "", so callers cannot tell absence from failure.
        String oaid = "";
        try {
            oaid = IdentifierManager.getOAID(context.getApplicationContext());
            if (TextUtils.isEmpty(oaid)) {
                return "";
            }
            return oaid;
        } catch (Exception e) {
            LogUtils.e(TAG, "this device get oaid exception", e);
        }
        return "";
    }

    /**
     * 返回 vaid
     *
     * @param context context
     * @return vaid
     */
    public static String getVAID(Context context) {
        // Same pattern as getOAID: no caching, and "" is returned for empty results and exceptions
        // alike.
        String vaid = "";
        try {
            vaid = IdentifierManager.getVAID(context.getApplicationContext());
            if (TextUtils.isEmpty(vaid)) {
                return "";
            }
            return vaid;
        } catch (Exception e) {
            LogUtils.e(TAG, "this device get vaid exception", e);
        }
        return "";
    }

    /**
     * 返回 aaid
     *
     * @param context context
     * @return aaid
     */
    public static String getAAID(Context context) {
        // Same pattern as getOAID: no caching, and "" is returned for empty results and exceptions
        // alike.
        String aaid = "";
        try {
            aaid = IdentifierManager.getAAID(context.getApplicationContext());
            if (TextUtils.isEmpty(aaid)) {
                return "";
            }
            return aaid;
        } catch (Exception e) {
            LogUtils.e(TAG, "this device get aaid exception", e);
        }
        return "";
    }

    /**
     * 返回 guid
     *
     * @param context context
     * @return guid
     */
    public static String getGUID(Context context) {
        // Same pattern as getOAID: no caching, and "" is returned for empty results and exceptions
        // alike.
        String guid = "";
        try {
            guid = IdentifierManager.getGUID(context.getApplicationContext());
            if (TextUtils.isEmpty(guid)) {
                return "";
            }
            return guid;
        } catch (Exception e) {
            LogUtils.e(TAG, "this device get guid exception", e);
        }
        return "";
    }

    /**
     * The context and the sUfsid field are not used; the result comes from getEmmcId and shares
     * its cache.
     */
    public static String getUfsid(Context context) {
        return getEmmcId();
    }

    /*
     * 判断是否已授予指定权限，Android M 以下始终视为已授予。
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Starts at DENIED, so a RuntimeException thrown by checkSelfPermission makes the method
        // report the permission as not granted.
        int result = PackageManager.PERMISSION_DENIED;

        try {
            result = ActivityCompat.checkSelfPermission(context, permission);
        } catch (RuntimeException re) {
            LogUtils.e(TAG, "checkSelfPermission failed.", re);
        }

        if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Return the milliseconds elapsed since the first sim was recorded,
     * or 0 if it was never recorded.
     *
     * @param context context
     * @return time
     */
    public static long getSimTime1(Context context) {
        // The stored value is the elapsedRealtime that getNetInfo recorded for the first SIM slot.
        // For example, a stored 5000 read at 65000 gives 60000 ms. A missing key returns 0
        // unchanged.
        long oldTime = getSettingsLong(context, PARAM_SIM_TIME1, 0);
        return oldTime == 0 ? oldTime : SystemClock.elapsedRealtime() - oldTime;
    }

    /**
     * Return the milliseconds elapsed since the second sim was recorded,
     * or 0 if it was never recorded.
     *
     * @param context context
     * @return time
     */
    public static long getSimTime2(Context context) {
        // Same as getSimTime1 but uses the second-slot timestamp key st2.
        long oldTime = getSettingsLong(context, PARAM_SIM_TIME2, 0);
        return oldTime == 0 ? oldTime : SystemClock.elapsedRealtime() - oldTime;
    }

    /**
     * Return the operator numeric of the first SIM-card.
     *
     * @return The operator numeric of the first SIM-card or null if none
     */
    public static String getSimId1() {
        // On qcom hardware, the operator property is a comma-separated list and the first entry is
        // the first SIM. For example, "46000,46001" gives "46000", and an empty first entry
        // becomes null.
        String hardwarePlatform = getSystemProperties(PROP_HARDWARE, null);
        String simAppOperator = null;
        if (hardwarePlatform != null && hardwarePlatform.equals(PROP_QCOM)) {
            String[] simAppOperatorCarriers = getSimListforQcom();
            if (simAppOperatorCarriers == null || simAppOperatorCarriers.length <= 0) {
                return null;
            }
            simAppOperator = simAppOperatorCarriers[0];
            if (simAppOperator != null && simAppOperator.equals("")) {
                simAppOperator = null;
            }

        } else {
            // On other hardware, the per-slot property is read directly; getSystemProperties
            // already maps an empty value to the null default.
            simAppOperator = getSystemProperties(PROP_SIM_ID_SINGLE, null);
        }
        return simAppOperator;
    }

    /**
     * Return the operator numeric of the second SIM-card.
     *
     * @return The operator numeric of the second SIM-card or null if none.
     */
    public static String getSimId2() {
        String hardwarePlatform = getSystemProperties(PROP_HARDWARE, null);
        String simAppOperator = null;
        if (hardwarePlatform != null && hardwarePlatform.equals(PROP_QCOM)) {
            String[] simAppOperatorCarriers = getSimListforQcom();
            if (simAppOperatorCarriers == null || simAppOperatorCarriers.length <= 0) {
                return null;
            }
            // A one-entry list is returned as the second SIM too, so "46000" yields "46000" here.
            // For example, "46000,46001" yields "46001", while three or more entries leave null.
            if (simAppOperatorCarriers.length == 1) {
                simAppOperator = simAppOperatorCarriers[0];
            } else if (simAppOperatorCarriers.length == 2) {
                simAppOperator = simAppOperatorCarriers[1];
            }
            if (simAppOperator != null && simAppOperator.equals("")) {
                simAppOperator = null;
            }
        } else {
            simAppOperator = getSystemProperties(PROP_SIM_ID, null);
        }
        return simAppOperator;
    }

    /**
     * @return The sim Count number
     */
    public static int getSimCount() {
        // On qcom, only a two-entry list with both entries non-empty counts as 2; any other
        // non-empty list counts as 1. String.split drops trailing empties, so "46000," splits to
        // one entry and counts 1, while ",46001" keeps two entries but the empty first one makes
        // it 1.
        String hardwarePlatform = getSystemProperties(PROP_HARDWARE, null);
        String simAppOperator1 = null;
        String simAppOperator2 = null;
        if (hardwarePlatform != null && hardwarePlatform.equals(PROP_QCOM)) {
            String[] simAppOperatorCarriers = getSimListforQcom();
            if (simAppOperatorCarriers == null || simAppOperatorCarriers.length <= 0) {
                return 0;
            }
            int count = 0;
            if (simAppOperatorCarriers.length == 1) {
                count = 1;
            } else if (simAppOperatorCarriers.length == 2) {
                count = 2;
            }
            if (count != 2) {
                return 1;
            } else {
                simAppOperator1 = simAppOperatorCarriers[0];
                simAppOperator2 = simAppOperatorCarriers[1];
                if (simAppOperator1 != null && !simAppOperator1.equals("") && simAppOperator2 != null && !simAppOperator2.equals("")) {
                    return 2;
                } else {
                    return 1;
                }
            }
        } else {
            // On other hardware, the result is the number of the two per-slot properties that are
            // set: 0, 1 or 2.
            simAppOperator1 = getSystemProperties(PROP_SIM_ID_SINGLE, null);
            simAppOperator2 = getSystemProperties(PROP_SIM_ID, null);
            if (simAppOperator1 != null || simAppOperator2 != null) {
                if (simAppOperator1 != null && simAppOperator2 != null) {
                    return 2;
                } else {
                    return 1;
                }
            } else {
                return 0;
            }
        }
    }

    /**
     * Return the stored default data phone id.
     *
     * @param context context
     * @return the stored value, or -3 if none is stored
     */
    public static int getSimMode(Context context) {
        // Reads the phone id that getNetInfo stored as a string; Settings.System.getInt parses it,
        // so a stored "-99" comes back as -99. The value is -3 when nothing is stored or it cannot
        // be parsed.
        return getSettingsInt(context, PARAM_SIM_ID, -3);
    }


    /**
     * Return current network connection type.
     *
     * @param context context
     * @return 0:NULL!! ,means not connected
     * 1:means connected to MOBILE
     * 2:means connected to WIFI or any other network
     */
    public static int getConnectionTypeInt(Context context) {
        // Unlike getConnectionType, this method has no try block, so a RuntimeException from the
        // connectivity service reaches the caller.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        if (netInfo == null) {
            return CONNECTION_TYPE_NULL;
        }

        if (netInfo.getState() != NetworkInfo.State.CONNECTED) {
            return CONNECTION_TYPE_NULL;
        }

        // Only the Wi-Fi and mobile types are told apart; every other connected type falls through
        // to the Wi-Fi code below.
        int type = netInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return CONNECTION_TYPE_WIFI;
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            return CONNECTION_TYPE_MOBILE;
        }
        return CONNECTION_TYPE_WIFI;

    }

    /**
     * Return current network connection description.
     *
     * @param context context
     * @return the type name for wifi,
     * extraInfo + "_" + subtypeName for mobile,
     * null when not connected or for other types
     */
    public static String getConnectionType(Context context) {
        // RuntimeExceptions from the connectivity service are caught and turned into null, the
        // same result as for no connection.
        NetworkInfo netInfo = null;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            netInfo = manager.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "getActiveNetworkInfo fail.", e);
            return null;
        }
        if (null == netInfo) {
            return null;
        }

        if (netInfo.getState() != NetworkInfo.State.CONNECTED) {
            return null;
        }
        int type = netInfo.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return netInfo.getTypeName();
        } else if (type == ConnectivityManager.TYPE_MOBILE) {
            // Java string concatenation turns a null extra info into the text "null", giving for
            // example "null_LTE".
            return netInfo.getExtraInfo() + "_" + netInfo.getSubtypeName();
        } else {
            return null;
        }

    }


    /**
     * The value the IMEI lookup treats as a failure; getAppImei replaces it with the placeholder.
     */
    private static final String IMEI_ERROR_NONE = "0";
    /**
     * Settings.System keys that getNetInfo writes and that getSimTime1, getSimTime2, getSimMode
     * and getNetState read back.
     */
    private static final String PARAM_SIM_STATE = "sim_state";
    private static final String PARAM_SIM_TIME1 = "st1";
    private static final String PARAM_SIM_NAME1 = "sn1";
    private static final String PARAM_SIM_COUNT = "sf";
    private static final String PARAM_SIM_TIME2 = "st2";
    private static final String PARAM_SIM_NAME2 = "sn2";
    private static final String PARAM_SIM_ID = "ms";
    /**
     * System property names read through getSystemProperties. getSimListforQcom reads the same
     * property as PROP_SIM_ID_SINGLE, but as a literal string.
     */
    private static final String PROP_SIM_ID_SINGLE = "gsm.sim.operator.numeric";
    private static final String PROP_SIM_ID = "gsm.sim.operator.numeric.2";
    private static final String PROP_HARDWARE = "ro.boot.hardware";
    private static final String PROP_QCOM = "qcom";

    /**
     * Operator-entry markers that getBuildNumber matches in the op-entry property.
     */
    private static final String CMCC_RW = "CMCC_RW";
    private static final String CMCC = "CMCC";

    /**
     * Used by getNetInfo both as the two-SIM count and to build the stored state values 2 and 3.
     */
    private static final int PARAM_INT2 = 2;

    /**
     * Settings.System.getLong returns def when the key is missing or not a valid long.
     */
    public static long getSettingsLong(Context context, String key, long def) {
        return Settings.System.getLong(context.getContentResolver(), key, def);
    }

    /**
     * Returns null when the key is missing.
     */
    public static String getSettingsString(Context context, String key) {
        return Settings.System.getString(context.getContentResolver(), key);
    }

    /**
     * Settings.System.getInt returns def when the key is missing or not a valid int.
     */
    public static int getSettingsInt(Context context, String key, int def) {
        return Settings.System.getInt(context.getContentResolver(), key, def);
    }

    private static String readTextFile(File file, int max, String ellipsis) throws IOException {
        InputStream input = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(input);
        try {
            long size = file.length();
            if (max > 0 || (size > 0 && max == 0)) {
                if (size > 0 && (max == 0 || size < max)) {
                    max = (int) size;
                }
                byte[] data = new byte[max + 1];
                int length = bis.read(data);
                if (length <= 0) {
                    return "";
                } else if (length <= max) {
                    return new String(data, 0, length);
                } else if (ellipsis == null) {
                    return new String(data, 0, max);
                } else {
                    return new String(data, 0, max) + ellipsis;
                }
            } else if (max < 0) {
                // keep only the last -max bytes, alternating between two buffers
                byte[] data = null;
                byte[] last_data = null;
                boolean rolled = false;
                int cursor = 0;
                while (true) {
                    rolled = rolled || (data != null);
                    if (data == null) {
                        data = new byte[-max];
                    }
                    cursor = bis.read(data);
                    if (cursor != data.length) {
                        break;
                    } else {
                        byte[] tmp = last_data;
                        last_data = data;
                        data = tmp;
                    }
                }
                if (last_data == null && cursor <= 0) {
                    return "";
                } else if (last_data == null) {
                    return new String(data, 0, cursor);
                } else if (cursor > 0) {
                    rolled = true;
                    System.arraycopy(last_data, cursor, last_data, 0, last_data.length - cursor);
                    System.arraycopy(data, 0, last_data, last_data.length - cursor, cursor);
                }
                if (ellipsis == null || !rolled) {
                    return new String(last_data);
                }
                return ellipsis + new String(last_data);
            }
            ByteArrayOutputStream contents = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            while (true) {
                int count = bis.read(data);
                if (count <= 0) {
                    break;
                }
                contents.write(data, 0, count);

                if (count != data.length) {
                    break;
                }
            }
            return contents.toString();
        } finally {
            bis.close();
            input.close();
        }
    }


    /**
     * Returns null for an unset or empty property; otherwise the result of split(","), which drops
     * trailing empty entries.
     */
    private static String[] getSimListforQcom() {
        String simlist = getSystemProperties("gsm.sim.operator.numeric", null);
        String[] simListArray = null;
        if (simlist != null && simlist.length() > 0) {
            simListArray = simlist.split(",");
        }
        return simListArray;
    }

    /**
     * Calls the hidden static SystemProperties.get(String) through reflection. Any exception is
     * printed and treated as no value. Both null and an empty string are replaced by defaultval,
     * so callers cannot tell an empty property from an unset one, and defaultval may itself be
     * null.
     */
    public static String getSystemProperties(String property, String defaultval) {
        String value = null;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", new Class[]{String.class});
            value = (String) get.invoke(null, new Object[]{property});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (value == null || value.length() == 0) {
            value = defaultval;
        }
        return value;
    }

    /**
     * Returns true if getNetInfo has stored a name for either SIM slot; it returns false before
     * getNetInfo has ever written these keys.
     */
    public static boolean getNetState(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String sim1 = Settings.System.getString(resolver, PARAM_SIM_NAME1);
        String sim2 = Settings.System.getString(resolver, PARAM_SIM_NAME2);
        return sim1 != null || sim2 != null;
    }

    /**
     * Maps the default data subscription to a slot index through reflective static
     * SubscriptionManager calls. Any failure leaves -99. The result is returned as a string, for
     * example "0" for the first slot.
     */
    public static String getDefaultDataPhoneId() {
        int phoneId = -99;
        try {
            Class<?> subscriptionManager = Class.forName("android.telephony.SubscriptionManager");
            Method getDefaultDataSubId = subscriptionManager.getMethod("getDefaultDataSubscriptionId", new Class[0]);
            Integer subId = (Integer) getDefaultDataSubId.invoke(null, new Object[0]);
            Method getSlotId = subscriptionManager.getMethod("getSlotIndex", int.class);
            phoneId = (Integer) getSlotId.invoke(null, subId);
        } catch (Exception e) {
            LogUtils.e(TAG, "getDefaultDataPhoneId , " + e.toString());
        }
        return String.valueOf(phoneId);
    }

    /**
     * Writes a snapshot of the SIM state. With one SIM, it is stored under slot 1 with state 1
     * when getSimId1 finds it, otherwise under slot 2 with state 2. Two SIMs fill both slots with
     * state 3. With no SIM, only the default data phone id is written.
     */
    public static void getNetInfo(Context context) {
        ContentResolver resolver = context.getContentResolver();
        int simCount = getSimCount();
        try {
            if (simCount == 1) {
                String simName1 = getSimId1();
                if (simName1 != null) {
                    // Timestamps use elapsedRealtime, the same clock getSimTime1 and getSimTime2
                    // subtract from.
                    Settings.System.putLong(resolver, PARAM_SIM_TIME1, SystemClock.elapsedRealtime());
                    Settings.System.putString(resolver, PARAM_SIM_NAME1, simName1);
                    Settings.System.putInt(resolver, PARAM_SIM_COUNT, simCount);
                    Settings.System.putInt(resolver, PARAM_SIM_STATE, 1);
                } else {
                    String simName2 = getSimId2();
                    Settings.System.putLong(resolver, PARAM_SIM_TIME2, SystemClock.elapsedRealtime());
                    Settings.System.putString(resolver, PARAM_SIM_NAME2, simName2);
                    Settings.System.putInt(resolver, PARAM_SIM_COUNT, simCount);
                    Settings.System.putInt(resolver, PARAM_SIM_STATE, PARAM_INT2);
                }
            } else if (simCount == PARAM_INT2) {
                String simName1 = getSimId1();
                Settings.System.putLong(resolver, PARAM_SIM_TIME1, SystemClock.elapsedRealtime());
                Settings.System.putString(resolver, PARAM_SIM_NAME1, simName1);
                String simName2 = getSimId2();
                Settings.System.putLong(resolver, PARAM_SIM_TIME2, SystemClock.elapsedRealtime());
                Settings.System.putString(resolver, PARAM_SIM_NAME2, simName2);
                Settings.System.putInt(resolver, PARAM_SIM_COUNT, simCount);
                // PARAM_INT2 + PARAM_INT2 - 1 evaluates to 3, the state value for two SIMs.
                Settings.System.putInt(resolver, PARAM_SIM_STATE, PARAM_INT2 + PARAM_INT2 - 1);
            }
            // This write also runs when no SIM is counted, so getSimMode finds a value after any
            // successful call.
            Settings.System.putString(resolver, PARAM_SIM_ID, getDefaultDataPhoneId());
        } catch (Exception e) {
            LogUtils.e(TAG, "putSettingsError , " + e.toString());
        }
    }


    /**
     * @param context Activity
     * @return real screen pixel count (width * height)
     */
    public static double getScreenSize(Context context) {
        // Not cached. getRealMetrics reports the full display size, including system decorations.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // The product is computed in int and then widened to double; for example, 1080 by 2400
        // gives 2592000.0.
        return width * height;
    }


    /**
     * @param context Context
     * @return pixels Screen width in pixels
     */
    public static int getScreenWidth(Context context) {
        // The first positive reading is kept, so later changes such as rotation or resizing are
        // not reflected.
        if (sScreenWidth > 0) {
            return sScreenWidth;
        }

        sScreenWidth = context.getResources().getDisplayMetrics().widthPixels;
        return sScreenWidth;
    }

    /**
     * @param context Context
     * @return pixels Screen height in pixels
     */
    public static int getScreenHeight(Context context) {
        // Cached like getScreenWidth; the value is taken from the same Resources display metrics.
        if (sScreenHeight > 0) {
            return sScreenHeight;
        }
        sScreenHeight = context.getResources().getDisplayMetrics().heightPixels;
        return sScreenHeight;
    }

    /**
     * @param context Context
     * @return Screen density
     */
    public static float getScreenDensity(Context context) {
        // Cached like the screen dimensions; a non-positive reading is not kept.
        if (sScreenDensity > 0) {
            return sScreenDensity;
        }
        sScreenDensity = context.getResources().getDisplayMetrics().density;
        return sScreenDensity;
    }

    public static String getBuildNumber() {
        // A non-empty value is reused. If every branch leaves the field null or empty, the whole
        // resolution runs again on the next call.
        if (!TextUtils.isEmpty(sProductBuildNumber)) {
            return sProductBuildNumber;
        }
        try {
            // The net-entry flag takes priority, and the netaccess version property falls back to
            // Build.DISPLAY.
            if ("yes".equals(getSystemProperties("ro.vivo.net.entry", "no"))) {
                //getNetaccessVersion
                sProductBuildNumber = getSystemProperties("ro.build.netaccess.version", Build.DISPLAY);
            } else {
                String opEntry = getSystemProperties("ro.vivo.op.entry", "no");
                // 如果是移动入口，返回入口版本号
                if ((!TextUtils.isEmpty(opEntry) && opEntry.contains(CMCC_RW)) || CMCC.equals(opEntry)) {
                    sProductBuildNumber = getSystemProperties("ro.vivo.op.entry.version", Build.DISPLAY);
                } else {
                    // Otherwise, a customization suffix is inserted before the first underscore of
                    // the build version. For example, "ABC_1.2" with customize "CN-DX" becomes
                    // "ABC-DX_1.2".
                    String buildNumber = getSystemProperties("ro.build.version.bbk", Build.DISPLAY);
                    String customize = getSystemProperties("ro.product.customize.bbk", "N");
                    int verIndex = buildNumber.indexOf("_");
                    // A build string without an underscore, or an unrecognized customize value, is
                    // stored unchanged.
                    if (verIndex >= 0) {
                        if ("CN-YD".equals(customize)) {
                            // PD1421 replaces its model code instead, e.g.
                            // "PD1421D_A_9.1.1" ==> "PD1421L_A_9.1.1"
                            String model = getSystemProperties("ro.vivo.product.model", "unknown");
                            if ("PD1421".equals(model)) {
                                buildNumber = buildNumber.replaceFirst("PD1421D", "PD1421L");
                            } else {
                                buildNumber = buildNumber.replaceFirst("_", "-YD_");
                            }
                        } else if ("CN-DX".equals(customize)) {
                            buildNumber = buildNumber.replaceFirst("_", "-DX_");
                        } else if ("CN-YD-A".equals(customize)) {
                            buildNumber = buildNumber.replaceFirst("_", "-YD-A_");
                        } else if ("CN-YD-B".equals(customize)) {
                            buildNumber = buildNumber.replaceFirst("_", "-YD-B_");
                        }
                    }
                    sProductBuildNumber = buildNumber;
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "getBuildNumber exception: ", e);
        }
        return sProductBuildNumber;
    }




    /**
     * Judge whether credential protected storage is used but the user is not unlocked yet.
     *
     * @param context context
     * @return true if credential protected storage is not ready
     */
    public static boolean isCredentialProtectedStorageNotReady(Context context) {
        // Returns true only while file-based encryption applies and the user has not yet unlocked
        // the device.
        return isCredentialProtectedStorage() && !UserManagerCompat.isUserUnlocked(context);
    }

    public static boolean isCredentialProtectedStorage() {
        boolean isCredentialProtectedStorage = false;
        // Above Android O, credential-protected storage is assumed without checking the property.
        // On N through O, the answer depends on ro.crypto.type being "file". Below N, it is always
        // false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            isCredentialProtectedStorage = true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (TextUtils.isEmpty(cryptoType)) {
                cryptoType = DeviceUtils.getSystemProperties("ro.crypto.type", "no");
            }
            isCredentialProtectedStorage = TextUtils.equals(cryptoType, "file");
        }
        return isCredentialProtectedStorage;
    }


    public static String getEmmcId() {
        if (!TextUtils.isEmpty(sEmmcId))
            return sEmmcId;
        // On Android P and later, ImeiUtis is tried first and the reflective FtDeviceInfo lookup
        // second. Older versions use only ImeiUtis.getUfsId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sEmmcId = ImeiUtis.getUFSIdForAndroidP();
            if (TextUtils.isEmpty(sEmmcId)) {
                sEmmcId = getEmmcIdForAndroidP();
            }
        } else {
            sEmmcId = ImeiUtis.getUfsId();
        }
        return sEmmcId;
    }

    /**
     * Creates FtDeviceInfo with its no-argument constructor and calls getEmmcId reflectively. Any
     * failure is logged and returns "".
     */
    private static String getEmmcIdForAndroidP() {
        String emmcId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Class<?> deviceInfoClass = Class.forName("android.util.FtDeviceInfo");
                Object deviceInfo = deviceInfoClass.newInstance();
                Method getEmmcId = deviceInfoClass.getMethod("getEmmcId", new Class[0]);
                emmcId = (String) getEmmcId.invoke(deviceInfo, new Object[0]);
            } catch (Exception e) {
                LogUtils.e(TAG, "getEmmcIdForAndroidP fail", e);
            }
        }
        return emmcId;
    }

    /**
     * On Android R and later, the type is read reflectively from FtDeviceInfo, and a failure
     * stores DEVICE_TYPE_PHONE. A null or empty result is not cached, so the lookup is repeated on
     * the next call.
     */
    public static String getDeviceType() {
        if (!TextUtils.isEmpty(sDeviceType)) {
            return sDeviceType;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                Class<?> deviceInfoClass = Class.forName("android.util.FtDeviceInfo");
                Object deviceInfo = deviceInfoClass.newInstance();
                Method getDeviceType = deviceInfoClass.getMethod("getDeviceType", new Class[0]);
                sDeviceType = (String) getDeviceType.invoke(deviceInfo, new Object[0]);
            } catch (Exception e) {
                LogUtils.e(TAG, "getDeviceType fail", e);
                sDeviceType = DEVICE_TYPE_PHONE;
            }
        }
        return sDeviceType;
    }

    /**
     * A null result from the reflective call fails during unboxing inside the try block and is
     * therefore stored as 0.
     */
    public static int getUpRoundRaidus(Context context) {
        if (mUpRoundRaidus == -1) {
            try {
                Class<?> deviceInfoClass = Class.forName("android.util.FtDeviceInfo");
                Object deviceInfo = deviceInfoClass.newInstance();
                Method getUpRoundRaidus = deviceInfoClass.getMethod("getUpRoundRaidus", Context.class);
                mUpRoundRaidus = (Integer) getUpRoundRaidus.invoke(deviceInfo, context);
            } catch (Exception e) {
                LogUtils.e(TAG, "getUpRoundRaidus fail", e);
                mUpRoundRaidus = 0;
            }
        }
        return mUpRoundRaidus;
    }

    /**
     * Same as getUpRoundRaidus but for the lower corners; a failure stores 0 permanently.
     */
    public static int getDnRoundRaidus(Context context) {
        if (mDnRoundRaidus == -1) {
            try {
                Class<?> deviceInfoClass = Class.forName("android.util.FtDeviceInfo");
                Object deviceInfo = deviceInfoClass.newInstance();
                Method getDnRoundRaidus = deviceInfoClass.getMethod("getDnRoundRaidus", Context.class);
                mDnRoundRaidus = (Integer) getDnRoundRaidus.invoke(deviceInfo, context);
            } catch (Exception e) {
                LogUtils.e(TAG, "getDnRoundRaidus fail", e);
                mDnRoundRaidus = 0;
            }
        }
        return mDnRoundRaidus;
    }

    /**
     * Takes the smaller of the upper and lower radii and clamps it at 0. For example, 40 and 32
     * give 32, and a failed lower read gives 0. The clamped result is never -1, so it is computed
     * only once.
     */
    public static int getRoundRaidus(Context context) {
        if (mRoundRaidus == -1) {
            mRoundRaidus = Math.max(Math.min(getUpRoundRaidus(context), getDnRoundRaidus(context)), 0);
        }
        return mRoundRaidus;
    }


}
