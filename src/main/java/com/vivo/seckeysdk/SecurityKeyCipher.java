/*
 * Puts two encryption backends, a platform cipher and an in-process SDK cipher, behind one object
 * that runs AES encryption, RSA encryption and signing, and packs the results as URL-safe Base64
 * request parameters. getInstance builds one instance per package name, plus the optional security
 * level, and caches it in a static map. It uses the platform cipher when PlatformSecurityKeyCipher
 * reports itself available, and the SDK cipher otherwise. Most operations go through mCipher;
 * while mCipherMode is AUTO, failures or soft-mode key state move mCipher to mSdkCipher for the
 * rest of the instance's life. Decrypt and verify paths read each package's header mode so that
 * TEE-made data reaches the platform cipher, and failures are reported through ActionReporter in
 * finally blocks before they are rethrown.
 */
package com.vivo.seckeysdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.seckeysdk.platform.PlatformSecurityKeyCipher;
import com.vivo.seckeysdk.utils.ActionReporter;
import com.vivo.seckeysdk.utils.HexUtils;
import com.vivo.seckeysdk.utils.ISecurityKeyCipher;
import com.vivo.seckeysdk.utils.Logger;
import com.vivo.seckeysdk.utils.ProtocolPackage;
import com.vivo.seckeysdk.utils.SDKCipher;
import com.vivo.seckeysdk.utils.SDKCipherConfig;
import com.vivo.seckeysdk.utils.SecurityKeyException;
import com.vivo.seckeysdk.utils.SecurityLevelProtocol;
import com.vivo.seckeysdk.utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityKeyCipher {

    protected Context mContext;
    /**
     * The active backend. In the code shown it only ever holds mPlatformCipher or mSdkCipher, and
     * it is reassigned by setCipherMode, preWork, needSwitchSdkCipher, getUniqueId and
     * getKeyVersion.
     */
    protected ISecurityKeyCipher mCipher;
    protected SDKCipher mSdkCipher;
    protected PlatformSecurityKeyCipher mPlatformCipher;
    /**
     * The mode the caller asked for, not the backend's current mode (that comes from
     * getCurCipherMode). The automatic switches to the SDK cipher happen only while this stays
     * SK_MODE_AUTO.
     */
    protected int mCipherMode;

    public static final String SDK_VERSION ="seckeysdk-V3.0.2-9f4072b";
    public final static int SIGN_DATA_SIZE = 256;
    public final static int SECURITY_DATA_SIZE_MAX = 2048;
    public static final int SK_MODE_AUTO = 1;
    public static final int SK_MODE_TEE = 2;
    public static final int SK_MODE_SOFT = 3;
    public static final int SK_MODE_SDK = 4;
    public static final int HTTP_AES_ENCRYPT = 1;
    public static final int HTTP_RSA_SIGN = 2;
    public static final int HTTP_SIGN_ENCRYPT = 3;
    public static final int BASE64_FLAG = 0x0B;

    public static final int SIGN_SIGNED_DATA_SIZE_MAX = 200*1024;
    public static final int SIGN_VERIFY_DATA_SIZE_MAX = 200*1024;
    public static final int AES_ENCRYPT_DATA_SIZE_MAX = 200*1024;
    public static final int AES_DECRYPT_DATA_SIZE_MAX = 200*1024+16;
    public static final int RSA_ENCRYPT_DATA_SIZE_MAX = 245;
    public static final int RSA_DECRYPT_DATA_SIZE_MAX = 256;

    /**
     * Package type codes read by getProtocolHeader to decide which key's version must be non-zero
     * before a header is built.
     */
    public final static int PKGTYPE_AES_ENCRYPT = 5;
    public final static int PKGTYPE_RSA_ENCRYPT = 6;
    public final static int PKGTYPE_SIGN_SIGNED = 10;
    public final static int PKGTYPE_FIXED_AES_ENCRYPT = 16;

    /**
     * Protected, so within this file new instances come only from getInstance, which keeps the
     * one-instance-per-key cache meaningful.
     */
    protected SecurityKeyCipher(Context context)
    {
        mContext = context;
        mCipher = null;
        mSdkCipher = null;
        mPlatformCipher = null;
        mCipherMode = SK_MODE_AUTO;//自动取默认
        Logger.info("SecurityKey", "Create new securityKeyCipher. version: " + SDK_VERSION);
    }

    /**
     * Key type selectors passed to getKeyVersion and getTEEKeyVersion; needUpdateKey checks all
     * three.
     */
    public static final int KEY_TYPE_EK = 1;
    public static final int KEY_TYPE_SK = 2;
    public static final int KEY_TYPE_VK = 4;

    /**
     * Maps the cache key (package name, or package name with the security level appended) to its
     * instance. Reads and writes happen inside the synchronized static getInstance, so the class
     * lock guards the map contents.
     */
    protected static volatile Map<String, SecurityKeyCipher> ciphers = new HashMap<String, SecurityKeyCipher>();

    //如果没有做适配则使用默认模式
    public synchronized static SecurityKeyCipher getInstance(Context context) {
        // A null level skips protocol parsing and the forced mode switch, and the cache key is the
        // bare package name.
        return getInstance(context,null);
    }

    public synchronized static SecurityKeyCipher getInstance(Context context,String securityLevel) {
        if (context == null) {
            Logger.error("SecurityKey","getInstance context inputed is null");
            return null;
        }
        // The application context is the one stored in the instance, so a cached cipher never
        // holds on to the caller's Activity.
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        if (packageName == null) {
            Logger.error("SecurityKey","getPackageName return null");
            return null;
        }
        // The log tag is set from the real package name before the level is appended, and it is
        // set even when the cache already holds an instance.
        Logger.setTag(packageName);

        // For example, package "com.example.app" with level "L1" gives the key
        // "com.example.appL1". An empty level leaves the key unchanged, so that call shares the
        // entry made by the no-level overload.
        if(!TextUtils.isEmpty(securityLevel)){
            packageName = packageName+securityLevel;
        }

        // On a cache hit the level is not parsed again, so the mode chosen by the first call for a
        // key stays in force for later calls.
        if (ciphers.containsKey(packageName)){
            return ciphers.get(packageName);
        }

        // The instance is created before the protocol is parsed. If parsing fails it is dropped,
        // null is returned and nothing is cached, so a later call tries again.
        SecurityKeyCipher newCipher = new SecurityKeyCipher(appContext);

        int cipherMode = SK_MODE_AUTO;
        //securityLevelProtocol没有做适配的不需要做任何改变
        if(securityLevel!=null){
            try {
                SecurityLevelProtocol securityLevelProtocol = SecurityLevelProtocol.build(appContext,securityLevel);
                cipherMode = securityLevelProtocol.getCipherMode();
                String useSecurityMode = securityLevelProtocol.getSecurityMode();
                Logger.debug("SecurityKey", "buildProtocolPackageForConstructor cipherMode=" + modeToString(cipherMode)+",useSecurityMode="+useSecurityMode);
                // The security mode goes to SDKCipherConfig before SDKCipher.getInstance runs
                // below.
                SDKCipherConfig.setSecurityMode(useSecurityMode);

            } catch (SecurityKeyException e) {
                e.printStackTrace();
                Logger.error("SecurityKey", "securityLevelProtocol error! msg="+e.getMessage());
                return null;
            }
        }

        newCipher.mSdkCipher = SDKCipher.getInstance(appContext);

        newCipher.mPlatformCipher = PlatformSecurityKeyCipher.getInstance(appContext);
        Logger.info("SecurityKey","mPlatformCipher="+newCipher.mPlatformCipher);
        // The default backend is picked here. mSdkCipher is still kept either way, because every
        // fallback path swaps to it.
        if (PlatformSecurityKeyCipher.isPlatformAvailable()) {
            Logger.debug("SecurityKey","PlatformCipher supported");
            newCipher.mCipher = newCipher.mPlatformCipher;
        } else {
            Logger.debug("SecurityKey","PlatformCipher not supported");
            newCipher.mCipher = newCipher.mSdkCipher;
        }

        // Both references must be non-null: mCipher serves every call and mSdkCipher is the
        // fallback target, so neither may be missing later.
        if (null == newCipher.mCipher || null == newCipher.mSdkCipher) {
            Logger.error("SecurityKey","get cipher fail");
            return null;
        }
        //如果不经过适配，这里不会做任何改变
        //这里根据securityLevelProtocol来调用切换指定模式，失败则切换SOFT或SDK模式
        if(securityLevel!=null) {
            setCipherModeByBase64String(newCipher, cipherMode);
        }

        // The instance is cached only after the checks above pass, so failed builds never poison
        // the cache.
        ciphers.put(packageName,newCipher);
        return newCipher;
    }

    /**
     * Applies the mode from the security level protocol with a fallback chain: TEE tries SOFT,
     * then SDK; SOFT tries SDK; AUTO and SDK get no fallback. Each failure is only printed, so
     * getInstance still returns the instance. Because setCipherMode writes mCipherMode before it
     * calls the backend, after the chain runs from a TEE request to SDK, mCipher is mSdkCipher and
     * mCipherMode is SK_MODE_SDK.
     */
    private static void setCipherModeByBase64String(SecurityKeyCipher newCipher, int cipherMode) {
        try {
            newCipher.setCipherMode(cipherMode);
            Logger.debug("SecurityKey", "switch mode of cipher to " + modeToString(cipherMode));
        } catch (SecurityKeyException e) {
            e.printStackTrace();
            //尝试切换SOFT或SDK模式
            if (cipherMode == SK_MODE_TEE){
                try {
                    newCipher.setCipherMode(SK_MODE_SOFT);
                    Logger.debug("SecurityKey", "switch mode of cipher to SOFT");
                } catch (SecurityKeyException e1) {
                    e1.printStackTrace();
                    try {
                        newCipher.setCipherMode(SK_MODE_SDK);
                        Logger.debug("SecurityKey", "switch mode of cipher to SDK");
                    } catch (SecurityKeyException e2) {
                        e2.printStackTrace();
                    }
                }

            } else if (cipherMode == SK_MODE_SOFT){
                try {
                    newCipher.setCipherMode(SK_MODE_SDK);
                    Logger.debug("SecurityKey", "switch mode of cipher to SDK");
                } catch (SecurityKeyException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    //AUTO模式下，待处理数据不是TEE模式生成的，且当前为平台加密，则加密模式切换为sdk
    protected boolean needSwitchSdkCipher(byte[] cipherData)
    {
        if(mCipherMode!=SK_MODE_AUTO){
            return false;
        }
        if (cipherData != null){
            ProtocolPackage pkg;
            try {
                pkg = ProtocolPackage.buildProtocolPackage(cipherData);
            } catch (SecurityKeyException e) {
                Logger.error("SecurityKey", "Build Package fail:" + e.getErrorCode());
                e.printStackTrace();
                return false;
            }
           
           // TEE-made packages must stay on the platform side: the decrypt and verify methods send
           // them to mPlatformCipher, so swapping for them would leave later calls on the SDK for
           // no reason.
           int protocolMode = pkg.getCipherMode();
           if (protocolMode == SK_MODE_TEE)
                return false;
        }

        if (!(mCipher instanceof PlatformSecurityKeyCipher)) {
            return false;
        }
        Logger.warn("SecurityKey", "Switch to sdk cipher");
        mCipher = mSdkCipher;
        return true;
    }

    /**
     * Runs before each operation. In AUTO mode, when the platform cipher is active but reports
     * SOFT as its current mode and its EK key version is exactly 1, it moves to the SDK cipher
     * before any work is done.
     */
    private void preWork(byte[] cipherData) {
        if(mCipherMode!=SK_MODE_AUTO){
            return;
        }
        if (!(mCipher instanceof PlatformSecurityKeyCipher)) {
            return;
        }

        if (mCipher.getCurCipherMode() != SK_MODE_SOFT) {
            return;
        }
        if (mCipher.getKeyVersion(KEY_TYPE_EK) != 1) {
            return;
        }

        Logger.warn("SecurityKey", "[prework] soft is not secure as sdk. Switch to sdk cipher");
        mCipher = mSdkCipher;
    }

    /**
     * Reads the package header. It is true for SOFT or SDK packages and false for TEE, AUTO or
     * other values, and for headers that fail to parse.
     */
    private boolean isSoftMode(byte[] cipherData) {
        try {
            ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(cipherData);
            int protocolMode = pkg.getCipherMode();
            if (protocolMode == SK_MODE_SOFT || protocolMode == SK_MODE_SDK) {
                return true;
            }
        } catch (SecurityKeyException e) {
            Logger.error("SecurityKey", "Build Package fail");
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Always uses the SDK cipher's fixed-key AES, whatever mCipher is. The output is URL-safe,
     * unpadded, single-line Base64, which is exactly the form aesDecryptData decodes.
     */
    public String aesEncryptData(byte[] aesData) throws SecurityKeyException {
        byte [] encrypt = aesEncryptByFixed(aesData);
        return Base64.encodeToString(encrypt,Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public byte[] aesDecryptData(String aesData) throws SecurityKeyException {
        try{
            // Base64.decode throws IllegalArgumentException on malformed input; it is turned into
            // SecurityKeyException code -10 so callers handle one exception type.
            return aesDecryptByFixed(Base64.decode(aesData,Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new SecurityKeyException(e.getMessage(), -10);
        }
    }

    /**
     * Goes straight to mSdkCipher. errorCode is set only in the catch, so the finally block
     * reports only failures with a non-zero code, under event 21312, the same event as aesEncrypt.
     */
    public byte[] aesEncryptByFixed(byte[] aesData) throws SecurityKeyException {
        int errorCode=0;
        try {
            return mSdkCipher.aesEncryptByFixed(aesData);
        }catch (SecurityKeyException e){
            errorCode = e.getErrorCode();
            throw e;
        }finally {
            if (errorCode!=0) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21312, errorCode);
            }
        }
    }

    /**
     * Same reporting pattern as aesEncryptByFixed, under event 21313, which aesDecrypt also uses.
     */
    public byte[] aesDecryptByFixed(byte[] aesData) throws SecurityKeyException {
        int errorCode=0;
        try {
            return mSdkCipher.aesDecryptByFixed(aesData);
        }catch (SecurityKeyException e){
            errorCode = e.getErrorCode();
            throw e;
        }finally {
            if ((errorCode!=0)) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21313, errorCode);
            }
        }
    }

    public String aesEncryptToString(byte[] aesData) throws SecurityKeyException{
        byte [] cipherData = aesEncrypt(aesData);
        return Base64.encodeToString(cipherData, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * bak is taken after preWork, so a swap made by preWork does not count as a change. On
     * failure, the call is retried once on the SDK cipher when needSwitchSdkCipher swaps now, or
     * when mCipher has already become an SDKCipher since bak was taken. If the retry fails, its
     * exception leaves with errorCode still 0, so only failures that are rethrown directly are
     * reported.
     */
    public byte[] aesEncrypt(byte[] aesData) throws SecurityKeyException{
        int errorCode=0;
        ISecurityKeyCipher bak = null;
        try {
            preWork(null);
            bak = mCipher;
            return mCipher.aesEncrypt(aesData);
        } catch (SecurityKeyException e) {
            if (needSwitchSdkCipher(null) || (bak != mCipher && (mCipher instanceof SDKCipher))) {
                return mCipher.aesEncrypt(aesData);
            }else{
                errorCode = e.getErrorCode();
                throw e;
            }
        }finally {
            if (errorCode!=0) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21312, errorCode);
            }
        }
    }

    /**
     * Decodes the URL-safe unpadded Base64 made by aesEncryptToString; malformed text becomes code
     * -10.
     */
    public byte[] aesDecryptString(String cipherData) throws SecurityKeyException{
        try{
            return aesDecrypt(Base64.decode(cipherData,Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new SecurityKeyException(e.getMessage(), -10);
        }
    }

    /**
     * Routing follows the package header, not mCipher: TEE packages go to mPlatformCipher even
     * after an AUTO swap to the SDK, and other packages go to mCipher. A header that fails to
     * parse throws SecurityKeyException, which goes through the same catch as a backend failure.
     */
    public byte[] aesDecrypt(byte[] cipherData) throws SecurityKeyException{
        int errorCode=0;
        try {
            preWork(cipherData);
            int packageMode = ProtocolPackage.buildProtocolPackage(cipherData).getCipherMode();
            if(packageMode == SK_MODE_TEE) {
                if ( mPlatformCipher == null) {
                    Logger.error("SecurityKey", "mPlatformCipher == null,not Support aesDecrypt data");
                    throw new SecurityKeyException("init failed!", 1000);
                }
                return mPlatformCipher.aesDecrypt(cipherData);
            }else{
                return mCipher.aesDecrypt(cipherData);
            }
        } catch (SecurityKeyException e) {
            // Rethrows when the code is 152 (the code this class uses for "operate mode not
            // match") or the package is not SOFT/SDK, and no swap happens; otherwise it falls back
            // to the SDK cipher. Example: SOFT package, platform fails with 200, so isSoftMode is
            // true and the SDK decrypts. TEE package fails with 200: the left side is true and
            // needSwitchSdkCipher refuses TEE headers, so the error is rethrown. Short-circuiting
            // means a SOFT package with a non-152 code uses the SDK without swapping mCipher.
            if (((e.getErrorCode() == 152) || !isSoftMode(cipherData))
                    && !needSwitchSdkCipher(cipherData)) {
                errorCode = e.getErrorCode();
                throw e;
            }

            // SOFT/SDK模式的数据（非152错误）或需要切换时，改用sdk解密
            try {
                // The fallback result is final; its failure is reported with its own code instead
                // of the first error's.
                return mSdkCipher.aesDecrypt(cipherData);
            }catch (SecurityKeyException e1){
                errorCode = e1.getErrorCode();
                throw e1;
            }
        }finally {
            if ((errorCode!=0)) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21313, errorCode);
            }
        }
    }

    /**
     * Encodes with the same URL-safe, unpadded, single-line Base64 flags that rsaDecryptString
     * decodes.
     */
    public String rsaEncryptToString(byte[] rsaData) throws SecurityKeyException{
        byte [] cipherData = rsaEncrypt(rsaData);
        return Base64.encodeToString(cipherData,Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Same preWork, snapshot and single retry flow as aesEncrypt, reported under event 21314.
     */
    public byte[] rsaEncrypt(byte[] rsaData) throws SecurityKeyException {

        int errorCode=0;
        ISecurityKeyCipher bak = null;
        try {
            preWork(null);
            bak = mCipher;
            return mCipher.rsaEncrypt(rsaData);
        } catch (SecurityKeyException e) {
            if (needSwitchSdkCipher(null) || (bak != mCipher && (mCipher instanceof SDKCipher))) {
                return mCipher.rsaEncrypt(rsaData);
            }else{
                errorCode = e.getErrorCode();
                throw e;
            }
        }finally {
            if ((errorCode!=0)) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21314, errorCode);
            }
        }

    }

    /**
     * Malformed Base64 maps to code -12 here, unlike -10 on the AES string paths.
     */
    public byte[] rsaDecryptString(String cipherData) throws SecurityKeyException {
        try{
            return rsaDecrypt(Base64.decode(cipherData,Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new SecurityKeyException(e.getMessage(), -12);
        }
    }

    /**
     * Same header routing and SDK fallback rules as aesDecrypt, reported under event 21315.
     */
    public byte[] rsaDecrypt(byte[] cipherData) throws SecurityKeyException {
        int errorCode=0;
        try {
            preWork(cipherData);
            int packageMode = ProtocolPackage.buildProtocolPackage(cipherData).getCipherMode();
            if(packageMode == SK_MODE_TEE) {
                if ( mPlatformCipher == null) {
                    Logger.error("SecurityKey", "mPlatformCipher == null,not Support rsaDecrypt data");
                    throw new SecurityKeyException("init failed!", 1000);
                }
                return mPlatformCipher.rsaDecrypt(cipherData);
            }else{
                return mCipher.rsaDecrypt(cipherData);
            }
        } catch (SecurityKeyException e) {
            if (((e.getErrorCode() == 152) || !isSoftMode(cipherData))
                    && !needSwitchSdkCipher(cipherData)) {
                errorCode = e.getErrorCode();
                throw e;
            }

            // SOFT/SDK模式的数据（非152错误）或需要切换时，改用sdk解密
            try {
                return mSdkCipher.rsaDecrypt(cipherData);
            }catch (SecurityKeyException e2){
                errorCode = e2.getErrorCode();
                throw e2;
            }
        }finally {
            if ((errorCode!=0)) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21315, errorCode);
            }
        }
    }

    /**
     * The signature is returned as URL-safe unpadded Base64, the form signatureVerifyString
     * decodes.
     */
    public String signToString(byte[] signData) throws SecurityKeyException {
        byte [] cipherData = sign(signData);
        return Base64.encodeToString(cipherData,Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Same preWork, snapshot and single retry flow as aesEncrypt, reported under event 21316.
     */
    public byte[] sign(byte[] signData) throws SecurityKeyException{
        int errorCode=0;
        ISecurityKeyCipher bak = null;
        try {
            preWork(null);
            bak = mCipher;
            return mCipher.sign(signData);
        } catch (SecurityKeyException e) {
            if (needSwitchSdkCipher(null) || (bak != mCipher && (mCipher instanceof SDKCipher))) {
                return mCipher.sign(signData);
            }else{
                errorCode = e.getErrorCode();
                throw e;
            }
        }finally {
            if ((errorCode!=0)) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21316, errorCode);
            }
        }

    }

    /**
     * Only the signature is Base64-decoded; the message bytes pass through unchanged. Malformed
     * text becomes code -12.
     */
    public boolean signatureVerifyString(byte[] signData, String signedData) throws SecurityKeyException {
        try{
            return signatureVerify(signData,Base64.decode(signedData,Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new SecurityKeyException(e.getMessage(), -12);
        }
    }

    /**
     * The routing mode comes from the signature package in signedData, not from the message. The
     * fallback rule matches aesDecrypt, and failures are reported under event 21317.
     */
    public boolean signatureVerify(byte[] signData, byte[] signedData) throws SecurityKeyException{
        int errorCode=0;
        try {
            preWork(signData);
            //获取signedData的这段消息的加密模式
            int packageMode = ProtocolPackage.buildProtocolPackage(signedData).getCipherMode();
            if(packageMode == SK_MODE_TEE) {
                if ( mPlatformCipher == null) {
                    Logger.error("SecurityKey", "mPlatformCipher == null,not Support signatureVerify data");
                    throw new SecurityKeyException("init failed!", 1000);
                }
                return mPlatformCipher.signatureVerify(signData, signedData);
            }else{
                return mCipher.signatureVerify(signData, signedData);
            }
        } catch (SecurityKeyException e) {
            if (((e.getErrorCode() == 152) || !isSoftMode(signedData))
                    && !needSwitchSdkCipher(signedData)) {
                errorCode = e.getErrorCode();
                throw e;
            }

            // SOFT/SDK模式的数据（非152错误）或需要切换时，改用sdk验签
            try {
                return mSdkCipher.signatureVerify(signData, signedData);
            }catch (SecurityKeyException e2){
                errorCode = e2.getErrorCode();
                throw e2;
            }
        }finally {
            if ((errorCode!=0)) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21317, errorCode);
            }
        }
    }

    /**
     * Resolves the mode for this call only; neither mCipher nor mCipherMode changes. TEE, SOFT or
     * AUTO with the platform available goes to the platform cipher with a JSON parameter such as
     * {"cipherMode":2}; every other case uses the SDK cipher. On any failure, including one from
     * resolveCipherMode, the SDK cipher is tried once more if the platform is available. That
     * retry's failure is not reported. The report uses the mode of mCipher, not the resolved mode.
     */
    public byte[] aesEncrypt(byte[] plainData, String securityLevelProtocol) throws SecurityKeyException {
        int errorCode=0;
        try {
            int cipherMode = SecurityLevelProtocol.resolveCipherMode(mContext, securityLevelProtocol);
            if(cipherMode==SK_MODE_TEE || cipherMode==SK_MODE_SOFT||cipherMode==SK_MODE_AUTO) {

                if (PlatformSecurityKeyCipher.isPlatformAvailable()) {
                    JSONObject param = new JSONObject();
                    try {
                        // The key is a non-null literal, so put does not fail here; the catch only
                        // satisfies the checked exception.
                        param.put("cipherMode", cipherMode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return mPlatformCipher.aesEncrypt(plainData, param.toString());
                } else {
                    //对于不支持kms sdk适配的继续走下面认为不可信环境用sdk算法
                    return mSdkCipher.aesEncrypt(plainData);
                }
            }else{
                return mSdkCipher.aesEncrypt(plainData);
            }
        } catch (SecurityKeyException e) {
            if (PlatformSecurityKeyCipher.isPlatformAvailable()) {
                Logger.warn("SecurityKey", "aesEncrypt securityLevelProtocol Switch to sdk cipher");
                return mSdkCipher.aesEncrypt(plainData);
            }else{
                errorCode = e.getErrorCode();
                throw e;
            }
        }finally {
            if ((errorCode!=0)) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21312, errorCode);
            }
        }
    }

    /**
     * Same per-call mode resolution, platform parameter and SDK retry as the protocol overload of
     * aesEncrypt, reported under event 21314.
     */
    public byte[] rsaEncrypt(byte[] plainData, String securityLevelProtocol) throws SecurityKeyException {

        int errorCode=0;
        try {
            int cipherMode = SecurityLevelProtocol.resolveCipherMode(mContext, securityLevelProtocol);
            if(cipherMode==SK_MODE_TEE || cipherMode==SK_MODE_SOFT||cipherMode==SK_MODE_AUTO){

                if (PlatformSecurityKeyCipher.isPlatformAvailable()) {
                    JSONObject param = new JSONObject();
                    try {
                        param.put("cipherMode", cipherMode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return mPlatformCipher.rsaEncrypt(plainData, param.toString());
                } else {
                    //对于不支持kms sdk适配的继续走下面认为不可信环境用sdk算法
                    return mSdkCipher.rsaEncrypt(plainData);
                }
            }else{
                return mSdkCipher.rsaEncrypt(plainData);
            }
        } catch (SecurityKeyException e) {
            if (PlatformSecurityKeyCipher.isPlatformAvailable()) {
                Logger.warn("SecurityKey", "rsaEncrypt securityLevelProtocol Switch to sdk cipher");
                return mSdkCipher.rsaEncrypt(plainData);
            }else{
                errorCode = e.getErrorCode();
                throw e;
            }
        }finally {
            if ((errorCode!=0)) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21314, errorCode);
            }
        }
    }

    /**
     * Same per-call mode resolution, platform parameter and SDK retry as the protocol overload of
     * aesEncrypt, reported under event 21316.
     */
    public byte[] sign(byte[] plainData, String securityLevelProtocol) throws SecurityKeyException {

        int errorCode=0;
        try {
            int cipherMode = SecurityLevelProtocol.resolveCipherMode(mContext, securityLevelProtocol);
            if(cipherMode==SK_MODE_TEE || cipherMode==SK_MODE_SOFT||cipherMode==SK_MODE_AUTO) {

                if (PlatformSecurityKeyCipher.isPlatformAvailable()) {
                    JSONObject param = new JSONObject();
                    try {
                        param.put("cipherMode", cipherMode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return mPlatformCipher.sign(plainData, param.toString());
                } else {
                    //对于不支持kms sdk适配的继续走下面认为不可信环境用sdk算法
                    return mSdkCipher.sign(plainData);
                }
            }else{
                return mSdkCipher.sign(plainData);
            }
        } catch (SecurityKeyException e) {
            if (PlatformSecurityKeyCipher.isPlatformAvailable()) {
                Logger.warn("SecurityKey", "sign securityLevelProtocol Switch to sdk cipher");
                return mSdkCipher.sign(plainData);
            }else{
                errorCode = e.getErrorCode();
                throw e;
            }
        }finally {
            if ((errorCode!=0)) {
                ActionReporter.report(mContext, getCurCipherMode(), 99, 21316, errorCode);
            }
        }
    }

    /**
     * Non-strict variant: isStrict is false, so the query string that gets encrypted is built in
     * the non-strict form.
     */
    @Deprecated
    public String toSecurityUrl(String url, int securityMode) throws SecurityKeyException {
        return toSecurityUrlCommon(url, securityMode, false);
    }

    public String toSecurityUrlV2(String url, int securityMode) throws SecurityKeyException {
        return toSecurityUrlCommon(url, securityMode, true);
    }

    /**
     * Splits the URL into base and parameters and rebuilds it for one of three modes. It returns
     * null for an unknown mode or when the backend output is empty. Example with base B and
     * HTTP_RSA_SIGN: the result is "B?<normalized query>&jvq_sign=<Base64 signature>". isStrict
     * affects only the query strings that get encrypted; signed strings are always built with
     * false.
     */
    private String toSecurityUrlCommon(String url, final int securityMode, final boolean isStrict) throws SecurityKeyException {
        if (TextUtils.isEmpty(url)) {
            throw new SecurityKeyException("invalid input params!", 102);
        }
        String retUrl = null;
        try {
            String baseUrl = UrlUtils.getBaseUrl(url);
            Map<String, String> params = UrlUtils.parseParams(url);
            if (TextUtils.isEmpty(baseUrl)) {
                throw new SecurityKeyException("invalid base url!", 103);
            }
            if (params == null || params.size() == 0) {
                throw new SecurityKeyException("invalid request params!", 103);
            }
            switch (securityMode) {
                case HTTP_AES_ENCRYPT:
                    // Only the encrypted form of the full query leaves in jvq_param; the plain
                    // parameters are not kept in the URL.
                    byte[] encryptedData = aesEncrypt(UrlUtils.buildQueryString(params, false, isStrict).getBytes("utf-8"));
                    if (null != encryptedData && encryptedData.length != 0) {
                        retUrl = String.format("%s?jvq_param=%s", baseUrl,
                                Base64.encodeToString(encryptedData, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                    }
                    break;
                case HTTP_RSA_SIGN:
                    // The exact normalized string that is signed is also put in the URL, so the
                    // receiver can check the signature over the same bytes.
                    String normalizedData = UrlUtils.buildQueryString(UrlUtils.normalizeParams(params), true, false);
                    byte[] signData = sign(normalizedData.getBytes("utf-8"));

                    if (null != signData && signData.length != 0) {
                        retUrl = String.format("%s?%s&jvq_sign=%s", baseUrl, normalizedData,
                                Base64.encodeToString(signData, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                    }
                    break;
                case HTTP_SIGN_ENCRYPT:
                    Map<String, String> normalizedParams = UrlUtils.normalizeParams(params);
                    // Both the signature and the ciphertext come from the same normalized map, but
                    // only the encrypted copy is built with isStrict.
                    byte[] normalizedSignData = sign(UrlUtils.buildQueryString(normalizedParams, true, false).getBytes("utf-8"));
                    byte[] normalizedEncryptData = aesEncrypt(UrlUtils.buildQueryString(normalizedParams, true, isStrict).getBytes("utf-8"));

                    if (null != normalizedSignData && normalizedSignData.length != 0
                            && null != normalizedEncryptData && normalizedEncryptData.length != 0) {
                        retUrl = String.format("%s?jvq_sign=%s&jvq_param=%s", baseUrl,
                                Base64.encodeToString(normalizedSignData, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                                Base64.encodeToString(normalizedEncryptData, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                    }
                    break;
                default:
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error("SecurityKey","Exception:" + e.getMessage());
            throw new SecurityKeyException("unknown error!", 1000);
        }
        return retUrl;
    }

    /**
     * Returns the payload bytes of a package; ProtocolPackage.buildProtocolPackage throws on a
     * malformed header, so the null return covers only a null package object.
     */
    public byte[] getDataOfPackage(byte[] cipherData) throws SecurityKeyException {
        if (cipherData == null || cipherData.length == 0) {
            Logger.error("SecurityKey","Input invalid");
            throw new SecurityKeyException("invalid input params!", 103);
        }
        ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(cipherData);
        if (pkg != null) {
            return pkg.getCipherData();
        }
        Logger.error("SecurityKey","Build package failed");
        return null;
    }

    /**
     * Expects the Base64 form decoded by HexUtils, not the URL-safe Android form used elsewhere.
     * Decryption goes through aesDecrypt, so header routing and SDK fallback apply, and the bytes
     * are read as UTF-8.
     */
    public String decryptResponse(String cipherData) throws SecurityKeyException {
        long startTime = System.currentTimeMillis();
        String plainText = null;
        if (TextUtils.isEmpty(cipherData)) {
            throw new SecurityKeyException("invalid input params!", 103);
        }
        try {
            byte[] resData = aesDecrypt(HexUtils.decodeBase64(cipherData));
            if (null != resData) {
                plainText = new String(resData, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error("SecurityKey","Exception:" + e.getMessage());
            throw new SecurityKeyException("unknown error!", 1000);
        }
        return plainText;
    }

    /**
     * Uses the HexUtils codec, the same one decryptResponse decodes with.
     */
    public String vivoBase64Encode(byte[] encodeData) {
        return HexUtils.encodeBase64(encodeData);
    }

    public byte[] vivoBase64Decode(String decodeData) throws SecurityKeyException {
        return HexUtils.decodeBase64(decodeData);
    }

    /**
     * When the backend returns "Unknown" while its mode is TEE or SOFT, the id is read again. Only
     * in AUTO mode is mCipher first moved to the SDK; in any other mode the same backend is simply
     * asked twice.
     */
    public String getUniqueId() {
        String ret = mCipher.getUniqueId();
        if (ret.equals("Unknown") && (getCurCipherMode() == SK_MODE_TEE ||
                getCurCipherMode() == SK_MODE_SOFT)) {
            if(mCipherMode == SK_MODE_AUTO) {
                mCipher = mSdkCipher;
            }
            ret = mCipher.getUniqueId();
        }
        return ret;
    }

    /**
     * A key version of 0 from a TEE or SOFT backend in AUTO mode moves mCipher to the SDK for good
     * and returns the SDK's version instead. Other modes return 0 as it is.
     */
    public int getKeyVersion(int keyType) {
        int ret = mCipher.getKeyVersion(keyType);
        if ((ret == 0) && ((getCurCipherMode() == SK_MODE_TEE) ||
                (getCurCipherMode() == SK_MODE_SOFT)) && mCipherMode == SK_MODE_AUTO) {
            mCipher = mSdkCipher;
            ret = mCipher.getKeyVersion(keyType);
        }
        return ret;
    }

    public int getCurCipherMode() {
        return mCipher.getCurCipherMode();
    }

    /**
     * SK_MODE_SDK selects the SDK cipher. Any other mode selects the platform cipher only if it is
     * available, and otherwise keeps the current backend, which then gets the mode request.
     * mCipherMode is written before the backend call, so it keeps the requested mode even when
     * that call throws.
     */
    public boolean setCipherMode(int mode) throws SecurityKeyException {
        if (mode == SK_MODE_SDK) {
            mCipher = mSdkCipher;
        } else {
            if (PlatformSecurityKeyCipher.isPlatformAvailable()) {
                mCipher = mPlatformCipher;
            }
        }
        mCipherMode = mode;
        return mCipher.setCipherMode(mode);
    }

    /**
     * Export is allowed only when the backend reports TEE; otherwise it throws 152.
     */
    public byte[] exportKey(int keyType) throws SecurityKeyException {
        if (getCurCipherMode() != SK_MODE_TEE) {
            throw new SecurityKeyException("operate mode not match",152);
        }
        return mCipher.exportKey(keyType);
    }

    //更新密钥
    public boolean updateKey() throws SecurityKeyException {
        return mCipher.updateKey();
    }

    /**
     * Maps the package type to the key it needs: fixed or normal AES uses EK, and sign or RSA uses
     * SK. An unknown type leaves 0 and checks getKeyVersion(0). getKeyVersion may swap to the SDK
     * as a side effect, and a version of 0 or a backend exception gives null.
     */
    public byte[] getProtocolHeader(int protocolPackageType) {
        int keyType = 0;
        switch (protocolPackageType) {
            case PKGTYPE_FIXED_AES_ENCRYPT:
            case PKGTYPE_AES_ENCRYPT:
                keyType = KEY_TYPE_EK;
                break;
            case PKGTYPE_SIGN_SIGNED:
            case PKGTYPE_RSA_ENCRYPT:
                keyType = KEY_TYPE_SK;
                break;
            default:
                break;
        }
        if (getKeyVersion(keyType) == 0) {
            return null;
        }
        try {
            return mCipher.getProtocolHeader(protocolPackageType);
        } catch (SecurityKeyException e) {
            Logger.error("SecurityKey","getProtocolHeader:" + e.getErrorCode());
        }
        return null;
    }

    public String getToken() {
        return mCipher.getToken();
    }

    /**
     * Allowed when the backend mode is TEE or AUTO. The backend's update string is encrypted with
     * the SDK fixed AES key and sent as "ukparam=<URL-safe Base64>"; a null string gives null.
     */
    public String getUpdateKeyParamsString() throws SecurityKeyException {
        if(getCurCipherMode() != SK_MODE_TEE && getCurCipherMode() != SK_MODE_AUTO) {
            throw new SecurityKeyException("operate mode not match",152);
        }
        String updateKeyString = mCipher.getUpdateKeyString();
        if (updateKeyString == null) {
            return null;
        }
        return "ukparam=" + Base64.encodeToString(aesEncryptByFixed(updateKeyString.getBytes(Charset.forName("UTF-8"))),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Checks TEE support on the platform cipher but stores through mCipher, whichever backend that
     * currently is.
     */
    public boolean storeKey(String storeData) throws SecurityKeyException {
        if (!isSupportTEE()) {
            Logger.error("SecurityKey","storeKey failed: not support TEE");
            throw new SecurityKeyException("operate mode not match",152);
        }
        return mCipher.storeKey(storeData);
    }

    /**
     * 设置是否自动更新密钥，true：自动更新密钥；false：不自动更新密钥。
     * @param isAuto true：自动更新密钥；false：不更新密钥。
     */

    public boolean setAutoUpdateKey(boolean isAuto) {
        return mCipher.setAutoUpdateKey(isAuto);
    }

    /**
     * 获取是否自动更新密钥
     * @return true：自动更新密钥；false：不自动更新密钥；
     */
    public boolean isAutoUpdateKey() {
        return mCipher.isAutoUpdateKey();
    }

    /**
     * 判断 TEE环境密钥是否需要更新
     * @return true：TEE环境密钥需要更新；false：TEE环境密钥不需要更新；
     */
    public boolean needUpdateKey() {
        if (!isSupportTEE()) {
            return false;
        }
        return (getTEEKeyVersion(KEY_TYPE_EK) == 0 || getTEEKeyVersion(KEY_TYPE_SK) == 0 || getTEEKeyVersion(KEY_TYPE_VK) == 0);
    }

    /**
     * 判断SecurityKeyException异常里面的返回码是否需要更新密钥
     * @return true：SecurityKeyException返回码需要更新密钥；false：SecurityKeyException返回码不需要更新密钥；
     */
    public boolean needUpdateKey(SecurityKeyException e) {
        return (e != null && e.needUpdateKey());
    }

    /**
     * Returns 0 when there is no platform cipher, the same value needUpdateKey treats as "needs
     * update".
     */
    public int getTEEKeyVersion(int keyType) {
        if (mPlatformCipher == null) {
            return 0;
        }
        return mPlatformCipher.getTeeKeyVersion(keyType);
    }

    /**
     * Needs TEE mode, which is stricter than getUpdateKeyParamsString's TEE-or-AUTO check, and
     * sends through mPlatformCipher. Example: "B" becomes "B?ukparam=..." and "B?" becomes
     * "B?ukparam=..." with no second '?'.
     */
    public boolean updateKeyFromBusinessServer(String businessUrl) throws SecurityKeyException {
        if (TextUtils.isEmpty(businessUrl)) {
            Logger.error("SecurityKey","updateKeyFromBusinessServer rootUrl is empty");
            throw new SecurityKeyException("Invalied url:" + businessUrl, 602);
        }

        if (getCurCipherMode() != SK_MODE_TEE) {
            throw new SecurityKeyException("operate mode not match",152);
        }

        String params = getUpdateKeyParamsString();

        StringBuilder sb = new StringBuilder(businessUrl);
        if (businessUrl.endsWith("?")) {
            sb.append(params);
        } else {
            sb.append('?');
            sb.append(params);
        }

        return mPlatformCipher.updateKeyFromServer(sb.toString());
    }

    /**
     * Unknown values are logged and given a fixed placeholder rather than throwing, so they are
     * usable inside log messages.
     */
    public static String modeToString(int mode){
        String result;
        switch (mode){
            case SK_MODE_AUTO:
                result = "AUTO";
                break;
            case SK_MODE_TEE:
                result = "TEE";
                break;
            case SK_MODE_SOFT:
                result = "SOFT";
                break;
            case SK_MODE_SDK:
                result = "SDK";
                break;
            default:
                Logger.error("","unknown mode:"+mode);
                result = "Unkown";
                break;
        }
        return result;

    }

    /**
     * Returns the SHA-256 digest as 64 uppercase hex characters, or "" if digesting throws.
     */
    public static String sha256(byte[] inputBytes){
        try {

            java.security.MessageDigest md=java.security.MessageDigest.getInstance("SHA-256");
            md.update(inputBytes);
            return byte2Hex(md.digest());
        } catch (NoSuchAlgorithmException e) {

            e.printStackTrace();
        }catch (Exception e) {

            e.printStackTrace();
        }

        return "";
    }

    /**
     * Masking with 0xff turns negative bytes into 0..255, and single digits get a leading zero.
     * Example: 0x0A gives "0A" and -1 gives "FF".
     */
    private static String byte2Hex(byte[] bytes){
        StringBuffer hexString=new StringBuffer();
        String hex = null;
        for(int i=0; i<bytes.length; i++){
            hex=Integer.toHexString((0x000000ff & bytes[i])).toUpperCase();
            if(hex.length()==1){
                hexString.append("0");
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }
    /**
     * 获取是否支持TEE
     * @return true：支持TEE；false：不支持TEE；
     */
    public boolean isSupportTEE() {
        return mPlatformCipher != null && mPlatformCipher.isTeeSupported();
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Sorting fixes the order in which keys are added, so the same map always gives the same text
     * to sign. Values are stored as strings.
     */
    private String map2Json(Map<String, String> map, boolean isNeedSort) {
        try {
            Set<String> keys = map.keySet();
            // 将set集合转换为列表
            List<String> keyList = new ArrayList<>(keys);
            // 给列表排序(升序)
            if(isNeedSort){
                Collections.sort(keyList);
            }
            JSONObject json = new JSONObject();
            for (int i = 0; i < keyList.size(); i++) {
                String key = keyList.get(i);
                String value = map.get(key);
                json.put(key, value);
            }
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Every value is read with getString. Input that is not a JSON object yields an empty map, so
     * the caller then signs "{}".
     */
    private Map<String, String> json2Map(String jsonStr){
        try {
            JSONObject json = new JSONObject(jsonStr);
            Iterator<String> iterator = json.keys();
            String key;
            Map<String, String> map = new HashMap<String, String>();
            while (iterator.hasNext()) {
                key = iterator.next();
                String value = json.getString(key);
                map.put(key, value);
            }

            return map;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new HashMap<String, String>();
        }
    }

    /**
     * AES encrypts the raw source. RSA_SIGN signs a sorted re-serialization of the JSON and
     * returns only jvq_sign, or an empty map if the signature is empty. SIGN_ENCRYPT signs and
     * encrypts the raw source. An unknown mode returns null.
     */
    public Map<String, String> toSecurityJson(String source, int securityMode) throws SecurityKeyException {
        if (TextUtils.isEmpty(source)) {
            throw new SecurityKeyException("invalid input params!", 103);
        }
        Map<String, String> result = null;
        try {
            String retParam = null;
            byte[] signData = null;
            byte[] encryptedData = null;
            switch (securityMode) {
                case HTTP_AES_ENCRYPT:
                    encryptedData = aesEncrypt(source.getBytes("utf-8"));
                    if (null != encryptedData && encryptedData.length != 0) {
                        retParam = Base64.encodeToString(encryptedData,
                                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    }
                    if (retParam != null) {
                        result = new HashMap<String,String>();
                        result.put("jvq_param", retParam);
                    }
                    break;
                case HTTP_RSA_SIGN:
                    String normalizedData = map2Json(json2Map(source), true);
                    result = new HashMap<String, String>();
                    signData = sign(normalizedData.getBytes("utf-8"));
                    if (null != signData && signData.length != 0) {
                        retParam = Base64.encodeToString(signData,
                                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    }
                    if (retParam != null) {
                        result.put("jvq_sign", retParam);
                    }
                    break;
                case HTTP_SIGN_ENCRYPT:
                    signData = sign(source.getBytes("utf-8"));
                    encryptedData = aesEncrypt(source.getBytes("utf-8"));

                    if (null != signData && signData.length != 0
                            && null != encryptedData && encryptedData.length != 0) {
                        result = new HashMap<String, String>();
                        result.put("jvq_sign", Base64.encodeToString(signData ,
                                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                        result.put("jvq_param", Base64.encodeToString(encryptedData, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                    }
                    break;
                default:
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error("SecurityKey","Exception:" + e.getMessage());
            throw new SecurityKeyException("unknown error!", 1000);
        }
        return result;
    }

    @Deprecated
    public byte[] toSecurityBytes(Map<String, String> securityParams, int securityMode) throws SecurityKeyException {
        return toSecurityBytesCommon(securityParams, securityMode, false);
    }

    public byte[] toSecurityBytesV2(Map<String, String> securityParams, int securityMode) throws SecurityKeyException {
        return toSecurityBytesCommon(securityParams, securityMode, true);
    }

    /**
     * The map step's output is turned into a non-strict query string. getBytes() uses the platform
     * default charset, and an empty or null map gives null.
     */
    private byte[] toSecurityBytesCommon(Map<String, String> securityParams, int securityMode, boolean isStrict) throws SecurityKeyException {
        if (securityParams == null || securityParams.size() == 0) {
            throw new SecurityKeyException("invalid input params!", 103);
        }
        Map<String, String> result = null;
        if (isStrict) {
            result = toSecurityMapV2(securityParams, securityMode);
        } else {
            result = toSecurityMap(securityParams, securityMode);
        }
        byte[] buff = null;
        if (result != null && !result.isEmpty()) {
            try {
                buff = UrlUtils.buildQueryString(result, false, false).getBytes();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return buff;
    }

    @Deprecated
    public Map<String, String> toSecurityMap(Map<String, String> securityParams, int securityMode) throws SecurityKeyException {
        return toSecurityMapCommon(securityParams, securityMode, false);
    }

    public Map<String, String> toSecurityMapV2(Map<String, String> securityParams, int securityMode) throws SecurityKeyException {
        return toSecurityMapCommon(securityParams, securityMode, true);
    }

    /**
     * RSA_SIGN copies the caller's parameters and adds jvq_sign. The AES and SIGN_ENCRYPT modes
     * return a new map holding only the jvq_* entries, or null when the backend output is empty,
     * as does an unknown mode.
     */
    private Map<String, String> toSecurityMapCommon(Map<String, String> securityParams, final int securityMode, final boolean isStrict) throws SecurityKeyException {
        if (securityParams == null || securityParams.size() == 0) {
            throw new SecurityKeyException("invalid input params!", 103);
        }
        Map<String, String> result = null;
        try {
            String retParam = null;
            byte[] signData = null;
            byte[] encryptedData = null;
            switch (securityMode) {
                case HTTP_AES_ENCRYPT:
                    encryptedData = aesEncrypt(UrlUtils.buildQueryString(securityParams, false, isStrict).getBytes("utf-8"));
                    if (null != encryptedData && encryptedData.length != 0) {
                        retParam = Base64.encodeToString(encryptedData,
                                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    }
                    if (retParam != null) {
                        result = new HashMap<String,String>();
                        result.put("jvq_param", retParam);
                    }
                    break;
                case HTTP_RSA_SIGN:
                    String normalizedData = UrlUtils.buildQueryString(UrlUtils.normalizeParams(securityParams), true, false);
                    result = new HashMap<String, String>(securityParams);
                    signData = sign(normalizedData.getBytes("utf-8"));
                    if (null != signData && signData.length != 0) {
                        retParam = Base64.encodeToString(signData,
                                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    }
                    if (retParam != null) {
                        result.put("jvq_sign", retParam);
                    }
                    break;
                case HTTP_SIGN_ENCRYPT:
                    Map<String, String> normalizedParams = UrlUtils.normalizeParams(securityParams);
                    signData = sign(UrlUtils.buildQueryString(normalizedParams, true, false).getBytes("utf-8"));
                    encryptedData = aesEncrypt(UrlUtils.buildQueryString(normalizedParams, true, isStrict).getBytes("utf-8"));

                    if (null != signData && signData.length != 0
                            && null != encryptedData && encryptedData.length != 0) {
                        result = new HashMap<String, String>();
                        result.put("jvq_sign", Base64.encodeToString(signData,
                                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                        result.put("jvq_param", Base64.encodeToString(encryptedData,
                                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                    }
                    break;
                default:
                    break;
            }
        } catch (UnsupportedEncodingException e) {
            Logger.error("SecurityKey","Exception:" + e.getMessage());
            throw new SecurityKeyException("unknown error!", 1000);
        }
        return result;
    }
    /**
     * Collects options and applies them to the cipher returned by getInstance.
     */
    public static class Builder{

        private final static int DEFAULT = -1;

        private static final Boolean AUTO_UPDATE_KEY_DEFAULT = Boolean.TRUE;

        private Context mContext;
        private Boolean mAutoUpdateKey;
        private int mCipherMode;
        private SecurityKeyCipher instance;
        private String securityLevelProtocol;

        /**
         * mAutoUpdateKey starts as the shared TRUE constant, so build can tell an untouched
         * default by reference.
         */
        public Builder(Context context,String securityLevelProtocol){
            mContext = null;
            mAutoUpdateKey = AUTO_UPDATE_KEY_DEFAULT;
            mCipherMode = DEFAULT;
            instance = null;
            mContext = context;
            this.securityLevelProtocol = securityLevelProtocol;
        }

        /**
         * 设置是否自动更新密钥，true：自动更新密钥；false：不自动更新密钥。
         * @param isAuto true：自动更新密钥；false：不更新密钥。
         * @return SecurityKeyCipher.Builder；
         */
        public Builder setAutoUpdateKey(boolean isAuto){
            this.mAutoUpdateKey = isAuto;
            return this;
        }

        /**
         * getInstance may return a cached instance, so any auto-update setting applied here
         * changes the cipher every caller with the same key shares.
         */
        public SecurityKeyCipher build(){
            Logger.debug("SecurityKey","Builder.build() "+toString());
            instance = SecurityKeyCipher.getInstance(mContext,securityLevelProtocol);
            // 设置是否自动更新密钥
            if (instance != null && mAutoUpdateKey != AUTO_UPDATE_KEY_DEFAULT) {
                instance.setAutoUpdateKey(mAutoUpdateKey);
            }
            return instance;
        }

        @Override
        public String toString() {
            return "Builder:{" +
                    "mAutoUpdateKey：" + mAutoUpdateKey +
                    '}';
        }

    }

}
