/*
 * Owns the single thread that runs the SDK's work, and uploads an app's stored rows. Every post
 * goes through handler(), which starts the thread on first use and again if it died. An upload for
 * an app id is one reused Runnable, so postDelayed can replace it; uploadNow reads the app's
 * config, sends one batch of single rows and one of trace nodes through send, and deletes the sent
 * rows only after the collector answers "1". start must bind the context before uploads can run.
 */
package com.vivo.analytics.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.vivo.analytics.database.SingleDbAdapter;
import com.vivo.analytics.database.TraceDbAdapter;
import com.vivo.analytics.http.BaseHttpService;
import com.vivo.analytics.http.HttpClient;
import com.vivo.analytics.http.SuccessResult;
import com.vivo.analytics.single.SingleTask;
import com.vivo.analytics.storage.ReportManager;
import com.vivo.analytics.trace.TraceData;
import com.vivo.analytics.util.CommonParamsUtil;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report thread, where all the SDK's work runs in order, and the upload of stored events: a
 * batch of at most upSize single events and one of trace events per app, deleted once the
 * collector answered "1".
 */
public final class UploadManager {
    private static final String TAG = "UploadManager";
    /** Every report body is compressed, then encrypted. */
    public static final int FLAGS = BaseHttpService.FLAG_COMPRESS | BaseHttpService.FLAG_ENCRYPT;
    private static final UploadManager INSTANCE = new UploadManager();
    /**
     * One Runnable per app id, reused so removeCallbacks finds the pending one; a new object each
     * time would leave duplicates waiting.
     */
    private final Map<String, Runnable> uploads = new ConcurrentHashMap<String, Runnable>();
    private Handler handler;
    /**
     * Null until start; uploadNow returns at once while it is null.
     */
    private volatile Context context;

    private UploadManager() {
    }

    public static UploadManager getInstance() {
        return INSTANCE;
    }

    /** Binds the SDK's context; work left from an earlier start is dropped. */
    public void start(Context context) {
        this.context = context;
        // Clears every pending task, including a waiting tick and uploads, so nothing from an
        // earlier start runs.
        handler().removeCallbacksAndMessages(null);
    }

    private synchronized Handler handler() {
        // Synchronized so racing callers cannot start two threads; a handler whose thread has died
        // is replaced with a new thread.
        if (handler == null || !handler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread("VivoDataReport");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public Looper getLooper() {
        return handler().getLooper();
    }

    public void post(Runnable task) {
        handler().post(task);
    }

    /** Replaces the same task if it is pending. */
    public void postDelayed(Runnable task, long delayMs) {
        Handler h = handler();
        // Removing first keeps one pending run of a given Runnable; a new call moves it to the new
        // delay, earlier or later.
        h.removeCallbacks(task);
        h.postDelayed(task, delayMs);
    }

    public void upload(String appId) {
        uploadDelayed(appId, 0);
    }

    /** One pending upload per app: a new call replaces the one waiting. */
    public void uploadDelayed(final String appId, long delayMs) {
        Runnable task = uploads.get(appId);
        if (task == null) {
            task = new Runnable() {
                @Override
                public void run() {
                    uploadNow(appId);
                }
            };
            uploads.put(appId, task);
        }
        // upload posts with delay 0, so it replaces a later pending upload and runs after the
        // tasks already queued.
        postDelayed(task, delayMs);
    }

    private void uploadNow(String appId) {
        Context ctx = context;
        if (ctx == null) {
            return;
        }
        ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
        // A restricted network returns without rescheduling; the rows wait for the next tick or
        // upload call.
        if (config.isNetworkRestricted(ctx)) {
            LogUtil.i(TAG, "network restricted, kept for later: " + appId);
            return;
        }
        SingleDbAdapter singles = SingleDbAdapter.getInstance(ctx);
        List<SingleTask> tasks = singles.querySingleTasks(appId, SingleDbAdapter.getQueryStr(appId));
        // A null list means there is nothing to send for this app id.
        if (tasks != null) {
            JSONArray events = new JSONArray();
            StringBuilder ids = new StringBuilder();
            for (SingleTask task : tasks) {
                events.put(toJson(task.getTask()));
                // Row ids are joined with commas, such as "3,7,9", and sent as idList with the
                // batch.
                ids.append(ids.length() == 0 ? "" : ",").append(task.getId());
            }
            // Rows are deleted only after the collector answered "1", and counted under 101; on
            // failure they stay for the next upload.
            if (send(appId, config.getSingleDelayUrl(), events, ids.toString(), false, 101)) {
                for (SingleTask task : tasks) {
                    singles.deleteById(appId, task.getId());
                }
                ReportManager.getInstance().recordDeleted(appId, 101, tasks.size());
            }
        }
        TraceDbAdapter traces = new TraceDbAdapter(ctx);
        // Takes at most upSize trace nodes in a time range from 0 to one ms past now.
        List<? extends TraceData> nodes = traces.getTraceByRange(appId, 0, System.currentTimeMillis() + 1,
                config.getUpSize());
        if (!nodes.isEmpty()) {
            JSONArray events = new JSONArray();
            StringBuilder ids = new StringBuilder();
            for (TraceData node : nodes) {
                events.put(toJson(node.getData(appId)));
                ids.append(ids.length() == 0 ? "" : ",").append(node.getId());
            }
            // Trace nodes follow the same rule under 201; the single batch's result does not
            // affect this one.
            if (send(appId, config.getTraceDelayUrl(), events, ids.toString(), false, 201)) {
                for (TraceData node : nodes) {
                    traces.deleteTraceById(appId, node.getId());
                }
                ReportManager.getInstance().recordDeleted(appId, 201, nodes.size());
            }
        }
    }

    /**
     * Sends events of appId on the calling thread, with the common params and the ids of stored
     * rows (or none); true when the collector answered "1". statType is the statistics event type.
     */
    public boolean send(String appId, String url, JSONArray events, String idList, boolean forceWifi, int statType) {
        // Starts from the common params of appId, then sets the keys this send owns, overwriting
        // any of the same name.
        Map<String, String> params = CommonParamsUtil.create(appId);
        params.put("appId", appId);
        params.put("data", events.toString());
        // data_count is the number of events, such as 3 for a three-row batch.
        params.put("data_count", String.valueOf(events.length()));
        if (idList != null) {
            params.put("idList", idList);
        }
        SuccessResult result = HttpClient.send(appId, context, url, params, FLAGS, forceWifi);
        // No answer, or any answer other than exactly "1", counts as a failure and records
        // nothing.
        if (result == null || !"1".equals(result.getResponse())) {
            LogUtil.i(TAG, "not sent to " + url + ", kept: " + events.length());
            return false;
        }
        ReportManager.getInstance().recordSuccess(appId, statType, events.length());
        // Bytes are 0 on Wi-Fi, so only metered sends add cost.
        ReportManager.getInstance().recordDataCost(appId, statType, result.getBytes());
        return true;
    }

    /** A stored event as JSON, or as its text when it is not JSON. */
    public static Object toJson(String text) {
        // Text that is not JSON is sent as a plain string rather than dropped, and a null text
        // becomes the string "null".
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                LogUtil.e(TAG, "stored event is not JSON: " + text);
            }
        }
        return String.valueOf(text);
    }
}
