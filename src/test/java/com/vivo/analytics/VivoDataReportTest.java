/*
 * Robolectric tests that run the data report SDK end to end against the stub DataReportServer,
 * then read back what the stub received and what the SDK left in its SQLite files. The SDK's work
 * runs on the UploadManager looper, so tests move time by hand. drain runs only tasks that are
 * already due, while idleFor moves the looper clock forward and also runs delayed uploads. Most
 * tests call start first, let server config and uploads happen, then check request counts per path
 * and row counts per table.
 */
package com.vivo.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vivo.analytics.database.TraceDbAdapter;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.storage.ReportManager;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.upload.UploadManager;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.DataReportServer;
import stubs.DataReportServer.Received;
import stubs.Hosts;

@RunWith(RobolectricTestRunner.class)
public class VivoDataReportTest {
    private static final String SINGLE_DB = "SingleEventDB.db";
    private static final String TRACE_DB = "DataReportDB.db";
    private Application app;
    private DataReportServer collector;
    private final VivoDataReport report = VivoDataReport.getInstance();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Hosts.install(app);
        collector = DataReportServer.get();
    }

    /** init, then the three seconds after which the SDK starts its work. */
    private void start() {
        report.init(app);
        idleFor(Duration.ofSeconds(3));
    }

    /**
     * ShadowLooper.idleFor advances the looper's clock by time and runs every task that falls due
     * in that span, delayed ones included.
     */
    private static void idleFor(Duration time) {
        shadowOf(UploadManager.getInstance().getLooper()).idleFor(time);
    }

    private static void drain() {
        // idle runs only tasks that are already due and does not move the clock, so uploads posted
        // with a delay stay pending.
        shadowOf(UploadManager.getInstance().getLooper()).idle();
    }

    /** Uploads of the host app (68) at path. */
    private List<Received> at(String path) {
        List<Received> received = collector.receivedAt(path);
        // Self-statistics of the SDK's own app id arrive at the same paths, so they are dropped
        // here.
        received.removeIf(r -> !"68".equals(r.appId()));
        return received;
    }

    private long rows(String db, String table) {
        // Flags 0 is OPEN_READWRITE without CREATE_IF_NECESSARY, so a missing file throws instead
        // of being created. queryNumEntries throws on a missing table, so a count of 0 also proves
        // that the table exists.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(app.getDatabasePath(db).getPath(), null, 0)) {
            return DatabaseUtils.queryNumEntries(database, table);
        }
    }

    private void network(int type, boolean connected) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // From now on, the shadow's active network is what ConnectivityManager answers to the SDK.
        // Availability stays true, while the connected and state values follow the flag.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    private static SingleEvent single(String id, Map<String, String> params) {
        // The time field is the current milliseconds as text; params may be null.
        return new SingleEvent(id, String.valueOf(System.currentTimeMillis()), "", params);
    }

    private int delayTime() {
        // Read from the config the SDK loaded, so waits follow whatever delay the server config
        // gave.
        return ReportConfigManager.getInstance().getConfig("68").getDelayTime();
    }

    @Test
    public void initFetchesConfigsPreparesTablesAndArmsUploads() {
        start();
        List<Received> configs = collector.receivedAt(DataReportServer.CONFIG);
        // One config request per app id, the host app's first.
        assertEquals(2, configs.size());
        assertEquals("68", configs.get(0).appId());
        assertEquals("65", configs.get(1).appId());
        // Both tables exist after start and are empty.
        assertEquals(0, rows(SINGLE_DB, "single_event_68"));
        assertEquals(0, rows(TRACE_DB, "trace_68"));

        report.onSingleDelayEvent(single("00185|068", null));
        drain();
        // Right after sending, the delayed upload is armed but not yet due, so drain sends
        // nothing; moving the clock by the delay sends one batch.
        assertTrue(at(DataReportServer.SINGLE_DELAY).isEmpty());
        idleFor(Duration.ofMillis(delayTime()));
        assertEquals(1, at(DataReportServer.SINGLE_DELAY).size());
    }

    @Test
    public void singleImmediateEventIsSentAtOnce() {
        start();
        report.onSingleImmediateEvent(single("00185|068", Map.of("package", "com.example.game")));
        drain();
        List<Received> sent = at(DataReportServer.SINGLE_IMD);
        assertEquals(1, sent.size());
        assertEquals(1, sent.get(0).count());
        // pkgName carries the host app's package name, not the "package" value in the event's
        // params.
        assertEquals(app.getPackageName(), sent.get(0).params.get("pkgName"));
        // Immediate events are not stored once they are sent.
        assertEquals(0, rows(SINGLE_DB, "single_event_68"));
    }

    @Test
    public void singleDelayEventIsStored() {
        start();
        report.onSingleDelayEvent(single("00186|068", Map.of("is_debug", "1")));
        drain();
        assertTrue(at(DataReportServer.SINGLE_IMD).isEmpty());
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(SINGLE_DB).getPath(), null, 0);
             Cursor row = db.rawQuery("select single_task, origin_type from single_event_68", null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).contains("\"eventId\":\"00186|068\""));
            // The stored task is the event as JSON, and origin_type records that it came in as a
            // delay event.
            assertEquals(VivoDataReport.ORIGIN_DELAY, row.getInt(1));
        }
    }

    @Test
    public void traceDelayEventIsStored() {
        start();
        report.onTraceDelayEvent(new TraceEvent("00187|068", 3, Map.of("step", "1")));
        drain();
        assertTrue(at(DataReportServer.TRACE_IMD).isEmpty());
        assertEquals(1, rows(TRACE_DB, "trace_68"));
    }

    @Test
    public void traceImmediateEventIsSentAtOnce() {
        start();
        report.onTraceImediateEvent(new TraceEvent("00187|068", 3, null));
        drain();
        assertEquals(1, at(DataReportServer.TRACE_IMD).size());
        assertEquals(0, rows(TRACE_DB, "trace_68"));
    }

    @Test
    public void storedEventsGoOutInBatchesAndAreDeleted() {
        start();
        for (int i = 0; i < 3; i++) {
            report.onSingleDelayEvent(single("00185|068", null));
        }
        report.onTraceDelayEvent(new TraceEvent("00187|068", 1, null));
        report.onTraceDelayEvent(new TraceEvent("00188|068", 1, null));
        idleFor(Duration.ofMillis(delayTime()));
        List<Received> singles = at(DataReportServer.SINGLE_DELAY);
        assertEquals(1, singles.size());
        assertEquals(3, singles.get(0).count());
        // The expected ids run from newest to oldest of the three stored rows.
        assertEquals("3,2,1", singles.get(0).ids());
        assertEquals(2, at(DataReportServer.TRACE_DELAY).get(0).count());
        // Rows are deleted in both databases once their batch is uploaded.
        assertEquals(0, rows(SINGLE_DB, "single_event_68"));
        assertEquals(0, rows(TRACE_DB, "trace_68"));
    }

    @Test
    public void serverConfigIsApplied() {
        // The configured immediate URL points at the stub with a via=config marker, so the test
        // can tell it apart from the default URL.
        String imd = "https://127.0.0.1:" + collector.port() + DataReportServer.SINGLE_IMD + "?via=config";
        collector.setConfig("68", "{\"blackList\":\"00190|068\",\"change\":\"00185|068-0\",\"paramForbid\":\"imei\","
                + "\"upSize\":2,\"singleImd\":\"" + imd + "\"}");
        start();
        ReportConfig config = ReportConfigManager.getInstance().getConfig("68");
        assertEquals(2, config.getUpSize());
        assertEquals(imd, config.getSingleImdUrl());

        report.onSingleImmediateEvent(single("00190|068", null));
        report.onSingleImmediateEvent(single("00186|068", null));
        report.onSingleImmediateEvent(single("00185|068", Map.of("imei", "123", "package", "p")));
        drain();
        List<Received> sent = at(DataReportServer.SINGLE_IMD);
        // Of the three immediate events only 00186 goes out. 00190 is black-listed, and the change
        // entry sends 00185 to storage, where paramForbid strips its imei param.
        assertEquals(1, sent.size());
        assertEquals("config", sent.get(0).params.get("via"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(SINGLE_DB).getPath(), null, 0);
             Cursor row = db.rawQuery("select single_task from single_event_68", null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).contains("00185|068"));
            assertFalse(row.getString(0).contains("imei"));
        }

        report.onSingleDelayEvent(single("00191|068", null));
        drain();
        // The new delay event makes two stored rows, which reaches upSize 2, so a batch of 2 goes
        // out without waiting for the delay.
        assertEquals(2, at(DataReportServer.SINGLE_DELAY).get(0).count());
    }

    @Test
    public void forbiddenAppSendsAndStoresNothing() {
        // forbid turns off both sending and storing for the app.
        collector.setConfig("68", "{\"forbid\":\"1\"}");
        start();
        report.onSingleImmediateEvent(single("00185|068", null));
        report.onTraceDelayEvent(new TraceEvent("00187|068", 1, null));
        drain();
        assertTrue(at(DataReportServer.SINGLE_IMD).isEmpty());
        assertEquals(0, rows(TRACE_DB, "trace_68"));
    }

    @Test
    public void selfStatisticsAreReported() {
        start();
        report.onSingleImmediateEvent(single("00185|068", null));
        report.onSingleDelayEvent(single("00186|068", null));
        drain();
        // One immediate and one delay event leave one row in each self-statistics table.
        assertEquals(1, rows("SelfData.db", "success_event"));
        assertEquals(1, rows("SelfData.db", "created_event"));

        idleFor(Duration.ofMillis(delayTime()));
        List<Received> self = collector.receivedAt(DataReportServer.SINGLE_DELAY);
        self.removeIf(r -> !VivoDataReport.SDK_APP_ID.equals(r.appId()));
        assertEquals(1, self.size());
        assertTrue(self.get(0).count() >= 2);
        // created_event is emptied once the SDK's own batch is sent.
        assertEquals(0, rows("SelfData.db", "created_event"));
    }

    @Test
    public void expiredAndOverfullRowsArePrunedWhenAnAppIsSetUp() {
        long now = System.currentTimeMillis();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(SINGLE_DB), null)) {
            for (String table : new String[]{"single_event_70", "single_event_71"}) {
                db.execSQL("create table " + table + " (_id integer primary key autoincrement, single_task text, "
                        + "single_event_type integer, single_time integer, data_size integer, origin_type integer)");
            }
            ContentValues row = new ContentValues();
            row.put("single_task", "{}");
            row.put("single_event_type", 0);
            // One second past DATA_EXPIRATION_DEFAULT, so this row counts as expired; the next row
            // is fresh.
            row.put("single_time", now - ReportConfig.DATA_EXPIRATION_DEFAULT - 1000L);
            db.insert("single_event_70", null, row);
            row.put("single_time", now);
            db.insert("single_event_70", null, row);
            // The recursive CTE counts from 1 to 3000 and inserts one fresh row per number into
            // app 71's table.
            db.execSQL("with recursive n(i) as (select 1 union all select i + 1 from n where i < 3000) insert into "
                    + "single_event_71 (single_task, single_event_type, single_time) select '{}', 0, " + now + " from n");
        }
        start();
        report.onSingleDelayEvent(single("00001|070", null));
        report.onSingleDelayEvent(single("00001|071", null));
        drain();
        // App 70 has 2 rows, loses 1 expired row and gains the new event, leaving 2. App 71 ends
        // with only the new event, so all 3000 old rows were removed before it was added.
        assertEquals(2, rows(SINGLE_DB, "single_event_70"));
        assertEquals(1, rows(SINGLE_DB, "single_event_71"));
    }

    @Test
    public void batchHoldsAtMostUpSizeEvents() {
        collector.setConfig("68", "{\"upSize\":2,\"delayNetType\":1}");
        start();
        // With delayNetType 1, the three delay events sent while on a mobile network are not
        // uploaded, even after drain.
        network(ConnectivityManager.TYPE_MOBILE, true);
        for (int i = 0; i < 3; i++) {
            report.onSingleDelayEvent(single("00185|068", null));
        }
        drain();
        assertTrue(at(DataReportServer.SINGLE_DELAY).isEmpty());

        network(ConnectivityManager.TYPE_WIFI, true);
        UploadManager.getInstance().upload("68");
        drain();
        List<Received> batches = at(DataReportServer.SINGLE_DELAY);
        assertEquals(1, batches.size());
        // On wifi, the explicit upload sends a single batch capped at upSize 2, leaving the third
        // row stored.
        assertEquals(2, batches.get(0).count());
        assertEquals(1, rows(SINGLE_DB, "single_event_68"));
    }

    @Test
    public void eventsThatCannotBeSentStayStored() {
        collector.setConfig("68", "{\"netType\":1}");
        start();
        network(ConnectivityManager.TYPE_MOBILE, true);
        report.onSingleImmediateEvent(single("00185|068", null));
        network(ConnectivityManager.TYPE_WIFI, false);
        report.onTraceImediateEvent(new TraceEvent("00187|068", 1, null));
        drain();
        assertTrue(at(DataReportServer.SINGLE_IMD).isEmpty());
        // With netType 1, the immediate event sent on mobile and the trace event sent with no
        // connection are both kept as stored rows.
        assertEquals(1, rows(SINGLE_DB, "single_event_68"));
        assertEquals(1, rows(TRACE_DB, "trace_68"));

        network(ConnectivityManager.TYPE_WIFI, true);
        // The stub now answers "0" to uploads. The single row goes out but is not deleted, so the
        // SDK does not take that answer as accepted.
        collector.uploadAnswer = "0";
        UploadManager.getInstance().upload("68");
        drain();
        assertEquals(1, at(DataReportServer.SINGLE_DELAY).size());
        assertEquals(1, rows(SINGLE_DB, "single_event_68"));
        assertEquals(1, rows(TRACE_DB, "trace_68"));
    }

    @Test
    public void configIsAskedOncePerIntervalAndReappliedWhenRegistered() {
        collector.setConfig("68", "{\"upSize\":7,\"interval\":30}");
        start();
        // Clears the stub's log so that only requests caused by the calls below show up.
        collector.received.clear();
        ReportConfigManager manager = ReportConfigManager.getInstance();
        manager.syncConfigFromServer(app, "68");
        drain();
        // A second sync inside the configured interval sends no request.
        assertTrue(collector.received.isEmpty());
        manager.registerConfig(app, "68");
        // registerConfig applies the stored config again, so upSize is still 7.
        assertEquals(7, manager.getConfig("68").getUpSize());
    }

    @Test
    public void traceBatchWithARowThatCannotBeInsertedStoresNothing() {
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(TRACE_DB), null)) {
            // data is unique here, so the second of two events with the same data cannot be
            // inserted.
            db.execSQL("create table trace_72 (_id integer primary key autoincrement, data text unique, "
                    + "created_at integer, parent_id integer default -1, type integer, origin_type integer)");
        }
        List<TraceEvent> batch = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            TraceEvent event = new TraceEvent("00187|072", 1, null);
            event.setData("{\"eventId\":\"00187|072\"}");
            batch.add(event);
        }
        // The whole batch is rolled back: addTraceData answers 0 and the table keeps 0 rows, not
        // 1.
        assertEquals(0, new TraceDbAdapter(app).addTraceData("72", batch));
        assertEquals(0, rows(TRACE_DB, "trace_72"));
    }

    @Test
    public void selfStatisticsRecordedWhileLoadingAreCountedOnce() throws Exception {
        start();
        ReportManager manager = ReportManager.getInstance();
        // This first load takes away what start recorded, so only the 200 additions below are
        // counted.
        manager.loadSelfEvents("68");
        int added = 200;
        Thread recorder = new Thread(() -> {
            for (int i = 0; i < added; i++) {
                manager.recordAdd("68", 101, 1);
            }
        });
        // An array so the lambda can add to it. Only the loader writes it, and the join makes
        // those writes visible to the assertion.
        int[] counted = {0};
        // The loader keeps loading while the recorder runs and once more after it ends. If loading
        // and recording do not race, every addition is loaded exactly once; a lost or doubled
        // addition moves the sum away from 200.
        Thread loader = new Thread(() -> {
            while (recorder.isAlive()) {
                counted[0] += createdCount(manager.loadSelfEvents("68"));
            }
            counted[0] += createdCount(manager.loadSelfEvents("68"));
        });
        // Daemon threads do not keep the JVM alive if they hang, and the 60 s join plus the
        // isAlive check turns a hang into a test failure.
        recorder.setDaemon(true);
        loader.setDaemon(true);
        recorder.start();
        loader.start();
        loader.join(60_000);
        assertFalse(loader.isAlive());
        assertEquals(added, counted[0]);
    }

    /**
     * One loaded list may hold several such events, so their event_count values are summed rather
     * than the events counted.
     */
    private static int createdCount(List<SingleEvent> events) {
        int count = 0;
        for (SingleEvent event : events) {
            if ("00004|065".equals(event.getEventId())) {
                count += Integer.parseInt(event.getParams().get("event_count"));
            }
        }
        return count;
    }
}
