/*
 * Opens the trace database, whose fixed queue tables are made once when the file is first created
 * and whose per-app trace tables are made later by createTraceTable. create returns a new helper
 * on every call, and release closes the one it is called on. isSpaceAvailable tells callers
 * whether the files directory still has room to store.
 */
package com.vivo.analytics.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DataReportDB.db: one table of trace nodes per app id (model), created on demand by
 * TraceDbAdapter.initTraceTable, and the queue tables of TableName.
 */
final class TraceDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "DataReportDB.db";
    /** Below this many free bytes nothing more is stored. */
    private static final long MIN_FREE_BYTES = 1024 * 1024;

    enum TableName {
        EVENTS("events");

        private final String name;

        TableName(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    private final Context context;

    private TraceDbHelper(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    static TraceDbHelper create(Context context) {
        return new TraceDbHelper(context);
    }

    static String getTableName(String model) {
        // Model "68" gives trace_68.
        return "trace_" + model;
    }

    /** created_at is in ms and numeric; parent_id is -1 for a root node. */
    static void createTraceTable(SQLiteDatabase db, String model) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName(model) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "data TEXT, created_at INTEGER, parent_id INTEGER DEFAULT -1, type INTEGER, origin_type INTEGER)");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (TableName table : TableName.values()) {
            // Runs only when the database file is first created, making one table per TableName
            // entry, here "events".
            db.execSQL("CREATE TABLE " + table.getName()
                    + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, created_at INTEGER)");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Closes the database; the next call opens it again. */
    void release() {
        close();
    }

    boolean isSpaceAvailable() {
        // The threshold is 1,048,576 bytes, so 900 KB of usable space returns false.
        return context.getFilesDir().getUsableSpace() >= MIN_FREE_BYTES;
    }
}
