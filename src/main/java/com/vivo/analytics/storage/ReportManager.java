/*
 * Counts the SDK's work per app id and turns the counts into events. The record methods write
 * through SelfDataDbAdapter, while submit keeps HTTP problems in memory; loadSelfEvents, called on
 * every tick, gathers both as single events that VivoDataReport then stores and uploads like any
 * other. report sends a config update event through the normal immediate path. init must run
 * first: until then every record method does nothing.
 */
package com.vivo.analytics.storage;

import android.content.Context;

import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's statistics about itself: events created, sent, deleted after sending and failed to
 * store, bytes sent off Wi-Fi (SelfData.db, per app id and event type: 101 single stored, 102
 * single sent at once, 201 trace stored, 202 trace sent at once), and HTTP problems. They go out
 * as events of the SDK's own report id, which itself is not counted.
 */
public final class ReportManager {
    private static final String TAG = "ReportManager";
    /** The report of a config update (ErrorReporter). */
    public static final String CONFIG_EVENT_ID = "00006|065";
    private static final int MAX_HTTP_RECORDS = 50;
    private static final ReportManager INSTANCE = new ReportManager();
    private volatile Context context;
    /**
     * Guarded by this object's lock; replaced rather than cleared when drained.
     */
    private JSONArray httpRecords = new JSONArray();

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        this.context = context;
        // Starts with no HTTP problems, so any kept before a new init are dropped.
        httpRecords = new JSONArray();
    }

    private SelfDataDbAdapter adapter(String appId) {
        Context ctx = context;
        // Null before init and for the SDK's own id, so every record call for "65" does nothing.
        return ctx == null || VivoDataReport.SDK_APP_ID.equals(appId) ? null : SelfDataDbAdapter.getInstance(ctx);
    }

    public void recordAdd(String appId, int eventType, int count) {
        SelfDataDbAdapter adapter = adapter(appId);
        if (adapter != null) {
            adapter.insertCreatedEvent(appId, eventType, count);
        }
    }

    public void recordAddFailure(String appId, int eventType, int count) {
        SelfDataDbAdapter adapter = adapter(appId);
        if (adapter != null) {
            adapter.insertWriteFailedEvent(appId, eventType, count);
        }
    }

    public void recordSuccess(String appId, int eventType, int count) {
        SelfDataDbAdapter adapter = adapter(appId);
        if (adapter != null) {
            adapter.insertSuccessEvent(appId, eventType, count);
        }
    }

    public void recordDeleted(String appId, int eventType, int count) {
        SelfDataDbAdapter adapter = adapter(appId);
        if (adapter != null) {
            adapter.insertDeletedEvent(appId, eventType, count);
        }
    }

    public void recordDataCost(String appId, int eventType, long bytes) {
        SelfDataDbAdapter adapter = adapter(appId);
        if (adapter != null) {
            adapter.insertDataCost(appId, eventType, bytes);
        }
    }

    /** Keeps an HTTP problem for the next statistics report (at most 50 are kept). */
    public synchronized void submit(HttpRecord record) {
        LogUtil.i(TAG, "http record: " + record);
        // Records past the 50th are dropped until loadSelfEvents empties the list; a record whose
        // text is not JSON is logged and dropped.
        if (httpRecords.length() < MAX_HTTP_RECORDS) {
            try {
                httpRecords.put(new JSONObject(record.toString()));
            } catch (JSONException e) {
                LogUtil.e(TAG, e);
            }
        }
    }

    /** Sends a config update report of appId at once. */
    public void report(String appId, Map<String, String> params) {
        // The event id "00006|065" resolves through appIdOf to "65", the SDK's own id, so this
        // report is not counted in the statistics.
        VivoDataReport.getInstance().onSingleImmediateEvent(
                new SingleEvent(CONFIG_EVENT_ID, String.valueOf(System.currentTimeMillis()), "0", params));
    }

    /** The statistics of appId as events, taken out of SelfData.db, and the HTTP problems kept so far. */
    public List<SingleEvent> loadSelfEvents(String appId) {
        List<SingleEvent> events = new ArrayList<SingleEvent>();
        SelfDataDbAdapter adapter = adapter(appId);
        if (adapter != null) {
            events.addAll(adapter.loadSuccessEvents(appId));
            events.addAll(adapter.loadDeletedEvents(appId));
            events.addAll(adapter.loadWriteFailedEvents(appId));
            events.addAll(adapter.loadCreatedEvents(appId));
            events.addAll(adapter.loadDataCostEvents(appId));
        }
        // The HTTP problems go with the first app id loaded after they arrived, even the SDK's own
        // id, whose statistics are otherwise skipped; swapping in a new array sends each problem
        // once.
        synchronized (this) {
            if (httpRecords.length() > 0) {
                events.add(SelfDataDbAdapter.buildHttpErrorEvent(httpRecords));
                httpRecords = new JSONArray();
            }
        }
        return events;
    }
}
