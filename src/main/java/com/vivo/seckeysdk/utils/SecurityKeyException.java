/*
 * Checked exception that carries an int code beside its message. Callers decide on the code, and
 * needUpdateKey picks out the codes after which a key update is worth trying.
 */
package com.vivo.seckeysdk.utils;

/**
 * Error of a key operation: a message and an error code, either one of the SDK's own codes or the
 * code that the native library or the platform keystore answered.
 */
public class SecurityKeyException extends Exception {
    private final int errorCode;

    public SecurityKeyException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public SecurityKeyException(int errorCode) {
        // The message is built from the code, for example "error code 153".
        this("error code " + errorCode, errorCode);
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Whether the keys of the data and of the device differ, so that a key update may help.
     */
    public boolean needUpdateKey() {
        return keyVersionNotMatched(errorCode);
    }

    /**
     * -29: the key version differs from the server's; 153: the key does not match; 155: the update
     * after such a mismatch failed.
     */
    public static boolean keyVersionNotMatched(int errCode) {
        // Static, so the same test works on a raw code without first building an exception.
        return errCode == Constants.ERROR_CODE_KEY_VARSION_DIF || errCode == 153 || errCode == 155;
    }
}
