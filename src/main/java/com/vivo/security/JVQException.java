/*
 * Checked exception that keeps an int code beside its message, so the AES wrapper can pass on the
 * code of a failed SDK call.
 */
package com.vivo.security;

/**
 * Error of VivoSecurityCipher, with the security key SDK's error code.
 */
public class JVQException extends Exception {
    private final int errorCode;

    public JVQException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
