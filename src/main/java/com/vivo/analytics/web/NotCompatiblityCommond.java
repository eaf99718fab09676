/*
 * Handles a function that the page asked for but this SDK does not offer: doParser reads the
 * callback name, then doExcute routes the error to the page or to the local handler.
 */
package com.vivo.analytics.web;

import android.content.Context;

import org.json.JSONObject;

/**
 * The command for a function that this SDK does not offer: it calls the page's function named by
 * the "callback" parameter, or reports the error locally when there is none.
 */
final class NotCompatiblityCommond extends BaseReportCommand {
    private String callback;

    NotCompatiblityCommond(Context context, OnCommandExcuteCallback callback) {
        super(context, callback, true);
    }

    @Override
    protected void doParser(JSONObject parameters) {
        // optString with a null fallback leaves the field null when the page sent no callback.
        callback = parameters.optString("callback", null);
    }

    @Override
    protected void doExcute() {
        // An empty callback name is treated like none, so the error is handled locally.
        if (callback != null && callback.length() > 0) {
            mOnCommandExcuteCallback.catchErrorByWeb(callback);
        } else {
            mOnCommandExcuteCallback.catchErrorByLocal();
        }
    }
}
