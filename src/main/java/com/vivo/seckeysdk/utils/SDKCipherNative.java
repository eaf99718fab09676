/*
 * Loads the native library when the class is first initialized and exposes its init and execute
 * entry points, through which SDKCipher exchanges NativeRequest and NativeResponse objects. The
 * other static helpers catch every Throwable and return null or an empty string on failure.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

public class SDKCipherNative {

    /**
     * SDKCipher sends the ordinals of these enums, so reordering or inserting constants changes
     * the integers the native side receives.
     */
    public enum OperateType {
        NONE,
        ENCRYPT,
        DECRYPT,
        SIGN,
        VERIFY,
        UPDATE,
        UPDATE_WITH_NAME,//更新特定名称的秘钥
        GET_UNIQUE_ID,
        WRITE_SFS,
        READ_SFS,
        END
    }

    public enum EncryptType {
        NONE,
        AES,
        RSA,
        AES_FIXED,
        END
    }

    /**
     * Starts true and turns false only if loadLibrary throws in the static block; SDKCipher checks
     * it before each native call.
     */
    public static boolean isLoadSoOK = true;
    public static boolean initClass = false;

    static {
        try {
            System.loadLibrary("vivoseckey");
            isLoadSoOK = true;
        } catch (Throwable e) {
            isLoadSoOK = false;
            e.printStackTrace();
        }
    }

    public native static NativeResponse execute(NativeRequest nativeRequest);
    public native static boolean init(Context context);

    public static Signature[] collectCert(String backtrace) {
        try {
            return CertCollector.collect(backtrace) ;
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return null;
    }


    public static String getSubstrateEntry(Context context,String key) {
        try {
            PackageManager pm = context.getPackageManager();
            // Reads package info from the archive at the path given in key; an unparseable archive
            // returns "".
            PackageInfo pi = pm.getPackageArchiveInfo(key, PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
            if (pi == null) {
                return "";
            }
            // Yields null when the meta-data key is absent; when the archive has no meta-data at
            // all, the resulting exception returns "".
            String entry = pi.applicationInfo.metaData.getString("com.saurik.substrate.main");
            return entry;
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
        return "";
    }

    public static void cData(Context context,int v) {
        try {
            // Reports v under fixed mode, attempt and action codes.
            ActionReporter.report(context, 4, 99, 21320, v);
            Logger.info("SecurityKey","java cData end");
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }
}
