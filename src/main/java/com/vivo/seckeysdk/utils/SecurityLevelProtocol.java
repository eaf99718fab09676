/*
 * build turns the caller's level text into an immutable pair of modes in steps: URL-safe Base64
 * decode, UTF-8 text, JSON object, then a range check on cipherMode. Every failure along the way
 * ends in the same error 103. resolveCipherMode is the shortcut for callers that need only the
 * number.
 */
package com.vivo.seckeysdk.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.vivo.seckeysdk.SecurityKeyCipher;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The caller's security level: URL-safe Base64 of a JSON object such as
 * {"cipherMode":2,"securityMode":"SDK"}. cipherMode is the requested mode (1 AUTO, 2 TEE, 3 SOFT,
 * 4 SDK); securityMode names the mode of the SDK cipher ("SDK" when left out). An empty level asks
 * for AUTO.
 */
public final class SecurityLevelProtocol {
    private final int cipherMode;
    private final String securityMode;

    private SecurityLevelProtocol(int cipherMode, String securityMode) {
        this.cipherMode = cipherMode;
        this.securityMode = securityMode;
    }

    public int getCipherMode() {
        return cipherMode;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    /**
     * Text that is not such a level, or a mode out of 1-4, throws 103.
     */
    public static SecurityLevelProtocol build(Context context, String level) throws SecurityKeyException {
        if (TextUtils.isEmpty(level)) {
            // Null and "" both count as empty here.
            return new SecurityLevelProtocol(SecurityKeyCipher.SK_MODE_AUTO, "SDK");
        }
        try {
            // Base64.decode throws IllegalArgumentException on bad Base64, and getInt throws
            // JSONException when cipherMode is missing or not a number; the catch below takes
            // both.
            JSONObject json = new JSONObject(new String(Base64.decode(level, Base64.URL_SAFE), StandardCharsets.UTF_8));
            int mode = json.getInt("cipherMode");
            // Example: {"cipherMode":3} gives SOFT with securityMode "SDK", while {"cipherMode":5}
            // parses but fails this check and reaches the throw.
            if (mode >= SecurityKeyCipher.SK_MODE_AUTO && mode <= SecurityKeyCipher.SK_MODE_SDK) {
                return new SecurityLevelProtocol(mode, json.optString("securityMode", "SDK"));
            }
        } catch (IllegalArgumentException | JSONException e) {
            Logger.error(Constants.TAG, "bad security level " + level + ": " + e);
        }
        throw new SecurityKeyException(Constants.ERROR_INVALID_PARAMS, 103);
    }

    public static int resolveCipherMode(Context context, String level) throws SecurityKeyException {
        return build(context, level).getCipherMode();
    }
}
