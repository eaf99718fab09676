/*
 * The immutable outcome that KeyFetchTask.call returns. On success it holds keys with a null
 * error; on failure it holds null keys with the error.
 */
package com.vivo.seckeysdk.platform.utils;

import com.vivo.seckeysdk.utils.SecurityKeyException;

/**
 * What a key fetch brought: the key blob, or the error.
 */
public final class KeyFetchResult {
    private final byte[] keys;
    private final SecurityKeyException error;

    public KeyFetchResult(byte[] keys, SecurityKeyException error) {
        this.keys = keys;
        this.error = error;
    }

    /**
     * Success is judged by the error alone, not by whether keys are present.
     */
    public boolean isSuccess() {
        return error == null;
    }

    public SecurityKeyException getError() {
        return error;
    }

    public byte[] getKeys() {
        return keys;
    }
}
