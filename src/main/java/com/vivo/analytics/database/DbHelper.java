/*
 * Opens the single event database through one shared helper and creates a table per app id on
 * demand, named by getTableName. The schema has no fixed tables, so onCreate and onUpgrade do
 * nothing and a table exists only once createTable ran for its id; clearAllData finds the tables
 * by their prefix.
 */
package com.vivo.analytics.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vivo.analytics.util.LogUtil;

/**
 * SingleEventDB.db: one table of stored single events per app id, created on demand by
 * SingleDbAdapter.initSingleData.
 */
final class DbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "SingleEventDB.db";
    private static final String TABLE_PREFIX = "single_event_";
    private static DbHelper sInstance;

    private DbHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    /**
     * Synchronized so two threads cannot build two helpers for the same file; the first context
     * passed is the one kept.
     */
    static synchronized DbHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbHelper(context);
        }
        return sInstance;
    }

    /** App ids are digits, so the table name gets a prefix. */
    static String getTableName(String appId) {
        // App id "68" gives single_event_68.
        return TABLE_PREFIX + appId;
    }

    /** single_time is in ms and numeric, as the queries compare it with numbers. */
    static void createTable(SQLiteDatabase db, String appId) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName(appId) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "single_task TEXT, single_event_type INTEGER, single_time INTEGER, data_size INTEGER, "
                + "origin_type INTEGER)");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Empties the table of every app id. */
    void clearAllData() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Only tables named with the prefix are looked up, and their rows are deleted while
            // the tables stay.
            cursor = db.rawQuery("select name from sqlite_master where type = 'table' and name like ?",
                    new String[]{TABLE_PREFIX + "%"});
            while (cursor.moveToNext()) {
                db.delete(cursor.getString(0), null, null);
            }
        } catch (Exception e) {
            LogUtil.e("DbHelper", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Closing ends the shared connection; the next getWritableDatabase opens it again.
            close();
        }
    }
}
