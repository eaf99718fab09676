/*
 * Defines the SelfData.db schema and opens it through SQLiteOpenHelper as a process-wide
 * singleton. When the database is first created it builds five tables that share an _id key,
 * app_id and event_type, and data_cost also holds an integer cost. Each row is one counted
 * occurrence, which SelfDataDbAdapter later groups and deletes. The upgrade hook commits an empty
 * transaction, and the downgrade hook drops http_exception_event if it exists.
 */
package com.vivo.analytics.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vivo.analytics.util.LogUtil;

public final class SelfDataDbHelper extends SQLiteOpenHelper {
    static final String COLUMN_APP_VERSION = "app_version";
    static final String COLUMN_DATA_COST = "data_cost";
    static final String COLUMN_EVENT_COUNT = "event_count";
    static final String COLUMN_EVENT_TYPE = "event_type";
    static final String COLUMN_HTTP_ERROR_COUNT = "http_error_count";
    static final String COLUMN_HTTP_ERROR_PARAMS = "http_error_params";
    static final String COLUMN_APP_ID = "app_id";
    static final String DB_NAME = "SelfData.db";
    static final String TABLE_CREATED = "created_event";
    static final String TABLE_DATA_COST = "data_cost";
    static final String TABLE_DELETED = "deleted_event";
    static final String TABLE_HTTP_EXCEPTION = "http_exception_event";
    private static final String TAG = "SelfDataDbHelper";
    static final String TABLE_SUCCESS = "success_event";
    static final String TABLE_WRITE_FAILED = "write_failed_event";
    private static final String COLUMN_ID = "_id";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file: a lower stored version
     * triggers onUpgrade and a higher one triggers onDowngrade.
     */
    private static final int DB_VERSION = 1;
    private static SelfDataDbHelper instance;

    /**
     * The static synchronized method and the inner block lock the same class monitor; the first
     * caller's context is the one kept for the singleton.
     */
    public static synchronized SelfDataDbHelper getInstance(Context context) {
        SelfDataDbHelper selfDataDbHelper;
        synchronized (SelfDataDbHelper.class) {
            if (instance == null) {
                instance = new SelfDataDbHelper(context);
            }
            selfDataDbHelper = instance;
        }
        return selfDataDbHelper;
    }

    private SelfDataDbHelper(Context context) {
        // The database is opened lazily on the first getWritableDatabase or getReadableDatabase
        // call, not here.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        // Runs only when the file has no schema yet, creating the five tables in one pass.
        createTable(database, TABLE_SUCCESS);
        createTable(database, TABLE_DELETED);
        createTable(database, TABLE_WRITE_FAILED);
        createTable(database, TABLE_CREATED);
        createTable(database, TABLE_DATA_COST);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only an empty transaction is committed, so existing tables and rows are kept across an
        // upgrade.
        database.beginTransaction();
        try {
            database.setTransactionSuccessful();
        } catch (Exception e) {
            LogUtil.e(TAG, "onUpgrade() exception!!!", e);
        } finally {
            if (database != null) {
                try {
                    database.endTransaction();
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    private static void createTable(SQLiteDatabase database, String table) {
        if (database != null) {
            // Dropping first means createTable leaves an empty table even if one with this name
            // already exists.
            database.execSQL("DROP TABLE IF EXISTS " + table);
            // data_cost gets (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, event_type
            // INTEGER, data_cost INTEGER); the other tables have the same columns without
            // data_cost.
            database.execSQL(table.equals(TABLE_DATA_COST) ? "CREATE TABLE " + table + " ( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_APP_ID + " TEXT , " + COLUMN_EVENT_TYPE + " INTEGER , " + COLUMN_DATA_COST + " INTEGER );" : "CREATE TABLE " + table + " ( " + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_APP_ID + " TEXT , " + COLUMN_EVENT_TYPE + " INTEGER );");
        }
    }

    /**
     * Performs the same drop as onDowngrade: failures are printed, and the transaction is still
     * ended.
     */
    private static void dropHttpExceptionTable(SQLiteDatabase database) {
        if (database != null) {
            database.beginTransaction();
            try {
                database.execSQL("DROP TABLE IF EXISTS http_exception_event");
                database.setTransactionSuccessful();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                try {
                    database.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public final void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (database != null) {
            database.beginTransaction();
            try {
                // Only this table is dropped; the five count tables and their rows are kept.
                database.execSQL("DROP TABLE IF EXISTS http_exception_event");
                database.setTransactionSuccessful();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            } finally {
                try {
                    database.endTransaction();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
