package com.vivo.services.cipher.utils;

/**
 * Stand-in for the result class of the vivo ROM's key service (API above 27), which the security
 * key SDK reads: the fields it copies. The stand-in keystore (stubs.SecurityKeystore) fills them.
 */
public class VivoSecurityKeyResult {
    public int resultCode;
    public byte[] operateData;
    public int keyVersion;
    public String uniqueId;
    public byte[] publicKeyHash;
    public boolean needUpdateKey;
}
