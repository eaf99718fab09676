/*
 * Reading goes through buildProtocolPackage, which lets CryptoEntryFactory parse the bytes, checks
 * header, token and body, and copies token, key version, encrypt type and body into a new package.
 * Writing goes through render, which builds a fresh version 1 entry from the same four fields on
 * every call. A package read from another version is therefore written back as version 1.
 * getCipherMode picks the mode from the token prefix alone.
 */
package com.vivo.seckeysdk.utils;

import android.text.TextUtils;

import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.protocol.CryptoEntry;
import com.vivo.seckeysdk.protocol.CryptoEntryFactory;
import com.vivo.seckeysdk.protocol.CryptoHeader;
import com.vivo.seckeysdk.protocol.ProtocolV1Entry;

/**
 * The version 1 package of AES, RSA and sign results: key token, key version, package type and
 * the data (see ProtocolV1Entry for the layout). ProtocolPackageV3 is its twin for fixed-key AES.
 */
public class ProtocolPackage {
    private String mToken;
    private int mKeyVersion;
    private int mType;
    /**
     * Kept as given; getData and getCipherData both answer this same array.
     */
    private byte[] mData;

    /**
     * data may be null for a header without a body.
     */
    public ProtocolPackage(String token, int keyVersion, int type, byte[] data) {
        mToken = token;
        mKeyVersion = keyVersion;
        mType = type;
        mData = data;
    }

    public int getKeyVersion() {
        return mKeyVersion;
    }

    public int getType() {
        return mType;
    }

    public byte[] getData() {
        return mData;
    }

    public byte[] getCipherData() {
        return mData;
    }

    public String getToken() {
        return mToken;
    }

    public byte[] getbytes() throws SecurityKeyException {
        return render(mData).getEntryBytes();
    }

    public byte[] getHeaderbytes() throws SecurityKeyException {
        return render(null).getHeaderBytes();
    }

    private ProtocolV1Entry render(byte[] body) throws SecurityKeyException {
        // The cast holds only because the factory answers a ProtocolV1Entry for version 1. The
        // setters must run before render, which builds the bytes from them.
        ProtocolV1Entry entry = (ProtocolV1Entry) CryptoEntryFactory.createEntryByVersion(1);
        entry.setKeyToken(mToken);
        entry.setKeyVersion(mKeyVersion);
        entry.setEncryptType(mType);
        entry.setBody(body);
        entry.render();
        return entry;
    }

    /**
     * Reads a package of any protocol version. A missing header or token throws 150, a missing
     * body 151.
     */
    public static ProtocolPackage buildProtocolPackage(byte[] requestData) throws SecurityKeyException {
        // A null input fails with 102 before the parser sees it.
        if (requestData == null) {
            throw new SecurityKeyException(Constants.ERROR_INVALID_PARAMS, 102);
        }
        CryptoEntry entry = CryptoEntryFactory.parseEntry(requestData);
        CryptoHeader header = entry.getHeader();
        // The header check comes first, so input that lacks both header and body fails with 150,
        // not 151.
        if (header == null || TextUtils.isEmpty(header.getKeyToken())) {
            Logger.error(Constants.TAG, "buildProtocolPackage header or token is empty!");
            throw new SecurityKeyException(Constants.ERROR_CRYPTO_HEADER, 150);
        }
        if (entry.getBody() == null) {
            Logger.error(Constants.TAG, "buildProtocolPackage body is null!");
            throw new SecurityKeyException(Constants.ERROR_CRYPTO_BODY, 151);
        }
        return new ProtocolPackage(header.getKeyToken(), header.getKeyVersion(), header.getEncryptType(),
                entry.getBody());
    }

    /**
     * 3 (SOFT) for the tokens of the soft and SDK keys, both "jnisgmain@" and "jnisgmain_v2@",
     * otherwise 2 (TEE).
     */
    public int getCipherMode() {
        // A null token gives TEE (2).
        return mToken != null && mToken.startsWith(Constants.SO_TOKEN_PREFIX)
                ? SecurityKeyCipher.SK_MODE_SOFT : SecurityKeyCipher.SK_MODE_TEE;
    }

    /**
     * Describes a key version for the log: 0 means that no key is there.
     */
    public static String kv2EnvStr(int keyVersion) {
        // Example: 3 gives "key version 3"; 0, which CipherConfigure.getKeyVersion also answers
        // for an unknown key type, gives "no key".
        return keyVersion == 0 ? "no key" : "key version " + keyVersion;
    }

    @Override
    public String toString() {
        // Only the data length is shown, never the bytes; it is 0 when data is null.
        return "package keyVersion " + mKeyVersion + ", token " + mToken + ", type " + mType
                + ", data len= " + (mData == null ? 0 : mData.length);
    }
}
