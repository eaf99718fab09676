/*
 * Plain static fields and a mode setter that the rest of the SDK reads. CipherConfigure.loadConfig
 * reads securityMode when the cipher starts, so the mode must be set before then; a null mode
 * leaves the cipher in SDK mode.
 */
package com.vivo.seckeysdk.utils;

/**
 * Process-wide settings of the SDK.
 */
public final class SDKCipherConfig {
    /**
     * Whether a key server's answer is used again for the same request, for at most
     * cacheResponseMaxTime ms.
     */
    public static boolean cacheUpdateKeyResponse = false;
    /**
     * One minute, in milliseconds.
     */
    public static long cacheResponseMaxTime = 60 * 1000L;

    /**
     * The key server that keys are fetched from when no business server is given. No address is
     * built in: the app sets it.
     */
    public static String keyServerUrl = null;

    private static String securityMode = null;

    private SDKCipherConfig() {
    }

    /**
     * The mode name ("AUTO", "TEE", "SOFT" or "SDK") that the SDK cipher takes when it starts.
     */
    public static void setSecurityMode(String mode) {
        securityMode = mode;
    }

    public static String getSecurityMode() {
        return securityMode;
    }
}
