/*
 * Works out a device identifier string and a storage id, and keeps each in a static field after
 * the first non-empty result. When the class loads, it reads system properties through
 * DeviceUtils.getSystemProperties to set the platform flags and the multi-SIM flag. getImei uses
 * those flags to choose among reflective lookups: the FtTelephonyAdapter object, the CDMA phone
 * service, a platform manager for slot 0, the TelephonyManager getImei overloads and then
 * getDeviceId. It ends at IMEI_DEFAULT, so a value it returns is never empty. getUfsId reads a
 * sysfs file through readTextFile, and getUFSIdForAndroidP is a separate reflective route.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.content.Context;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ImeiUtis {

    public static final String TAG = "ImeiUtis";

    public static final String IMEI_DEFAULT = "123456789012345";

    public static final int ANDROID_VER22 = Build.VERSION_CODES.LOLLIPOP_MR1;

    public static final int ANDROID_VER21 = Build.VERSION_CODES.LOLLIPOP;

    public static final int ANDROID_VER23 = Build.VERSION_CODES.M;

    private static String MTK_PLATFORM = "MTK";

    private static String QCOM_PLATFORM = "QCOM";

    private static String PLATFORM_TAG = "ro.vivo.product.solution";

    /**
     * True only when the ro.vivo.op.entry property contains CTCC; the default "no" makes it false
     * when the property can't be read.
     */
    private static final boolean IS_CDMA_DEVICE
            = DeviceUtils.getSystemProperties("ro.vivo.op.entry", "no").contains("CTCC");

    /**
     * Empty when the property is missing, so isQcom and isMtk both stay false, and a multi-SIM
     * device then takes the getDeviceIdOfQcom path in getImei.
     */
    private static String PLATFORM_INFO = DeviceUtils.getSystemProperties(PLATFORM_TAG, "");

    private static boolean isQcom = QCOM_PLATFORM.equals(PLATFORM_INFO);
    private static boolean isMtk = MTK_PLATFORM.equals(PLATFORM_INFO);

    /**
     * Set once by the static block below; getImei checks it only after the adapter lookup gives
     * nothing and the device is not CDMA.
     */
    private static boolean isMulSimCard = false;

    /**
     * Cache for getImei; once it is filled, later calls return it without touching the context.
     */
    private static String mImei = "";

    /**
     * Cache for getUfsId; it stays empty while both sysfs reads fail, so each call tries again.
     */
    private static String mUfsid = "";

    /**
     * Zero-length array used only as the monitor around getUfsId's file reads.
     */
    private static final byte[] LOCK = new byte[0];

    static {

        // Below API 21 the multi-SIM flag comes from platform-specific classes chosen by isMtk or
        // isQcom; from API 21 on it comes from TelephonyManager through isMultiSimEnabled.
        if (Build.VERSION.SDK_INT < ANDROID_VER21) {

            if (isMtk) {
                try {
                    Class<?> featureOption = Class.forName("com.mediatek.common.featureoption.FeatureOption");

                    Field field = featureOption.getDeclaredField("MTK_GEMINI_SUPPORT");
                    field.setAccessible(true);
                    // Any failure here, such as a missing class or field, is caught and leaves
                    // isMulSimCard false.
                    isMulSimCard = field.getBoolean(featureOption.newInstance());

                    field = featureOption.getDeclaredField("MTK_VT3G324M_SUPPORT");
                    field.setAccessible(true);
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception " + e.getMessage());
                }
            } else if (isQcom) {
                isMulSimCard = false;
                try {
                    Class<?> managerClass = Class.forName("android.telephony.MSimTelephonyManager");
                    Method method = managerClass.getMethod("getDefault");
                    if (method != null) {
                        Object manager = method.invoke(null);

                        method = managerClass.getMethod("isMultiSimEnabled");
                        if (method != null) {
                            // Unboxing a null result would throw; that exception is caught below
                            // and leaves the flag false.
                            isMulSimCard = (Boolean) method.invoke(manager);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "Exception qcom error" + e.getMessage());
                }
            }

        } else {
            isMulSimCard = isMultiSimEnabled();
        }
        LogUtils.d(TAG, "isMtk " + isMtk + " isMulSimCard " + isMulSimCard);
    }

    /**
     * Gets the "phone" binder from ServiceManager, wraps it with ITelephony$Stub.asInterface and
     * calls its no-argument getImei. Returns "" on any reflective failure, and can return null if
     * getImei does, which getImei's isEmpty checks treat as empty.
     */
    private static String getImei1OfCdma() {
        String imei = "";
        try {
            Method getService = Class.forName("android.os.ServiceManager").getMethod(
                    "getService", String.class);
            Object phoneService = getService.invoke(null, "phone");
            Method asInterface = Class.forName("com.android.internal.telephony.ITelephony$Stub")
                    .getMethod("asInterface", IBinder.class);
            Object iTelephony = asInterface.invoke(null, phoneService);
            if (iTelephony != null) {
                Method getImei = iTelephony.getClass().getMethod("getImei");
                imei = (String) getImei.invoke(iTelephony);
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "get imei from cdma failed! ", e);
        }
        return imei;
    }

    /**
     * Calls TelephonyManagerEx.getDefault().getDeviceId(sim) by reflection; getImei passes slot 0.
     * Any failure gives "".
     */
    private static String getDeviceIdOfMtk(int sim) {
        String info = "";
        try {
            Class<?> managerClass = Class.forName("com.mediatek.telephony.TelephonyManagerEx");
            Method method = managerClass.getMethod("getDefault");
            if (method != null) {
                Object manager = method.invoke(null);

                method = managerClass.getMethod("getDeviceId", int.class);
                if (method != null) {
                    info = (String) method.invoke(manager, sim);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "get imei from mtk failed! ", e);
        }
        return info;
    }

    /**
     * Same lookup as getDeviceIdOfMtk, against MSimTelephonyManager.
     */
    private static String getDeviceIdOfQcom(int sim) {
        String info = "";
        try {
            Class<?> managerClass = Class.forName("android.telephony.MSimTelephonyManager");
            Method method = managerClass.getMethod("getDefault");
            if (method != null) {
                Object manager = method.invoke(null);

                method = managerClass.getMethod("getDeviceId", int.class);
                if (method != null) {
                    info = (String) method.invoke(manager, sim);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "get imei from qcom failed! ", e);
        }
        return info;
    }

    /**
     * Calls TelephonyManager.getDefault().isMultiSimEnabled() by reflection; any exception,
     * including unboxing a null result, gives false.
     */
    private static boolean isMultiSimEnabled() {
        boolean isMultiSimEnabled = false;
        try {
            Class<?> managerClass = Class.forName("android.telephony.TelephonyManager");
            Method method = managerClass.getMethod("getDefault");
            if (method != null) {
                Object manager = method.invoke(null);

                method = managerClass.getMethod("isMultiSimEnabled");
                if (method != null) {
                    isMultiSimEnabled = (Boolean) method.invoke(manager);
                }
            }
        } catch (Exception e) {
            isMultiSimEnabled = false;
        }
        return isMultiSimEnabled;
    }

    /**
     * Calls getImei(0) on the object that FtTelephonyAdapter.getFtTelephony(context) returns; a
     * failure or a null adapter gives "".
     */
    private static String funtouchSDKImei(Context context) {
        String imei = "";

        try {
            Method getFtTelephony = Class
                    .forName("android.telephony.FtTelephonyAdapter")
                    .getMethod("getFtTelephony", Context.class);

            if (getFtTelephony != null) {
                Object iTelephony = getFtTelephony.invoke(null, context);
                if (iTelephony != null) {
                    Method getImei = iTelephony.getClass().getMethod("getImei", int.class);
                    imei = (String) getImei.invoke(iTelephony, 0);
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "get imei from funtouch failed! ", e);
        }
        return imei;
    }


    /**
     * Tries sources in order and stops at the first non-empty value. Example: on an API 21,
     * non-CDMA, single-SIM device the adapter step is skipped by the version check, the platform
     * step is skipped because isMulSimCard is false, and the TelephonyManager steps run.
     */
    public static String getImei(Context context) {
        if (TextUtils.isEmpty(mImei)) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // The adapter lookup is tried only on API 22 and later.
            if (Build.VERSION.SDK_INT >= ANDROID_VER22) {
                mImei = funtouchSDKImei(context);
            }

            if (TextUtils.isEmpty(mImei)) {
                // CDMA devices use the phone service even when isMulSimCard is set; a non-MTK
                // multi-SIM device goes to the QCOM lookup whatever PLATFORM_INFO holds.
                if (IS_CDMA_DEVICE) {
                    mImei = getImei1OfCdma();
                } else if (isMulSimCard) {
                    if (isMtk) {
                        mImei = getDeviceIdOfMtk(0);
                    } else {
                        mImei = getDeviceIdOfQcom(0);
                    }
                }
            }

            if (TextUtils.isEmpty(mImei)) {
                try {
                    // getPhoneCount picks the overload: one slot or fewer uses getImei(), and more
                    // uses getImei(0) for the first slot.
                    Method getPhoneCount = telephonyManager.getClass().getMethod("getPhoneCount");
                    boolean phoneCountAccessible = getPhoneCount.isAccessible();
                    getPhoneCount.setAccessible(true);
                    int phoneCount = (Integer) getPhoneCount.invoke(telephonyManager);
                    // Puts back the accessible flag read before the call.
                    getPhoneCount.setAccessible(phoneCountAccessible);
                    if (phoneCount <= 1) {
                        Method getImei = telephonyManager.getClass().getMethod("getImei");
                        boolean imeiAccessible = getImei.isAccessible();
                        getImei.setAccessible(true);
                        mImei = (String) getImei.invoke(telephonyManager);
                        getImei.setAccessible(imeiAccessible);
                    } else {
                        Method getImei = telephonyManager.getClass().getMethod("getImei", int.class);
                        boolean imeiAccessible = getImei.isAccessible();
                        getImei.setAccessible(true);
                        mImei = (String) getImei.invoke(telephonyManager, 0);
                        getImei.setAccessible(imeiAccessible);
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "getImei form tm failed!", e);
                }
            }
            // Last platform call. Only a SecurityException is caught here, so other runtime
            // exceptions reach the caller.
            if (TextUtils.isEmpty(mImei)) {
                try {
                    mImei = telephonyManager.getDeviceId();
                } catch (SecurityException e) {
                    LogUtils.e(TAG, "getDeviceId SecurityException " + e.toString());
                }
            }

            // Makes the result non-empty, so later calls return the default instead of retrying
            // the lookups.
            if (TextUtils.isEmpty(mImei)) {
                mImei = IMEI_DEFAULT;
            }
        }

        return mImei;
    }

    /**
     * Reads the UFS id through the system's FtDeviceInfo on Android P and later.
     *
     * @return The UFS identifier.
     */
    public static String getUFSIdForAndroidP() {
        String ufsid = "";
        // Releases before Android P and any failure give "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Class<?> clazz = Class.forName("android.util.FtDeviceInfo");
                Method method = clazz.getMethod("getUFSId");

                // getUFSId is invoked on an instance made by the class's no-argument constructor.
                ufsid = (String) method.invoke(clazz.newInstance());
            } catch (Exception e) {
                LogUtils.d(TAG, "getUFSId failed", e);
            }
        }
        return ufsid;
    }

    /**
     * Reads /sys/ufs/ufsid and falls back to /sys/block/mmcblk0/device/cid when the first read
     * throws IOException. The text is trimmed and cached. The empty check sits outside the lock,
     * so two threads that start together may each read in turn.
     */
    public static String getUfsId() {
        if (TextUtils.isEmpty(mUfsid)) {
            LogUtils.i(TAG, "getu6s bt=" + System.currentTimeMillis());
            synchronized (LOCK) {
                try {
                    // Passing max 0 with a null ellipsis picks head mode when the file reports a
                    // positive length, and cat mode otherwise.
                    mUfsid = readTextFile(new File("/sys/ufs/ufsid"), 0, null).trim();
                } catch (IOException e) {
                    LogUtils.i(TAG, "getu6s mt=" + System.currentTimeMillis());
                    try {
                        mUfsid = readTextFile(new File("/sys/block/mmcblk0/device/cid"), 0, null).trim();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

            }
            LogUtils.i(TAG, "getu6s et=" + System.currentTimeMillis());
        }
        return mUfsid;
    }

    /**
     * The mode depends on max and the file's reported length: head for max > 0, or max 0 with a
     * positive length; tail for max < 0; cat for max 0 with length 0. Bytes are decoded with the
     * platform default charset, and both streams are closed in finally.
     */
    private static String readTextFile(File file, int max, String ellipsis) throws
            IOException {
        InputStream input = new FileInputStream(file);
        BufferedInputStream bi = new BufferedInputStream(input);
        try {
            long size = file.length();
            if (max > 0 || (size > 0 && max == 0)) {  // "head" mode: read the first N bytes
                // Caps max at the reported size. Example: size 40 with max 0 gives max 40, while
                // size 100 with max 10 keeps max 10.
                if (size > 0 && (max == 0 || size < max)) max = (int) size;
                // The extra byte lets a read longer than max be detected. Example: max 10 and 11
                // bytes read returns the first 10 plus ellipsis.
                byte[] data = new byte[max + 1];
                int length = bi.read(data);
                if (length <= 0) return "";
                if (length <= max) return new String(data, 0, length);
                if (ellipsis == null) return new String(data, 0, max);
                return new String(data, 0, max) + ellipsis;
            } else if (max < 0) {  // "tail" mode: keep the last N
                int len;
                boolean rolled = false;
                byte[] last = null, data = null;
                // Two buffers of -max bytes take turns. The loop runs while each read fills its
                // buffer, so last holds the previous full block and data the final partial one.
                do {
                    if (last != null) rolled = true;
                    byte[] tmp = last;
                    last = data;
                    data = tmp;
                    if (data == null) data = new byte[-max];
                    len = bi.read(data);
                } while (len == data.length);

                if (last == null && len <= 0) return "";
                if (last == null) return new String(data, 0, len);
                if (len > 0) {
                    rolled = true;
                    // Shifts last left by len and appends the partial block, so last ends with the
                    // final -max bytes. Example: max -4 with reads "ABCD" then "EF" gives "CDEF".
                    System.arraycopy(last, len, last, 0, last.length - len);
                    System.arraycopy(data, 0, last, last.length - len, len);
                }
                if (ellipsis == null || !rolled) return new String(last);
                return ellipsis + new String(last);
            } else {  // "cat" mode: size unknown, read it all in streaming fashion
                ByteArrayOutputStream contents = new ByteArrayOutputStream();
                int len;
                byte[] data = new byte[1024];
                // Reading stops at the first read that returns fewer than 1024 bytes.
                do {
                    len = bi.read(data);
                    if (len > 0) contents.write(data, 0, len);
                } while (len == data.length);
                return contents.toString();
            }
        } finally {
            bi.close();
            input.close();
        }
    }
}
