/*
 * Wraps a native cipher library behind the ISecurityKeyCipher interface as one shared instance per
 * process. getInstance builds a CipherConfigure from the caller's Context, and init asks the
 * native side for key data, reads a device identifier, loads the configuration and derives the
 * token from the cipher mode. Each crypto method fills a NativeRequest with an operation ordinal
 * and an algorithm ordinal, calls SDKCipherNative.execute in a loop governed by needToRetry, then
 * wraps the output in a ProtocolPackage or ProtocolPackageV3 header or returns it raw. Every
 * instance method after construction reads the single mConfigure filled in during getInstance.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.seckeysdk.SecurityKeyCipher;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.SecureRandom;

public class SDKCipher implements ISecurityKeyCipher {

    /**
     * Shared instance; it is reset to null when init fails, so the next getInstance call builds a
     * fresh one instead of reusing a half-set-up object.
     */
    private static volatile SDKCipher sdkCipher = null;

    private SDKCipher(){}

    /**
     * Upper bound on native calls per operation: with 3, execute runs at most three times before
     * the result is used.
     */
    private static final int RETRY_TIMES = 3;

    /**
     * Assigned only in getInstance before init runs; every other method dereferences it without a
     * null check.
     */
    private CipherConfigure mConfigure = null;

    /**
     * 公开函数，获取SDKCipher实例
     * @param context   调用者的Context
     */
    public static synchronized SDKCipher getInstance(Context context) {

        // Once an instance exists, the context passed to later calls is not used.
        if (sdkCipher != null) {
            return sdkCipher;
        }

        sdkCipher = new SDKCipher();
        sdkCipher.mConfigure = new CipherConfigure();
        sdkCipher.mConfigure.setContext(context);
        if (sdkCipher.init()) {
            return sdkCipher;
        } else {
            sdkCipher = null;
            return null;
        }
    }

    /**
     * 初始化函数，加载native实例，载入配置项，保存SDK配置
     */
    private boolean init() {
        if (mConfigure == null || mConfigure.getContext() == null) {
            Logger.error("SecurityKey", "Configure or context is null!");
            return false;
        }
        SDKCipherNative.initClass=true;
        //load so
        if (!SDKCipherNative.isLoadSoOK) {
            Logger.error("SecurityKey", "SDKCipherNative libvivoseckey.so is load failed, please check!");
            // Construction still succeeds on this path, so the instance exists, but each crypto
            // method later throws code 182 from IsLoadSoOK, and the token and EId are not set
            // here.
            return true;
        }

        // The native side receives the application context rather than the caller's context.
        if (!SDKCipherNative.init(mConfigure.getContext().getApplicationContext())) {
            Logger.error("SecurityKey", "SDKCipherNative init fail!");
            return false;
        }

        NativeRequest nativeRequest = new NativeRequest();

        //获取eid、uniqueid和pubkey数据
        nativeRequest.setOperateType(SDKCipherNative.OperateType.GET_UNIQUE_ID.ordinal());
        // 0 is the ordinal of EncryptType.NONE, since no algorithm applies to this query.
        nativeRequest.setEncryptType(0);
        NativeResponse nativeResponse = SDKCipherNative.execute(nativeRequest);

        if (nativeResponse.getErr() != 0) {
            Logger.error("SecurityKey", "SDKCipherNative get unique id fail:" + nativeResponse.getErr());
            return false;
        }

        String eid = getEId();
        if (TextUtils.isEmpty(eid)) {
            Logger.error("SecurityKey", "get EId fail");
            // A fixed fallback keeps the token suffix non-empty when no identifier source yields a
            // value.
            eid = "Unknown";
        }
        mConfigure.setEId(eid);
        mConfigure.setKeyVersion(nativeResponse.getKeyVersion());
        // The native response carries the public-key hash as bytes; it is stored hex-encoded.
        mConfigure.setPubKeyHash(HexUtils.encode(nativeResponse.getPubicKeyHash()));
        String packagename = mConfigure.getContext().getPackageName();
        if (packagename == null) {
            Logger.error("SecurityKey", "sdk cipher packageName fail");
            return false;
        }
        mConfigure.loadConfig();
        mConfigure.setPackageName(packagename);

        // Runs last because it needs the EId stored above and the cipher mode held in mConfigure.
        changeTokenByMode();
        return true;
    }

    /**
     * 切换token
     */
    private void changeTokenByMode(){
        // Token rule: in SDK, AUTO or SOFT mode the token is "jnisgmain@" plus EId when the type-1
        // key version is 1, otherwise "jnisgmain_v2@" plus EId; e.g. EId "ABC" with version 2
        // gives "jnisgmain_v2@ABC". Any other mode uses the bare EId.
        if (mConfigure.getCipherMode() == SecurityKeyCipher.SK_MODE_SDK
                || mConfigure.getCipherMode() == SecurityKeyCipher.SK_MODE_AUTO
                || mConfigure.getCipherMode() == SecurityKeyCipher.SK_MODE_SOFT) {
            //主秘钥动态秘钥
            if (getKeyVersion(1) == 1) {
                mConfigure.setToken("jnisgmain@" + mConfigure.getEId());
            } else {
                mConfigure.setToken("jnisgmain_v2@" + mConfigure.getEId());
            }
        } else {
            mConfigure.setToken(mConfigure.getEId());
        }
    }


    /**
     * Tries three sources in order and returns the first hit: the first line of the eMMC cid file,
     * the first line of the UFS id file, then the reflective FtDeviceInfo getters. A file that
     * exists but holds an empty first line returns "" here, which init then replaces with
     * "Unknown".
     */
    private String getEId() {
        String eid = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/block/mmcblk0/device/cid"));
            eid =  reader.readLine();
            if (eid != null) {
                return eid;
            }
        } catch (FileNotFoundException e) {
            Logger.error("SecurityKey", "File Not Found. /sys/block/mmcblk0/device/cid");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            reader = new BufferedReader(new FileReader("/sys/ufs/ufsid"));
            eid =  reader.readLine();
            if (eid != null) {
                return eid;
            }
        } catch (FileNotFoundException e) {
            Logger.error("SecurityKey", "File Not Found. /sys/ufs/ufsid");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String etId = null;
        try {
            // The class is looked up by name, so any device without it lands in the Throwable
            // catch below.
            Class<?> ftDeviceInfo = Class.forName("android.util.FtDeviceInfo");
            Method getEmmcId = ftDeviceInfo.getMethod("getEmmcId");
            etId = (String) getEmmcId.invoke(null);
            Logger.info("SecurityKey", "getEmmcId() return:"+(etId == null ? "null" : etId));
            // Only an empty or null eMMC id falls through to the UFS getter, whose result is
            // returned as is, even when null or empty.
            if (!TextUtils.isEmpty(etId)) {
                return etId;
            }
            Method getUFSId = ftDeviceInfo.getMethod("getUFSId");
            etId = (String) getUFSId.invoke(null);
            Logger.info("SecurityKey", "getUFSId() return:"+(etId ==null? "null": (etId+"---"+etId.length())));
            return etId;
        } catch (Throwable t) {
            // 反射失败时返回已取得的值
            return etId;
        }
    }

    /**
     * 当前Action请求出错，判断是否需要重新获取nativeResponse
     *
     * @param actionType action type
     * @param tryTimes 重复尝试次数
     * @param nativeResponse native返回的数据
     * @return true：需要重新获取nativeResponse;false:不需要重新获取nativeResponse
     */
    public boolean needToRetry(int actionType, int tryTimes, NativeResponse nativeResponse) {
        // Every attempt is reported through ActionReporter with the attempt count and the native
        // error, or 1000 when no response came back. Callers increment tryTimes before calling, so
        // attempts 1 and 2 return true and attempt 3 returns false: at most three execute calls.
        if (nativeResponse == null) {
            ActionReporter.report(mConfigure.getContext(), SecurityKeyCipher.SK_MODE_SDK, tryTimes, actionType, 1000);
            Logger.error("SecurityKey", "Actiontype "
                    + ActionReporter.getActionName(actionType)
                    + "return null");
            if(tryTimes<RETRY_TIMES){
                return true;
            }
            return false;
        }
        ActionReporter.report(mConfigure.getContext(), SecurityKeyCipher.SK_MODE_SDK, tryTimes, actionType,
                nativeResponse.getErr());
        // Any non-zero error is treated as retryable; only 0 ends the loop early.
        switch (nativeResponse.getErr()) {
            case 0:
                return false;

                //以下错误可以重试的
            default:
                Logger.error("SecurityKey", "Actiontype "
                        + ActionReporter.getActionName(actionType)
                        + "error: "
                        + nativeResponse.getErr());
                return tryTimes < RETRY_TIMES;
        }
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public byte[] aesEncrypt(byte[] srcData) throws SecurityKeyException {
        // Throws code 182 when the native library did not load, before any request is built.
        IsLoadSoOK();
        int tryTimes = 0;
        NativeRequest nativeRequest = new NativeRequest();
        NativeResponse nativeResponse = null;
        nativeRequest.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        nativeRequest.setEncryptType(SDKCipherNative.EncryptType.AES.ordinal());
        nativeRequest.setData(srcData);

        // A do-while, so execute always runs at least once; the first argument of needToRetry is
        // the action code reported for this operation.
        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            tryTimes++;
        } while (needToRetry(21312, tryTimes, nativeResponse));

        if (nativeResponse.getErr() != 0) {
            Logger.error("SecurityKey", "aesEncrypt fail:" + nativeResponse.getErr());
            // The native error code is passed on unchanged in the exception.
            throw new SecurityKeyException(nativeResponse.getErr());
        }
        if (nativeResponse.getOutput() == null) {
            Logger.error("SecurityKey", "aesEncrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }
        // Package type 5 is one of the types aesDecrypt accepts; the key version comes from the
        // native response, not from mConfigure.
        return new ProtocolPackage(mConfigure.getToken(), nativeResponse.getKeyVersion(), 5, nativeResponse.getOutput()).getbytes();
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public byte[] aesEncrypt(byte[] srcData, String jsonData) throws SecurityKeyException {
        // jsonData is ignored.
        return aesEncrypt(srcData);
    }

    /**
     * 检查so是否加载成功
     */
    private void IsLoadSoOK() throws SecurityKeyException{
        if (!SDKCipherNative.isLoadSoOK) {
            Logger.error("SecurityKey", "SDKCipherNative libvivoseckey.so is load failed, please check!");
            throw new SecurityKeyException("libvivoseckey.so is load failed,please check!", 182);        }
    }



    /**
     * Each character is drawn from a 62-symbol alphabet; nextInt(62) yields indices 0 to 61,
     * covering every symbol. A length of 0 or less returns an empty string.
     */
    public String getRandomString(int length) {
        String str="abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        SecureRandom random=new SecureRandom();
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<length;i++){
            int number=random.nextInt(62);
            sb.append(str.charAt(number));
        }
        return sb.toString();
    }

    /**
     * 固定秘钥AES加密
     */
    public byte[] aesEncryptByFixed(byte[] srcData) throws SecurityKeyException {
        IsLoadSoOK();
        NativeRequest nativeRequest = new NativeRequest();
        NativeResponse nativeResponse = null;
        nativeRequest.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        nativeRequest.setEncryptType(SDKCipherNative.EncryptType.AES_FIXED.ordinal());

        int tryTimes = 0;
        // The alphabet is plain ASCII, so 16 characters give a 16-byte salt.
        byte[] salt = getRandomString(16).getBytes();
        // Native input is salt followed by data; e.g. 10 bytes of data give a 26-byte input.
        byte[] nativeInput = new byte[salt.length+srcData.length];
        System.arraycopy(salt, 0, nativeInput, 0, salt.length);
        System.arraycopy(srcData, 0, nativeInput, salt.length, srcData.length);

        nativeRequest.setData(nativeInput);

        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            tryTimes++;
        } while (needToRetry(21312, tryTimes, nativeResponse));

        if (nativeResponse.getErr() != 0) {
            Logger.error("SecurityKey", "aesEncryptByFixed fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        }
        if (nativeResponse.getOutput() == null) {
            Logger.error("SecurityKey", "aesEncryptByFixed output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }
        String token="fixedKey@"+mConfigure.getEId();
        ProtocolPackageV3 packageV3=new ProtocolPackageV3(token, 1, 16,
                nativeResponse.getOutput());
        // The salt travels in the package's extend1 field so aesDecryptByFixed can rebuild the
        // same salt-plus-data input.
        packageV3.setExtend1(salt);
        return packageV3.getbytes();
    }

    /**
     * 固定秘钥AES解密
     */
    public byte[] aesDecryptByFixed(byte[] srcData) throws SecurityKeyException{
        IsLoadSoOK();

        ProtocolPackageV3 pkg = ProtocolPackageV3.buildProtocolPackage(srcData);
        int tryTimes = 0;
        NativeRequest nativeRequest = new NativeRequest();
        byte[] salt = pkg.getExtend1();
        // At least 16 bytes of salt are required, matching what aesEncryptByFixed writes.
        if(salt.length <= 15){
            throw new SecurityKeyException("aes decrypt error", -10);
        }
        NativeResponse nativeResponse = null;
        nativeRequest.setOperateType(SDKCipherNative.OperateType.DECRYPT.ordinal());
        nativeRequest.setEncryptType(SDKCipherNative.EncryptType.AES_FIXED.ordinal());
        // Decryption uses the key version recorded in the package rather than the current one.
        nativeRequest.setKeyVersion(pkg.getKeyVersion());
        byte[] data = pkg.getData();
        byte[] nativeInput = new byte[salt.length+data.length];
        System.arraycopy(salt, 0, nativeInput, 0, salt.length);
        System.arraycopy(data, 0, nativeInput, salt.length, data.length);

        nativeRequest.setData(nativeInput);

        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            tryTimes++;
        } while (needToRetry(21313, tryTimes, nativeResponse));

        if (nativeResponse.getErr() != 0) {
            Logger.error("SecurityKey", "aesDecrypt fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        }

        if (nativeResponse.getOutput() == null) {
            Logger.error("SecurityKey", "aesDecrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }
        // Returned raw, without a protocol header.
        return nativeResponse.getOutput();
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public byte[] aesDecrypt(byte[] srcData) throws SecurityKeyException {

        IsLoadSoOK();

        ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(srcData);
        int tryTimes = 0;
        NativeRequest nativeRequest = new NativeRequest();
        NativeResponse nativeResponse = null;

        int type = pkg.getType();
        // Only types 5, 3 and 4 are accepted; aesEncrypt produces type 5.
        if (type != 5 && type != 3 && type != 4) {
            Logger.error("SecurityKey", "aesDecrypt decrypt type "+ type + " is not supported");
            throw new SecurityKeyException("encrypt type of data is not supported", 154);
        }

        int sdk_currentKeyVersion = mConfigure.getKeyVersion(1);
        // Data made with a newer key than the local type-1 version is refused with code 183; e.g.
        // local version 2 and package version 3 throw, while version 2 or lower proceeds.
        if(pkg.getKeyVersion() > sdk_currentKeyVersion) {
            Logger.error("SecurityKey", "aesDecrypt  not supported for pkg.KeyVersion("
                    + pkg.getKeyVersion() + ") > sdk_currentKeyVersion("+ sdk_currentKeyVersion+")");
            throw new SecurityKeyException("decrypt  keyversion  of the data is greater than the currently supported version",
                    183);
        }

        nativeRequest.setOperateType(SDKCipherNative.OperateType.DECRYPT.ordinal());
        nativeRequest.setEncryptType(SDKCipherNative.EncryptType.AES.ordinal());
        nativeRequest.setKeyVersion(pkg.getKeyVersion());
        nativeRequest.setData(pkg.getData());

        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            tryTimes++;
        } while (needToRetry(21313, tryTimes, nativeResponse));

        if (nativeResponse.getErr() != 0) {
            Logger.error("SecurityKey", "aesDecrypt fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        }

        if (nativeResponse.getOutput() == null) {
            Logger.error("SecurityKey", "aesDecrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);

        }
        return nativeResponse.getOutput();
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public byte[] rsaEncrypt(byte[] srcData) throws SecurityKeyException{
        IsLoadSoOK();
        int tryTimes = 0;
        NativeRequest nativeRequest = new NativeRequest();
        NativeResponse nativeResponse = null;
        nativeRequest.setOperateType(SDKCipherNative.OperateType.ENCRYPT.ordinal());
        nativeRequest.setEncryptType(SDKCipherNative.EncryptType.RSA.ordinal());
        nativeRequest.setData(srcData);

        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            tryTimes++;
        } while (needToRetry(21314, tryTimes, nativeResponse));

        if (nativeResponse.getErr() != 0) {
            Logger.error("SecurityKey", "rsaEncrypt fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        }
        if (nativeResponse.getOutput() == null) {
            Logger.error("SecurityKey", "rsaEncrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }
        // RSA output is wrapped as package type 7 with the current token.
        return new ProtocolPackage(mConfigure.getToken(), nativeResponse.getKeyVersion(), 7,
                nativeResponse.getOutput()).getbytes();
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public byte[] rsaEncrypt(byte[] srcData, String jsonData) throws SecurityKeyException {
        return rsaEncrypt(srcData);
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public byte[] rsaDecrypt(byte[] srcData) throws SecurityKeyException{
        IsLoadSoOK();

        // Unlike aesDecrypt, the package type is not checked; only the key version is compared,
        // against the type-2 key version.
        ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(srcData);
        int tryTimes = 0;
        NativeRequest nativeRequest = new NativeRequest();
        NativeResponse nativeResponse = null;

        int sdk_currentKeyVersion = mConfigure.getKeyVersion(2);
        if(pkg.getKeyVersion() > sdk_currentKeyVersion) {
            Logger.error("SecurityKey", "rsaDecrypt  not supported for pkg.KeyVersion("
                    + pkg.getKeyVersion() + ") > sdk_currentKeyVersion("+ sdk_currentKeyVersion+")");
            throw new SecurityKeyException("decrypt  keyversion  of the data is greater than the currently supported version",
                    183);
        }

        nativeRequest.setOperateType(SDKCipherNative.OperateType.DECRYPT.ordinal());
        nativeRequest.setEncryptType(SDKCipherNative.EncryptType.RSA.ordinal());
        nativeRequest.setKeyVersion(pkg.getKeyVersion());
        nativeRequest.setData(pkg.getData());

        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            tryTimes++;
        } while (needToRetry(21315, tryTimes, nativeResponse));

        if (nativeResponse.getErr() != 0) {
            Logger.error("SecurityKey", "rsaDecrypt fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        }

        if (nativeResponse.getOutput() == null) {
            Logger.error("SecurityKey", "rsaDecrypt output is null");
            throw new SecurityKeyException("unknown error!", -1000);

        }
        return nativeResponse.getOutput();
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public byte[] sign(byte[] srcData) throws SecurityKeyException {
        IsLoadSoOK();
        int tryTimes = 0;
        NativeRequest nativeRequest = new NativeRequest();
        NativeResponse nativeResponse = null;
        nativeRequest.setOperateType(SDKCipherNative.OperateType.SIGN.ordinal());
        // No algorithm applies to signing, so NONE's ordinal 0 is sent; the signature is wrapped
        // as package type 9.
        nativeRequest.setEncryptType(0);
        nativeRequest.setData(srcData);

        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            tryTimes++;
        } while (needToRetry(21316, tryTimes, nativeResponse));

        if (nativeResponse.getErr() != 0) {
            Logger.error("SecurityKey", "sign fail:" + nativeResponse.getErr());
            throw new SecurityKeyException(nativeResponse.getErr());
        }
        if (nativeResponse.getOutput() == null) {
            Logger.error("SecurityKey", "sign output is null");
            throw new SecurityKeyException("unknown error!", -1000);
        }
        return new ProtocolPackage(mConfigure.getToken(), nativeResponse.getKeyVersion(), 9,
                nativeResponse.getOutput()).getbytes();
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public byte[] sign(byte[] srcData, String jsonData) throws SecurityKeyException {

        return sign(srcData);
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public boolean signatureVerify(byte[] data, byte[] sigMessage) throws SecurityKeyException{
        IsLoadSoOK();

        ProtocolPackage pkg = ProtocolPackage.buildProtocolPackage(sigMessage);
        int tryTimes = 0;
        NativeRequest nativeRequest = new NativeRequest();
        NativeResponse nativeResponse = null;

        // The package version is compared against the type-4 key version.
        int sdk_currentKeyVersion = mConfigure.getKeyVersion(4);
        if(pkg.getKeyVersion() > sdk_currentKeyVersion) {
            Logger.error("SecurityKey", "signatureVerify  not supported for pkg.KeyVersion("
                    + pkg.getKeyVersion() + ") > sdk_currentKeyVersion("+ sdk_currentKeyVersion+")");
            throw new SecurityKeyException("decrypt  keyversion  of the data is greater than the currently supported version",
                    183);
        }

        nativeRequest.setOperateType(SDKCipherNative.OperateType.VERIFY.ordinal());
        nativeRequest.setEncryptType(0);
        nativeRequest.setKeyVersion(pkg.getKeyVersion());
        // Native input is the original data followed by the signature payload taken out of the
        // package.
        byte[] nativeInput = new byte[data.length+pkg.getData().length];
        System.arraycopy(data, 0, nativeInput, 0, data.length);
        System.arraycopy(pkg.getData(), 0, nativeInput, data.length, pkg.getData().length);

        nativeRequest.setData(nativeInput);

        do {
            nativeResponse = SDKCipherNative.execute(nativeRequest);
            tryTimes++;
        } while (needToRetry(21317, tryTimes, nativeResponse));

        if (nativeResponse.getErr() != 0) {
            Logger.error("SecurityKey", "sign fail:" + nativeResponse.getErr());
            // A native error after the retries yields false instead of an exception; library-load
            // and key-version problems still throw.
            return false;
        }
        return true;
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public byte[] exportKey(int keyType) throws SecurityKeyException{
        Logger.error("SecurityKey", "exportKey not supported");
        // Always throws code 152; keys are never exported from this implementation.
        throw new SecurityKeyException("operate mode not match", 152);
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public byte[] getProtocolHeader(int packageType) throws SecurityKeyException{
        IsLoadSoOK();
        int key_version=0;

        // Package types not listed keep version 0.
        switch (packageType) {
            case 5:
                key_version=mConfigure.getKeyVersion(1);
                break;
            case 6:
            case 10:
                key_version=mConfigure.getKeyVersion(2);
                break;
            case 16:
                key_version=1;
                break;
        }

        // Type 16 gets a V3 header with the fixed-key token and a fresh random salt, so two calls
        // return different headers; every other type uses the current token.
        if(packageType == 16){
            String token="fixedKey@"+mConfigure.getEId();
            ProtocolPackageV3 v3 = new ProtocolPackageV3(token, 1, packageType, null);
            v3.setExtend1(getRandomString(16).getBytes());
            return v3.getHeaderbytes();
        }
        return new ProtocolPackage(mConfigure.getToken(), key_version,
                packageType, null).getHeaderbytes();
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public boolean setCipherMode(int cipherMode)  {
        // Only 3 and 4 return true. The mode is stored first, because changeTokenByMode reads it
        // from mConfigure.
        if(cipherMode == SecurityKeyCipher.SK_MODE_SOFT
                || cipherMode == SecurityKeyCipher.SK_MODE_SDK){
            mConfigure.setCipherMode(cipherMode);
            changeTokenByMode();
            return true;
        }else{
            Logger.error("SecurityKey", "setCipherMode not supported:" + cipherMode);
            return  false;
        }
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public String getToken() {
        return mConfigure.getToken();
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public String getUniqueId() {
        return mConfigure.getUniqueId();
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public boolean isAutoUpdateKey() {
        return false;
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public boolean setAutoUpdateKey(boolean enable) {
        // The enable flag is ignored and the result is always false, as with isAutoUpdateKey and
        // updateKey.
        return false;
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public int getKeyVersion(int keyType) {
        return mConfigure.getKeyVersion(keyType);
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public String getUpdateKeyString() throws SecurityKeyException {
        // Key update strings are not available here; this and storeKey always throw code 601.
        throw new SecurityKeyException("Not Supported.", 601);
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public boolean storeKey(String keyData) throws SecurityKeyException {
        throw new SecurityKeyException("Not Supported.", 601);
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public boolean updateKey() throws SecurityKeyException {
        return false;
    }

    @Override
    /**
     * ISecurityKeyCipher的API
     */
    public int getCurCipherMode() {
        return mConfigure.getCipherMode();
    }

}
