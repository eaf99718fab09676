/*
 * Holds one version-3 protocol package (token, key version, encrypt type, body and three optional
 * extension blocks) and converts it to and from bytes through ProtocolV3Entry. getbytes and
 * getHeaderbytes copy the fields into a fresh entry from CryptoEntryFactory, render it, and return
 * the whole entry or only its header. buildProtocolPackage goes the other way, parsing bytes and
 * rejecting a missing header, empty token or null body. getCipherMode picks the mode from the
 * token prefix.
 */
package com.vivo.seckeysdk.utils;

import android.text.TextUtils;

import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.protocol.CryptoEntryFactory;
import com.vivo.seckeysdk.protocol.CryptoHeader;
import com.vivo.seckeysdk.protocol.ProtocolV3Entry;

//报文格式
public class ProtocolPackageV3 {
    private int mKeyVersion; //密钥版本
    private int mType; //加密方式
    private byte[] mData; //加密后的数据
    /**
     * Holds the key token.
     */
    private String mToken;

    /**
     * Optional extension blocks; null means the slot is left unset when the entry is built.
     */
    private byte[] extend1;
    private byte[] extend2;
    private byte[] extend3;

    /**
     * Leaves every field null or 0, so data must be set before toString, which reads mData.length.
     */
    public ProtocolPackageV3() {

    }

    public ProtocolPackageV3(String token, int keyVersion, int type, byte[] data) {
        mKeyVersion = keyVersion;
        mType = type;
        mData = data;
        mToken = token;
    }

    public byte[] getExtend1() {
        return extend1;
    }

    public void setExtend1(byte[] extend1) {
        this.extend1 = extend1;
    }

    public byte[] getExtend2() {
        return extend2;
    }

    public void setExtend2(byte[] extend2) {
        this.extend2 = extend2;
    }

    public byte[] getExtend3() {
        return extend3;
    }

    public void setExtend3(byte[] extend3) {
        this.extend3 = extend3;
    }

    public int getKeyVersion() {
        return mKeyVersion;
    }

    public void setKeyVersion(int keyVersion) {
        this.mKeyVersion = keyVersion;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        this.mData = data;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("package keyVersion " + mKeyVersion + ",");
        sb.append("package token " + mToken + ",");
        sb.append("package type " + mType + ",");
        // Throws NullPointerException when mData is null, as after the no-argument constructor.
        sb.append("package data len= " + mData.length + ",");
        return sb.toString();
    }

    public byte[] getbytes() throws SecurityKeyException {
        // The cast relies on the factory returning a ProtocolV3Entry for version 3; any other type
        // throws ClassCastException here.
        ProtocolV3Entry entry = (ProtocolV3Entry) CryptoEntryFactory.createEntryByVersion(3);
        entry.setKeyVersion(mKeyVersion);
        entry.setEncryptType(mType);
        entry.setBody(mData);
        entry.setKeyToken(mToken);
        // Null extensions are skipped rather than passed on, so the entry keeps whatever it holds
        // for that slot by default.
        if (extend1 != null) {
            entry.setExtension1(extend1);
        }
        if (extend2 != null) {
            entry.setExtension2(extend2);
        }
        if (extend3 != null) {
            entry.setExtension3(extend3);
        }
        // render runs after every setter, so the bytes read next reflect all fields set above.
        entry.render();
        return entry.getEntryBytes();
    }

    /**
     * Builds the same entry as getbytes except that no body is set, and returns only the rendered
     * header.
     */
    public byte[] getHeaderbytes() throws SecurityKeyException {
        ProtocolV3Entry entry = (ProtocolV3Entry) CryptoEntryFactory.createEntryByVersion(3);
        entry.setKeyVersion(mKeyVersion);
        entry.setEncryptType(mType);
        entry.setKeyToken(mToken);
        if (extend1 != null) {
            entry.setExtension1(extend1);
        }
        if (extend2 != null) {
            entry.setExtension2(extend2);
        }
        if (extend3 != null) {
            entry.setExtension3(extend3);
        }
        entry.render();
        return entry.getHeaderBytes();
    }

    /**
     * Returns the same array reference as getData, so changes made by a caller also change this
     * package.
     */
    public byte[] getCipherData() {
        return mData;
    }

    public static ProtocolPackageV3 buildProtocolPackage(byte[] requestData) throws SecurityKeyException {
        // parseEntry's result is cast the same way, so input of another protocol version fails
        // here with ClassCastException.
        ProtocolV3Entry entry = (ProtocolV3Entry) CryptoEntryFactory.parseEntry(requestData);
        CryptoHeader header = entry.getHeader();
        if (null == header) {
            Logger.error(Constants.TAG, "buildProtocolPackage head is null!");
            // Code 150 marks header problems, used for both a null header and an empty token; 151
            // marks a null body.
            throw new SecurityKeyException(Constants.ERROR_CRYPTO_HEADER, 150);
        }
        String keyToken = header.getKeyToken();
        // TextUtils.isEmpty is true for both null and "", so either is rejected.
        if (TextUtils.isEmpty(keyToken)) {
            Logger.error(Constants.TAG, "buildProtocolPackage packageName is empty!");
            throw new SecurityKeyException(Constants.ERROR_CRYPTO_HEADER, 150);
        }
        byte[] body = entry.getBody();
        if (null == body) {
            Logger.error(Constants.TAG, "buildProtocolPackage body is null!");
            throw new SecurityKeyException(Constants.ERROR_CRYPTO_BODY, 151);
        }

        ProtocolPackageV3 pkg = new ProtocolPackageV3(keyToken, header.getKeyVersion(), header.getEncryptType(), body);
        // Extensions are copied as parsed and may be null; getbytes then skips those, so a
        // parse-and-rebuild leaves absent slots unset.
        pkg.setExtend1(entry.getExtension1());
        pkg.setExtend2(entry.getExtension2());
        pkg.setExtend3(entry.getExtension3());
        return pkg;
    }

    /**
     * 获取当前的CipherMode (通过token判断)
     */
    public int getCipherMode() {
        // Both "jnisgmain@abc" and "jnisgmain_v2@abc" give 3, as in ProtocolPackage. A null token
        // throws NullPointerException.
        if (mToken.startsWith(Constants.SO_TOKEN_PREFIX)) {
            return SecurityKeyCipher.SK_MODE_SOFT;
        } else {
            // A token such as "fixedKey@x" lacks the prefix and lands here.
            return SecurityKeyCipher.SK_MODE_TEE;
        }
    }

}
