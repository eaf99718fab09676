/*
 * An OkHttp interceptor that passes the same request down the chain again after each IOException.
 * It returns the first response that arrives.
 */
package com.vivo.hybrid.game.debugger.utils.dm.utils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends a request again when it fails with an IOException, up to maxRetry tries in all.
 */
public class RetryIntercepter implements Interceptor {
    private final int mMaxRetry;

    public RetryIntercepter(int maxRetry) {
        mMaxRetry = maxRetry;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        IOException last = null;
        for (int i = 0; i < mMaxRetry; i++) {
            try {
                return chain.proceed(chain.request());
            } catch (IOException e) {
                last = e;
            }
        }
        // With maxRetry 0 or below, no attempt is made and a fresh IOException is thrown.
        // Otherwise the last attempt's exception is rethrown.
        throw last != null ? last : new IOException("no try");
    }
}
