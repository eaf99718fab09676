/*
 * Thin wrapper: the constructor takes the SecurityKeyCipher instance for the context, and
 * aesEncryptBinary passes data to it. Each SecurityKeyException is turned into a JVQException with
 * the same message and code.
 */
package com.vivo.security;

import android.content.Context;

import com.vivo.seckeysdk.SecurityKeyCipher;
import com.vivo.seckeysdk.utils.SecurityKeyException;

/**
 * The data report's name for the security key SDK's AES: its calls run through SecurityKeyCipher.
 */
public class VivoSecurityCipher {
    private final SecurityKeyCipher cipher;

    public VivoSecurityCipher(Context context) {
        cipher = SecurityKeyCipher.getInstance(context);
    }

    /**
     * The AES package of the data (SecurityKeyCipher.aesEncrypt), longer than the data.
     */
    public byte[] aesEncryptBinary(byte[] data) throws JVQException {
        // A null instance from getInstance makes every call fail with code 1000 instead of a
        // NullPointerException.
        if (cipher == null) {
            throw new JVQException("init failed!", 1000);
        }
        try {
            return cipher.aesEncrypt(data);
        } catch (SecurityKeyException e) {
            throw new JVQException(e.getMessage(), e.getErrorCode());
        }
    }

    public static String getVersion() {
        return SecurityKeyCipher.SDK_VERSION;
    }
}
