/*
 * Computes lower-case hex MD5 strings used as signature fingerprints. Inputs can be raw bytes, a
 * Base64 string, a list of strings, or the signing certificates of the package behind a calling
 * uid. The public methods build on getMD5FromBytes and return null rather than throwing when their
 * input is null.
 */
package com.vivo.hybrid.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import vivo.util.VLog;

public class Utils {

    private static final String TAG = "Utils";

    public static String getMD5FromStringArray(String[] appSigns) {
        String md5String = null;
        // A null or empty array gives null, and a single entry is returned unchanged without
        // hashing. Two or more entries are concatenated in order and the MD5 of the
        // concatenation's platform-default-charset bytes is returned, so {"ab","c"} and {"a","bc"}
        // give the same result.
        if (null != appSigns && appSigns.length >= 1) {
            if (appSigns.length > 1) {
                String mergeSign = "";
                int len = appSigns.length;
                for (int i = 0; i < len; i++) {
                    mergeSign += appSigns[i];
                }
                byte[] sign = mergeSign.getBytes();

                md5String = getMD5FromBytes(sign);
            } else {
                md5String = appSigns[0];
            }
        } else {
            VLog.e(TAG, "getMD5FromStringArray no signs");
        }

        return md5String;
    }


    public static String getMD5FromString(String appSign) {
        String md5String = null;
        if (TextUtils.isEmpty(appSign)) {
            VLog.e(TAG, "getMD5FromString appSign is Empty");
        } else {
            // The string is Base64-decoded first, so the digest covers the decoded bytes rather
            // than the text.
            byte[] sign = Base64.decode(appSign, Base64.DEFAULT);
            md5String = getMD5FromBytes(sign);
        }
        return md5String;
    }

    public static String getSignMD5ByCallingUid(Context context, int callingUid) {
        if (null == context) {
            VLog.e(TAG, "getSignMD5ByCallingUid context is null");
            return null;
        }

        String md5Sign = null;

        PackageManager pm = context.getPackageManager();
        String[] packageNames = pm.getPackagesForUid(callingUid);
        if (packageNames != null && packageNames.length > 0) {
            int flags = PackageManager.GET_SIGNATURES;
            PackageInfo packageInfo = null;
            try {
                // Only the first package sharing the uid is examined.
                String packageName = packageNames[0];
                packageInfo = pm.getPackageInfo(packageName, flags);
                if (null == packageInfo.signatures || packageInfo.signatures.length < 1) {
                    VLog.e(TAG, "HybridService get application source ChannelId null or length < 1");
                } else {
                    // Several signatures go through getMD5FromSignatures, while a single one is
                    // hashed directly. So one certificate gives the plain MD5 of its bytes, and
                    // several give a hash of hashes.
                    if (packageInfo.signatures.length > 1) {
                        md5Sign = getMD5FromSignatures(packageInfo.signatures);
                    } else {
                        md5Sign = getMD5FromBytes(packageInfo.signatures[0].toByteArray());
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                VLog.e(TAG, "HybridService can not found package " + packageNames[0], e);
            }
        } else {
            VLog.e(TAG, "getSignMD5ByCallingUid find no package");
        }

        return md5Sign;
    }

    public static String getMD5FromSignatures(Signature[] signatures) {
        String returnStr = "";
        if (signatures == null) {
            VLog.e(TAG, "getMD5FromSignatures signatures is empty.");
            return null;
        } else {
            // Hashes each certificate, joins the 32-character hex strings in array order and
            // hashes that text again; an empty array therefore yields the MD5 of zero bytes.
            int size = signatures.length;
            for (int i = 0; i < size; i++) {
                byte[] signature = signatures[i].toByteArray();
                returnStr += getMD5FromBytes(signature);
            }

            byte[] signature = returnStr.getBytes();
            returnStr = getMD5FromBytes(signature);
        }
        return returnStr;
    }


    private static String getMD5FromBytes(byte[] bytes) {
        String md5Str = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            // BigInteger with signum 1 reads the digest as unsigned, and the 032 width pads with
            // leading zeros, so a digest starting with a zero byte still gives 32 hex digits. The
            // result is then lower-cased. If MD5 is unavailable, an empty string is returned.
            md5Str = String.format("%1$032X", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            VLog.e(TAG, "Md5 algorithm NOT found.", e);
        }
        return md5Str.toLowerCase();
    }
}
