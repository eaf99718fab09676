/*
 * Records which of the two callbacks ran during one sendReport, for HttpClient to read afterwards;
 * each field stays null unless its callback set it.
 */
package com.vivo.analytics.http;

import android.content.Context;

/** One request: keeps the outcome of sendReport. */
final class HttpService extends BaseHttpService {
    SuccessResult success;
    ErrorResult error;

    HttpService(Context context) {
        super(context);
    }

    @Override
    protected void onSuccess(SuccessResult result) {
        success = result;
    }

    @Override
    protected void onFailure(ErrorResult errorResult) {
        error = errorResult;
    }
}
