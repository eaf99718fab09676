/*
 * Sends analytics events through VivoDataReport, either as trace events carrying a category id or
 * as single events stamped with the current time, and each kind is either queued for later or sent
 * at once. The constants give the event ids and the parameter keys that callers put into the
 * params map. Every method silently drops a null or empty event id.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.text.TextUtils;
import android.util.Log;

import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;

import java.util.Map;

public class GameDebugReportHelper {
    private static final String TAG = "GameDebugReportHelper";
    /**
     * 事件ID
     */
    //打开 调试器入口
    public static final String EVENT_DEBUGGER_LAUNCH = "00185|068";
    //打开游戏事件
    public static final String EVENT_DEBUGGER_OPEN_GAME = "00186|068";

    /**
     * 参数的 key值
     */
    //游戏包名
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_IS_CHECK = "is_check";
    public static final String KEY_IS_DEBUG = "is_debug";

    /**
     * Boolean parameter values go in as the strings "1" and "0" because params maps String to
     * String.
     */
    public static final String KEY_TRUE = "1";
    public static final String KEY_FALSE = "0";

    /**
     * 业务埋点 延迟事件
     */
    public static void reportTraceDelayEvent(String eventID,
                                             int categoryid, Map<String, String> params) {
        if (TextUtils.isEmpty(eventID)) {
            return;
        }
        // The category id travels in the TraceEvent, and params are passed through as given.
        TraceEvent event = new TraceEvent(eventID, categoryid, params);
        VivoDataReport.getInstance().onTraceDelayEvent(event);
    }

    /**
     * 业务埋点 立即事件
     */
    public static void reportTraceImediateEvent(String eventID,
                                             int categoryid, Map<String, String> params) {
        if (TextUtils.isEmpty(eventID)) {
            return;
        }
        TraceEvent event = new TraceEvent(eventID, categoryid, params);
        VivoDataReport.getInstance().onTraceImediateEvent(event);
    }
    /***
     * 业务埋点 延迟事件
     * **/
    public static void reportSingleDelayEvent(String eventID,
                                              Map<String, String> params) {
        if (TextUtils.isEmpty(eventID)) {
            return;
        }
        // The timestamp is the current epoch milliseconds as a decimal string, and the third
        // argument is left empty.
        SingleEvent event = new SingleEvent(eventID,
                Long.toString(System.currentTimeMillis()), "", params);
        VivoDataReport.getInstance().onSingleDelayEvent(event);
    }

    /***
     * 业务埋点 立即事件
     * **/
    public static void reportSingleImmediateEvent(String eventID,
                                                  Map<String, String> params) {
        if (TextUtils.isEmpty(eventID)) {
            return;
        }
        SingleEvent event = new SingleEvent(eventID,
                Long.toString(System.currentTimeMillis()), "", params);
        // Only this immediate single-event path catches and logs exceptions; the other three let
        // exceptions from the reporter reach the caller.
        try {
            VivoDataReport.getInstance().onSingleImmediateEvent(event);
        } catch (Exception e) {
            Log.d(TAG, "reportSingleImmediateEvent:", e);
        }
    }

}
