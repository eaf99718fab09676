/*
 * Takes events from the app, works out which app id each belongs to, and handles it on the report
 * thread under that app's config. init binds the application context, and three seconds later
 * start sets up the host and SDK ids and runs the first tick; tick then repeats, storing
 * statistics and uploading each set-up app's tables. handleSingle and handleTrace share one path:
 * appIdOf, then acceptingConfig (which sets up a new id and trims params), then an immediate send
 * or a stored row. The apps set is shared state: each id is set up once until init empties it.
 */
package com.vivo.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.database.SingleDbAdapter;
import com.vivo.analytics.database.TraceDbAdapter;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.storage.ReportManager;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.upload.UploadManager;
import com.vivo.analytics.util.AppIdUtil;
import com.vivo.analytics.util.CommonParamsUtil;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * The data report SDK. An event id reads "<event>|<appId>" ("00185|068" is event 00185 of app 68);
 * each app id has its own config, tables and uploads. An event is sent at once (type 1) or stored
 * and sent in batches (type 0); the server's config can move an event to the other type, drop it
 * (blackList, forbid) or drop params (paramForbid). An immediate event that cannot be sent is
 * stored. All the work runs on the report thread, so no call blocks its caller.
 */
public final class VivoDataReport {
    private static final String TAG = "VivoDataReport";
    /** The SDK's own report id: its statistics and config reports go out under it. */
    public static final String SDK_APP_ID = "65";
    /** Where a stored event came from: a delayed event, or an immediate one that was not sent. */
    public static final int ORIGIN_DELAY = 1;
    public static final int ORIGIN_IMMEDIATE = 2;
    private static final VivoDataReport INSTANCE = new VivoDataReport();
    /**
     * The app ids set up so far; add returning true is what lets setUp do its one-time work.
     */
    private final Set<String> apps = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Null until init; the post methods drop events while it is null, and init compares against it
     * to ignore a repeated call.
     */
    private volatile Context context;
    /**
     * Kept as fields so postDelayed can remove a pending run of the same object before posting
     * again, leaving at most one start and one tick waiting.
     */
    private final Runnable startTask = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };
    private final Runnable tickTask = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    private VivoDataReport() {
    }

    public static VivoDataReport getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the SDK for the application; a second call for the same application does nothing.
     * Three seconds later, off the app's start, the host app (manifest meta-data
     * com.vivo.analytics.AppId) and the SDK's own id get their config (fetched from the server),
     * their tables (pruned), and the first upload, which then repeats every delay time.
     */
    public void init(Context ctx) {
        if (ctx == null) {
            return;
        }
        // Falls back to ctx itself when it has no application context.
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // The check and the assignment share one lock, so two racing calls for the same
        // application do the setup once.
        synchronized (this) {
            if (app == context) {
                return;
            }
            context = app;
        }
        // A new application starts with no app ids, so each is set up again against the new
        // context.
        apps.clear();
        CommonParamsUtil.init(app);
        ReportManager.getInstance().init(app);
        // start drops work left from an earlier init, including a pending tick; the delayed start
        // is posted after it so it is not removed.
        UploadManager.getInstance().start(app);
        UploadManager.getInstance().postDelayed(startTask, ReportConfig.TIME_3S);
    }

    public void onSingleImmediateEvent(SingleEvent event) {
        postSingle(event, ReportConfig.TYPE_IMMEDIATE);
    }

    public void onSingleDelayEvent(SingleEvent event) {
        postSingle(event, ReportConfig.TYPE_DELAY);
    }

    public void onTraceImediateEvent(TraceEvent event) {
        postTrace(event, ReportConfig.TYPE_IMMEDIATE);
    }

    public void onTraceDelayEvent(TraceEvent event) {
        postTrace(event, ReportConfig.TYPE_DELAY);
    }

    /**
     * Only the null checks run on the caller; all config and database work runs on the report
     * thread, in posting order.
     */
    private void postSingle(final SingleEvent event, final int type) {
        if (event == null || context == null) {
            LogUtil.e(TAG, "no event, or init was not called");
            return;
        }
        UploadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                handleSingle(event, type);
            }
        });
    }

    private void postTrace(final TraceEvent event, final int type) {
        if (event == null || context == null) {
            LogUtil.e(TAG, "no event, or init was not called");
            return;
        }
        UploadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                handleTrace(event, type);
            }
        });
    }

    /**
     * Sets up the host id before the SDK's own id, then ticks at once; with no host id only the
     * SDK id is set up.
     */
    private void start() {
        String host = AppIdUtil.getDefaultAppId();
        if (!TextUtils.isEmpty(host)) {
            setUp(host);
        }
        setUp(SDK_APP_ID);
        tick();
    }

    /** Stores the statistics, uploads every app's stored events, and comes back after the delay time. */
    private void tick() {
        // Copied first: handleSingle below calls setUp, which may add to apps, and iterating the
        // synchronized set itself would then fail.
        List<String> ids = new ArrayList<String>(apps);
        for (String appId : ids) {
            // Statistics pass the same config rules as app events and are stored as delayed rows
            // under the app id their own event id names.
            for (SingleEvent event : ReportManager.getInstance().loadSelfEvents(appId)) {
                handleSingle(event, ReportConfig.TYPE_DELAY);
            }
        }
        // Uploads are only posted here and run after this tick returns, so the rows just stored
        // can be in their batches.
        for (String appId : ids) {
            UploadManager.getInstance().upload(appId);
        }
        // The next tick is timed by the host app's delay time, for every app id.
        ReportConfig host = ReportConfigManager.getInstance().getConfig(AppIdUtil.getDefaultAppId());
        UploadManager.getInstance().postDelayed(tickTask, host.getDelayTime());
    }

    /** The first event of an app id registers its config, fetches it and prepares its tables. */
    private ReportConfig setUp(String appId) {
        ReportConfigManager manager = ReportConfigManager.getInstance();
        // add is true only for an id not yet set up, so a repeated id skips registration, table
        // setup and the server fetch.
        if (apps.add(appId)) {
            manager.registerConfig(context, appId);
            SingleDbAdapter.getInstance(context).initSingleData(appId);
            new TraceDbAdapter(context).initTraceTable(appId);
            manager.syncConfigFromServer(context, appId);
        }
        return manager.getConfig(appId);
    }

    /** The number after the last '|' of the event id without leading zeros; else the host app's id. */
    private static String appIdOf(String eventId) {
        // For "00185|068" the tail "068" parses to 68 and returns "68"; "00185|" yields an empty
        // id that acceptingConfig rejects; a null id or one with no bar falls back to the host
        // app.
        int bar = eventId == null ? -1 : eventId.lastIndexOf('|');
        if (bar < 0) {
            return AppIdUtil.getDefaultAppId();
        }
        String id = eventId.substring(bar + 1);
        try {
            return String.valueOf(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return id;
        }
    }

    /** The set-up config of appId, or null when there is no app id or the config drops the event. */
    private ReportConfig acceptingConfig(String appId, String eventId, Map<String, String> params) {
        if (TextUtils.isEmpty(appId)) {
            LogUtil.e(TAG, "no app id for " + eventId);
            return null;
        }
        ReportConfig config = setUp(appId);
        return accepts(config, eventId, params) ? config : null;
    }

    /** False when the app's events are forbidden or this one is blacklisted; drops forbidden params. */
    private static boolean accepts(ReportConfig config, String eventId, Map<String, String> params) {
        // Forbid and blacklist are checked first, so a dropped event's params are left alone.
        if (config.isForbid() || config.isEventBlacklisted(eventId)) {
            LogUtil.i(TAG, "dropped by the config: " + eventId);
            return false;
        }
        // Removal goes through the iterator, since removing from the map while looping its key set
        // would throw; the map is the event's own copy, so the trimmed params are what is sent or
        // stored.
        Iterator<String> names = params.keySet().iterator();
        while (names.hasNext()) {
            if (config.isParamForbidden(names.next())) {
                names.remove();
            }
        }
        return true;
    }

    private void handleSingle(SingleEvent event, int defType) {
        String appId = appIdOf(event.getEventId());
        ReportConfig config = acceptingConfig(appId, event.getEventId(), event.getParams());
        if (config == null) {
            return;
        }
        int origin = ORIGIN_DELAY;
        // The config's type for this event wins over defType, so an event posted as immediate may
        // go straight to the table and the reverse.
        if (config.getEventType(event.getEventId(), defType) == ReportConfig.TYPE_IMMEDIATE) {
            JSONArray one = new JSONArray().put(event.toJson());
            // No idList, as the event has no row yet; true means the collector answered "1" and
            // nothing is stored.
            if (UploadManager.getInstance().send(appId, config.getSingleImdUrl(), one, null, true, 102)) {
                return;
            }
            origin = ORIGIN_IMMEDIATE;
        }
        String task = event.toString();
        // Rows always get the delayed type, so a failed immediate event leaves with the next
        // batch; data_size is the UTF-8 byte count, so ten ASCII characters and one "é" give 12.
        SingleDbAdapter.getInstance(context).addReportTasks(appId, task, ReportConfig.TYPE_DELAY, origin,
                task.getBytes(Charset.forName("UTF-8")).length);
    }

    private void handleTrace(TraceEvent event, int defType) {
        String appId = appIdOf(event.getEventId());
        ReportConfig config = acceptingConfig(appId, event.getEventId(), event.getParams());
        if (config == null) {
            return;
        }
        event.setOriginType(ORIGIN_DELAY);
        if (config.getEventType(event.getEventId(), defType) == ReportConfig.TYPE_IMMEDIATE) {
            // A new event has no stored text, so getData builds its JSON from its fields.
            JSONArray one = new JSONArray().put(UploadManager.toJson(event.getData(appId)));
            if (UploadManager.getInstance().send(appId, config.getTraceImdUrl(), one, null, true, 202)) {
                return;
            }
            event.setOriginType(ORIGIN_IMMEDIATE);
        }
        TraceDbAdapter traces = new TraceDbAdapter(context);
        // Only rows actually inserted are counted as created, under trace type 201.
        int count = traces.addTraceData(appId, Collections.singletonList(event));
        if (count > 0) {
            ReportManager.getInstance().recordAdd(appId, 201, count);
        }
        // Both checks use the count after this insert: with an upSize of 50, every event that
        // leaves 50 or more rows asks for an upload, and uploadDelayed keeps at most one waiting.
        int stored = traces.getTraceCount(appId);
        if (stored >= config.getUpSize()) {
            UploadManager.getInstance().upload(appId);
        }
        if (stored >= config.getMaxSize()) {
            // At maxSize the table goes back through initTraceTable, the same call setUp uses to
            // prepare it.
            traces.initTraceTable(appId);
        }
    }
}
