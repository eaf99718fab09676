package com.vivo.services.cipher.utils;

import stubs.SecurityKeystore;

/**
 * Stand-in for the vivo ROM's key service entry point (API above 27), which the security key SDK
 * creates and calls by reflection. stubs.SecurityKeystore does the work.
 */
public class SecurityKeyProxy {
    public VivoSecurityKeyResult vivoSecurityKeyOperate(int wrappingKeyIndex, int operateType, int encryptType,
            int keyFlag, String packageName, int padding, String unused, String publicKey, byte[] input) {
        return SecurityKeystore.operate(wrappingKeyIndex, operateType, encryptType, keyFlag, packageName, padding,
                publicKey, input);
    }

    public String vivoKeystoreGetUniqueID() {
        return SecurityKeystore.uniqueId();
    }
}
