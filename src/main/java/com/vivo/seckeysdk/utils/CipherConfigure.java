/*
 * Mutable holder that the cipher's init fills through setters and that later code reads. Only two
 * reads derive anything: getKeyVersion unpacks one byte of the packed version for a key type, and
 * loadConfig turns the mode name held by SDKCipherConfig into a mode number. Because of that,
 * SDKCipherConfig must be set before loadConfig runs.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;

import com.vivo.seckeysdk.SecurityKeyCipher;

import java.util.Arrays;

/**
 * State of the SDK cipher, filled by its init: the device id (EId), the native library's packed
 * key versions (one byte a key type: 1 in bits 0-7, 2 in bits 8-15, 4 in bits 16-23), the unique
 * id that the library answers as its key hash, the mode and the package token.
 */
public class CipherConfigure {
    /**
     * Order matters: a name's index plus one is its mode number, AUTO 1 up to SDK 4.
     */
    private static final String[] MODE_NAMES = {"AUTO", "TEE", "SOFT", "SDK"};

    private Context context;
    private String eId;
    private int keyVersion;
    private String uniqueId;
    private String packageName;
    /**
     * Stays SDK until loadConfig or setCipherMode replaces it.
     */
    private int cipherMode = SecurityKeyCipher.SK_MODE_SDK;
    private String token;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getEId() {
        return eId;
    }

    public void setEId(String eId) {
        this.eId = eId;
    }

    public void setKeyVersion(int keyVersion) {
        this.keyVersion = keyVersion;
    }

    /**
     * Example: with 0x030201 stored, type 1 gives 1, type 2 gives 2 and type 4 gives 3; any other
     * type, such as 3, gives 0.
     */
    public int getKeyVersion(int keyType) {
        switch (keyType) {
            case 1:
                return keyVersion & 0xFF;
            case 2:
                return (keyVersion >> 8) & 0xFF;
            case 4:
                return (keyVersion >> 16) & 0xFF;
            default:
                return 0;
        }
    }

    /**
     * The hex hash that the library answers to GET_UNIQUE_ID: it is this app's unique id.
     */
    public void setPubKeyHash(String hash) {
        uniqueId = hash;
    }

    public String getUniqueId() {
        // Before setPubKeyHash, or after it was given null, the text "Unknown" is answered, never
        // null.
        return uniqueId == null ? "Unknown" : uniqueId;
    }

    /**
     * Takes the mode that SDKCipherConfig names; SDK (4) when it names none.
     */
    public void loadConfig() {
        // asList(...).indexOf compares with equals and accepts null, so an unset mode gives -1 and
        // falls back to SDK; "TEE" gives index 1 and mode 2, while lower-case "tee" matches
        // nothing and also falls back to SDK.
        int index = Arrays.asList(MODE_NAMES).indexOf(SDKCipherConfig.getSecurityMode());
        cipherMode = index < 0 ? SecurityKeyCipher.SK_MODE_SDK : index + 1;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getCipherMode() {
        return cipherMode;
    }

    public void setCipherMode(int cipherMode) {
        this.cipherMode = cipherMode;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
