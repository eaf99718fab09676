/*
 * Base for commands that page script invokes. parse turns an optional JSON parameter string into
 * fields through the subclass's doParser, then queues the command's execution on the main looper
 * of the given context. The callback is kept so subclasses can report errors locally or back to
 * the page.
 */
package com.vivo.analytics.web;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import org.json.JSONObject;

import vivo.util.VLog;

public abstract class BaseReportCommand {

    protected Context mContext;
    /**
     * Package-private so subclasses and helpers in this package can signal errors through it.
     */
    final OnCommandExcuteCallback mOnCommandExcuteCallback;
    private final Handler mHandler;
    private final boolean mNotCompatibility;
    private static final String TAG = "BaseReportCommand";

    BaseReportCommand(Context context, OnCommandExcuteCallback onCommandExcuteCallback) {
        this(context, onCommandExcuteCallback, false);
    }

    BaseReportCommand(Context context, OnCommandExcuteCallback onCommandExcuteCallback, boolean notCompatibility) {
        mContext = context;
        mNotCompatibility = notCompatibility;
        // Bound to the main looper, so execution lands on the UI thread no matter which thread
        // calls parse.
        mHandler = new Handler(mContext.getMainLooper());
        mOnCommandExcuteCallback = onCommandExcuteCallback;
    }

    public void parse(String parameters) throws Exception {
        // Null or empty input skips doParser entirely, so the subclass executes with its default
        // field values.
        if (TextUtils.isEmpty(parameters)) {
            excute();
            VLog.d(TAG, "doParse, parameters is null");
            return;
        } else {
            // Text that is not a JSON object throws here and propagates before anything is queued,
            // so that command never executes.
            JSONObject json = new JSONObject(parameters);
            doParser(json);
            excute();
        }
    }

    protected abstract void doParser(JSONObject parameters);

    // Runs doExcute on the main thread
    private void excute() {
        mHandler.post(new ExecuteRunnable(this));
    }

    protected abstract void doExcute();

    public interface OnCommandExcuteCallback {
        void catchErrorByLocal();
        void catchErrorByWeb(String function);
        void showWebErrorMsg(String error);
    }
}
