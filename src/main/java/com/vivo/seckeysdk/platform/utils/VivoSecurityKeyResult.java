/*
 * A mutable holder of one keystore result, with public fields. The no-argument constructor leaves
 * resultCode at -1, arrays and id null, keyVersion 0 and needUpdateKey false.
 */
package com.vivo.seckeysdk.platform.utils;

/**
 * The keystore's answer to one operation, copied from the platform's own result class. resultCode
 * 0 is success; an answer made without the keystore (rejected input) keeps -1.
 */
public class VivoSecurityKeyResult {
    public int resultCode = -1;
    public byte[] operateData;
    public int keyVersion;
    public String uniqueId;
    /**
     * The hash of the app's signing key, the platform's publicKeyHash.
     */
    public byte[] appSignHash;
    public boolean needUpdateKey;

    public VivoSecurityKeyResult() {
    }

    /**
     * publicKeyHash is stored as appSignHash. Arrays are kept as given.
     */
    public VivoSecurityKeyResult(int resultCode, byte[] operateData, int keyVersion, String uniqueId,
                                 byte[] publicKeyHash, boolean needUpdateKey) {
        this.resultCode = resultCode;
        this.operateData = operateData;
        this.keyVersion = keyVersion;
        this.uniqueId = uniqueId;
        this.appSignHash = publicKeyHash;
        this.needUpdateKey = needUpdateKey;
    }
}
