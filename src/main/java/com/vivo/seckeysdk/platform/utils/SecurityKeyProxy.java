/*
 * Implements ISecurityKey by forwarding each key operation through reflection to a platform entry
 * point named vivoSecurityKeyOperate. On SDK 27 and below the call goes through the binder held by
 * android.security.KeyStore; above that it goes through an instance of a platform cipher-service
 * proxy class. vivoSecurityKeyInit must be called first to store the Context, because each
 * operation reads the package name and signing public key from it. Each public method checks the
 * input length, gathers the package name and the Base64 public key of the app's first signing
 * certificate, and passes these with enum ordinals to invokeKeystore. The platform object that
 * comes back is copied into the SDK's VivoSecurityKeyResult.
 */
package com.vivo.seckeysdk.platform.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.seckeysdk.platform.ISecurityKey;
import com.vivo.seckeysdk.utils.HexUtils;
import com.vivo.seckeysdk.utils.Logger;
import com.vivo.seckeysdk.utils.ReflectUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public final class SecurityKeyProxy implements ISecurityKey {

    /**
     * 204800 bytes is the AES and signing input limit; AES decryption allows 16 more bytes, and
     * verification allows AES_LEN + RSA_LEN = 205056.
     */
    private static final int AES_LEN = 200 * 1024;
    /**
     * RSA encryption accepts at most RSA_LEN - 11 = 245 bytes, and RSA decryption at most 256.
     */
    private static final int RSA_LEN = 256;

    private Context mContext = null;
    private String mPackageName = null;
    private Object mProxy = null;
    private String mProxyClassName = "";
    private String mAppSign = "";
    /**
     * Set only on SDK 27 and below, where invokeKeystore calls through it; otherwise it stays
     * null.
     */
    private Object mKeystoreBinder = null;

    public SecurityKeyProxy() {
        // This SDK threshold must match the one in invokeKeystore, since each branch sets up only
        // the object that the matching call path uses.
        if (Build.VERSION.SDK_INT <= 27) {
            mProxyClassName = "android.security.KeyStore";
            mProxy = ReflectUtils.invokeStaticMethod(mProxyClassName, "getInstance", new Class[0], new Object[0]);
            mKeystoreBinder = ReflectUtils.getFieldValue(mProxyClassName, mProxy, "mBinder");
        } else {
            mProxyClassName = "com.vivo.services.cipher.utils.SecurityKeyProxy";
            mProxy = ReflectUtils.newInstance(mProxyClassName);
        }
    }

    @Override
    public final String vivoKeystoreGetUniqueID() {
        Object uniqueId = ReflectUtils.invokeMethod(mProxyClassName, "vivoKeystoreGetUniqueID", mProxy,
                new Class[0], new Object[0]);
        // A null result becomes an empty string instead of failing the cast.
        if (uniqueId == null) {
            return "";
        } else {
            return (String) uniqueId;
        }
    }

    private String getPackageName() {
        // Prefers the name stored by vivoSecurityKeyInit, which may carry a channel suffix; before
        // init it falls back to the Context, and returns null when there is none.
        if (mPackageName != null) {
            return mPackageName;
        }
        if (mContext == null) {
            return null;
        }
        return mContext.getPackageName();
    }

    private String getPackagePublicKey() {
        if (mContext == null) {
            Logger.logMessage("SecurityKeyProxy", "SecurityKeyContext is null");
            return null;
        }
        // Uses the Context's own package name rather than the suffixed mPackageName, so a system
        // caller still looks up the "android" package.
        String packageName = mContext.getPackageName();
        PackageManager packageManager = mContext.getPackageManager();
        if (packageName == null || packageManager == null) {
            return null;
        }
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            if (packageInfo == null) {
                return null;
            }
            // Only the first signature is used. Base64.DEFAULT adds line breaks, so the returned
            // text ends with a newline and computeAppSign hashes those characters too; a null
            // signatures array throws inside the try and also ends in null.
            if (packageInfo.signatures.length > 0) {
                PublicKey publicKey = (PublicKey) ReflectUtils.invokeMethod(Signature.class, "getPublicKey",
                            packageInfo.signatures[0], new Class[0], new Object[0]);
                if (publicKey != null) {
                    return new String(Base64.encode(publicKey.getEncoded(), Base64.DEFAULT));
                }
            }
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("SecurityKeyProxy", "NameNotFoundException", e);
            return null;
        } catch (Exception e) {
            Logger.logException("SecurityKeyProxy", "Exception", e);
            return null;
        }
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeyEKEncrypt(int version, byte[] input) {
        return doEncrypt(version, EncryptType.AES.ordinal(), KeyType.EK.getId(), input);
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeyVKEncrypt(int version, byte[] input) {
        return doEncrypt(version, EncryptType.RSA.ordinal(), KeyType.VK.getId(), input);
    }

    private VivoSecurityKeyResult doEncrypt(int version, int encryptType, int keyType, byte[] input) {
        String publicKey = getPackagePublicKey();
        String packageName = getPackageName();
        // Null or empty input is rejected with an empty result object rather than null; for
        // example, a 246-byte RSA input fails the 245-byte limit.
        if (input == null || input.length == 0 || (encryptType == EncryptType.AES.ordinal() && input.length > AES_LEN)
                || (encryptType == EncryptType.RSA.ordinal() && input.length > (RSA_LEN - 11))
                ) {
            Logger.logMessage("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult();
        }
        // Encryption always sends padding 0. The int arguments are enum ordinals, so reordering
        // the enums below changes the values the platform receives.
        return invokeKeystore(version, OperateType.ENCRYPT.ordinal(), encryptType, keyType, packageName, 0, publicKey, input);
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeyEKDecrypt(int version, int padding, byte[] input) {
        return doDecrypt(version, EncryptType.AES.ordinal(), KeyType.EK.getId(), padding, input);
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeySKDecrypt(int version, int padding, byte[] input) {
        return doDecrypt(version, EncryptType.RSA.ordinal(), KeyType.SK.getId(), padding, input);
    }

    private VivoSecurityKeyResult doDecrypt(int version, int encryptType, int keyType, int padding, byte[] input) {
        String publicKey = getPackagePublicKey();
        String packageName = getPackageName();
        // Decryption limits apply to ciphertext sizes: up to 204816 bytes for AES and 256 for RSA.
        if (input == null || input.length == 0 || (encryptType == EncryptType.AES.ordinal() && input.length > (AES_LEN + 16))
                || (encryptType == EncryptType.RSA.ordinal() && input.length > RSA_LEN)) {
            Logger.logMessage("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult();
        }
        return invokeKeystore(version, OperateType.DECRYPT.ordinal(), encryptType, keyType, packageName, padding, publicKey, input);
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeySKSign(int version, byte[] input) {
        String publicKey = getPackagePublicKey();
        String packageName = getPackageName();
        if (input == null || input.length == 0 || input.length > AES_LEN) {
            Logger.logMessage("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult();
        }
        return invokeKeystore(version, OperateType.SIGN.ordinal(), 0, KeyType.SK.ordinal(), packageName, 0, publicKey, input);
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeyVKVerify(int version, int padding, byte[] input) {
        String publicKey = getPackagePublicKey();
        String packageName = getPackageName();
        if (input == null || input.length == 0 || input.length > (AES_LEN + RSA_LEN)) {
            Logger.logMessage("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult();
        }
        return invokeKeystore(version, OperateType.VERIFY.ordinal(), 0, KeyType.VK.getId(), packageName, padding, publicKey, input);
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeyUpdate(int wrappingKeyIndex, int keyFlag, byte[] keyValue) {
        String publicKey = getPackagePublicKey();
        String packageName = getPackageName();
        // Only null is rejected, so an empty keyValue is still sent; wrappingKeyIndex fills the
        // first slot, which other operations use for the version.
        if (keyValue == null) {
            Logger.logMessage("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult();
        }
        return invokeKeystore(wrappingKeyIndex, OperateType.UPDATE.ordinal(), 0, keyFlag, packageName, 0, publicKey, keyValue);
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeyGetDeviceInfo(int version) {
        String publicKey = getPackagePublicKey();
        String packageName = getPackageName();
        // Device info is requested with the GET_UNIQUE_ID operation and no input data.
        return invokeKeystore(version, OperateType.GET_UNIQUE_ID.ordinal(), 0, 0, packageName, 0, publicKey, null);
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeyWriteData(int Id, byte[] input) {
        String publicKey = getPackagePublicKey();
        String packageName = getPackageName();
        if (input == null || input.length == 0 || input.length > 2048) {
            Logger.logMessage("SecurityKeyProxy", "input data error");
            return new VivoSecurityKeyResult();
        }
        // The data Id is sent in the first slot, and input is limited to 2048 bytes.
        return invokeKeystore(Id, OperateType.WRITE_SFS.ordinal(), 0, 0, packageName, 0, publicKey, input);
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeyReadData(int Id) {
        String publicKey = getPackagePublicKey();
        String packageName = getPackageName();
        return invokeKeystore(Id, OperateType.READ_SFS.ordinal(), 0, 0, packageName, 0, publicKey, null);
    }

    @Override
    public final VivoSecurityKeyResult vivoSecurityKeyExportKey(int keyMajorVersion,
                                                                int keyMinorVersion) {
        String publicKey = getPackagePublicKey();
        String packageName = getPackageName();
        // The major version goes in the first slot and the minor version in the key-flag slot.
        return invokeKeystore(keyMajorVersion, OperateType.EXPORT_KEY.ordinal(), 0, keyMinorVersion,
                packageName, 0, publicKey, null);
    }

    @Override
    public final boolean vivoSecurityKeyInit(Context context, String channelTag) {
        if (context == null) {
            return false;
        }
        mContext = context;
        mPackageName = mContext.getPackageName();
        // A caller running as the "android" package must give a channelTag, which is appended: tag
        // "x" makes "android.x". Without a tag the method returns false, yet mContext and
        // mPackageName are already set to "android".
        if (mPackageName.equals("android")) {
            if (channelTag == null) {
                return false;
            }
            mPackageName += "." + channelTag;
        }
        return true;
    }

    @Override
    public final String getAppSign() {
        // An empty value is recomputed on the next call, so a missing public key is retried rather
        // than cached.
        if (TextUtils.isEmpty(mAppSign)){
            mAppSign = computeAppSign();
        }

        return mAppSign;
    }

    private String computeAppSign(){
        String appSign = "";
        try {
            // The digest covers the bytes of the Base64 key text from getPackagePublicKey,
            // newlines included, rather than the raw key bytes; a null key gives an empty string.
            MessageDigest alg = MessageDigest.getInstance("SHA-256");
            String key = getPackagePublicKey();
            if(key == null){
                return appSign;
            }
            alg.update(key.getBytes());
            byte[] digest = alg.digest();
            appSign = HexUtils.toHexString(digest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
        return appSign;
    }

    private VivoSecurityKeyResult invokeKeystore(int wrappingKeyIndex, int operateType,
                                                 int encryptType, int keyFlag,
                                                 String packageName, int padding,
                                                 String publicKey, byte[] inputData) {
        Object result = null;
        // Every operation shares one nine-argument call. The seventh, String, argument is always
        // null, and the first slot carries a key index, version or data Id depending on the
        // caller.
        if (Build.VERSION.SDK_INT <= 27) {
            result = ReflectUtils.invokeMethod("android.security.IKeystoreService",
                    "vivoSecurityKeyOperate", mKeystoreBinder, new Class[]{int.class,
                    int.class, int.class, int.class, String.class, int.class,
                    String.class, String.class, byte[].class}, new Object[]{wrappingKeyIndex,
                    operateType, encryptType, keyFlag, packageName, padding, null,
                    publicKey, inputData});
        } else {
            result = ReflectUtils.invokeMethod(mProxyClassName, "vivoSecurityKeyOperate", mProxy,
                    new Class[]{int.class, int.class, int.class, int.class, String.class, int.class,
                            String.class, String.class, byte[].class}, new Object[]{wrappingKeyIndex,
                            operateType, encryptType, keyFlag, packageName, padding, null, publicKey, inputData});
        }
        return toSecurityKeyResult(result);
    }

    private static VivoSecurityKeyResult toSecurityKeyResult(Object result) {
        VivoSecurityKeyResult ret = null;
        // Accepts either of two platform result classes and copies their six fields; any other
        // object, including null, gives null. Callers can therefore receive null here, while
        // rejected input gets an empty result.
        if (result instanceof com.vivo.services.cipher.utils.VivoSecurityKeyResult) {
            com.vivo.services.cipher.utils.VivoSecurityKeyResult r = (com.vivo.services.cipher.utils.VivoSecurityKeyResult) result;
            ret = new VivoSecurityKeyResult(r.resultCode, r.operateData,
                    r.keyVersion, r.uniqueId, r.publicKeyHash, r.needUpdateKey);
        } else if (result instanceof android.security.keymaster.VivoSecurityKeyResult) {
            android.security.keymaster.VivoSecurityKeyResult r = (android.security.keymaster.VivoSecurityKeyResult) result;
            ret = new VivoSecurityKeyResult(r.resultCode, r.operateData,
                    r.keyVersion, r.uniqueId, r.publicKeyHash, r.needUpdateKey);
        }
        return ret;
    }

    /**
     * The ids 1, 2 and 4 are separate bits and are the key types SecurityKeyConfig.getKeyVersion
     * reads; NONE holds 0 and END holds 5.
     */
    public enum KeyType {
        NONE(0),
        EK(1),
        SK(2),//RSA私钥
        VK(4),//rsa公钥
        END(5); //end of keytype

        private int id;
        private KeyType(int in) {
            id = in;
        }

        final int getId() {
            return id;
        }
    }

    /**
     * Operations are sent as ordinals, with ENCRYPT as 1 and EXPORT_KEY as 10, so inserting or
     * reordering constants shifts the numbers the platform receives.
     */
    public enum OperateType {
        NONE,
        ENCRYPT,
        DECRYPT,
        SIGN,
        VERIFY,
        UPDATE,
        UPDATE_WITH_NAME,
        GET_UNIQUE_ID,
        WRITE_SFS,
        READ_SFS,
        EXPORT_KEY,
        END //end of operatetype
    }

    /**
     * Also sent by ordinal: AES is 1 and RSA is 2, while sign, verify and the other non-cipher
     * operations send 0.
     */
    public enum EncryptType {
        NONE,
        AES,
        RSA,
        END
    }
}
