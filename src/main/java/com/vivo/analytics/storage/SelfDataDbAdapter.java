/*
 * Keeps per-app counters of internal event outcomes in SelfData.db and turns them into summary
 * events for upload. Callers record outcomes by inserting one row per counted event, or one row
 * per nonzero data cost. The load methods read the rows for each of five fixed event type codes,
 * collapse each type into one SingleEvent carrying the row count, and delete those rows. One
 * process-wide instance wraps the shared SelfDataDbHelper. Each insert and load closes the helper
 * when it finishes, so every call reopens the database.
 */
package com.vivo.analytics.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.util.AppInfoUtil;
import com.vivo.analytics.util.DbPathUtil;
import com.vivo.analytics.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class SelfDataDbAdapter {
    /**
     * Guards the lazy creation of instance.
     */
    private static final Object LOCK = new Object();
    private static final String TAG = "SelfDataDbAdapter";
    private static SelfDataDbAdapter instance;
    private final SelfDataDbHelper dbHelper;

    static void initialize() {
    }

    private SelfDataDbAdapter(Context context) {
        LogUtil.i(TAG, "SelfDataDbAdapter() enter ");
        this.dbHelper = SelfDataDbHelper.getInstance(context);
    }

    public static SelfDataDbAdapter getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                // The database file is prepared before the adapter exists, and the helper is given
                // the context returned by getDatabaseContext instead of the caller's.
                DbPathUtil.prepareDatabase(context, "SelfData.db");
                instance = new SelfDataDbAdapter(DbPathUtil.getDatabaseContext(context));
            }
            return instance;
        }
    }

    final void insertSuccessEvent(String appId, int eventType, int count) {
        // Writes one row per counted event, so a count of 3 inserts three identical rows.
        insertEvents(appId, "success_event", eventType, count);
    }

    final void insertDeletedEvent(String appId, int eventType, int count) {
        insertEvents(appId, "deleted_event", eventType, count);
    }

    final void insertWriteFailedEvent(String appId, int eventType, int count) {
        insertEvents(appId, "write_failed_event", eventType, count);
    }

    final void insertCreatedEvent(String appId, int eventType, int count) {
        insertEvents(appId, "created_event", eventType, count);
    }

    final synchronized void insertDataCost(String appId, int eventType, long cost) {
        // A zero cost stores nothing; any other value, negative included, is stored and later
        // summed.
        if (cost == 0) {
            return;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put(SelfDataDbHelper.COLUMN_APP_ID, appId);
        contentValues.put(SelfDataDbHelper.COLUMN_EVENT_TYPE, eventType);
        contentValues.put(SelfDataDbHelper.COLUMN_DATA_COST, cost);
        try {
            this.dbHelper.getWritableDatabase().insert(SelfDataDbHelper.TABLE_DATA_COST, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeDatabase();
        }
    }

    /**
     * Queries the five type codes in this fixed order and skips types with no rows, so the list
     * holds 0 to 5 events. Reading also deletes the rows, so a second call right after returns
     * only rows inserted in between.
     */
    final synchronized List<SingleEvent> loadSuccessEvents(String appId) {
        List<SingleEvent> events = new ArrayList<>();
        addIfNotNull(events, queryEvent(appId, "success_event", 102));
        addIfNotNull(events, queryEvent(appId, "success_event", 101));
        addIfNotNull(events, queryEvent(appId, "success_event", 202));
        addIfNotNull(events, queryEvent(appId, "success_event", 201));
        addIfNotNull(events, queryEvent(appId, "success_event", 301));
        return events;
    }

    final synchronized List<SingleEvent> loadDeletedEvents(String appId) {
        List<SingleEvent> events = new ArrayList<>();
        addIfNotNull(events, queryEvent(appId, "deleted_event", 102));
        addIfNotNull(events, queryEvent(appId, "deleted_event", 101));
        addIfNotNull(events, queryEvent(appId, "deleted_event", 202));
        addIfNotNull(events, queryEvent(appId, "deleted_event", 201));
        addIfNotNull(events, queryEvent(appId, "deleted_event", 301));
        return events;
    }

    final synchronized List<SingleEvent> loadWriteFailedEvents(String appId) {
        List<SingleEvent> events = new ArrayList<>();
        addIfNotNull(events, queryEvent(appId, "write_failed_event", 102));
        addIfNotNull(events, queryEvent(appId, "write_failed_event", 101));
        addIfNotNull(events, queryEvent(appId, "write_failed_event", 202));
        addIfNotNull(events, queryEvent(appId, "write_failed_event", 201));
        addIfNotNull(events, queryEvent(appId, "write_failed_event", 301));
        return events;
    }

    final synchronized List<SingleEvent> loadCreatedEvents(String appId) {
        List<SingleEvent> events = new ArrayList<>();
        addIfNotNull(events, queryEvent(appId, "created_event", 102));
        addIfNotNull(events, queryEvent(appId, "created_event", 101));
        addIfNotNull(events, queryEvent(appId, "created_event", 202));
        addIfNotNull(events, queryEvent(appId, "created_event", 201));
        addIfNotNull(events, queryEvent(appId, "created_event", 301));
        return events;
    }

    /**
     * Reads the data_cost table, where queryEvent also sums the stored costs for each type.
     */
    final synchronized List<SingleEvent> loadDataCostEvents(String appId) {
        List<SingleEvent> events = new ArrayList<>();
        addIfNotNull(events, queryEvent(appId, "data_cost", 102));
        addIfNotNull(events, queryEvent(appId, "data_cost", 101));
        addIfNotNull(events, queryEvent(appId, "data_cost", 202));
        addIfNotNull(events, queryEvent(appId, "data_cost", 201));
        addIfNotNull(events, queryEvent(appId, "data_cost", 301));
        return events;
    }

    private static void addIfNotNull(List<SingleEvent> list, SingleEvent singleEvent) {
        if (singleEvent != null) {
            list.add(singleEvent);
        }
    }

    private synchronized void insertEvents(String appId, String table, int eventType, int count) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(SelfDataDbHelper.COLUMN_APP_ID, appId);
        contentValues.put(SelfDataDbHelper.COLUMN_EVENT_TYPE, eventType);
        SQLiteDatabase database = null;
        try {
            database = this.dbHelper.getWritableDatabase();
            // All count inserts share one transaction and are committed together; a count of 0 or
            // below commits an empty transaction.
            database.beginTransaction();
            for (int index = 0; index < count; index++) {
                database.insert(table, null, contentValues);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            endTransactionSafely(database);
            closeDatabase();
            throw throwable;
        }
        // Commits if setTransactionSuccessful was reached; after a caught Exception it rolls back
        // instead.
        endTransactionSafely(database);
        closeDatabase();
    }

    // Collapses all rows of one event type into a single event and removes them from the table.
    private SingleEvent queryEvent(String appId, String table, int eventType) {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        SingleEvent singleEvent = null;
        try {
            database = this.dbHelper.getReadableDatabase();
            // The event type is placed into the SQL as a number while appId is bound as an
            // argument; String.valueOf turns a null appId into the text null.
            cursor = database.rawQuery("select * from " + table + " where " + SelfDataDbHelper.COLUMN_EVENT_TYPE + " = " + eventType + " AND " + SelfDataDbHelper.COLUMN_APP_ID + " = ?", new String[]{String.valueOf(appId)});
            // No matching rows gives null, which addIfNotNull skips.
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
                return null;
            }
            Map<String, String> params = new HashMap<>();
            params.put(SelfDataDbHelper.COLUMN_EVENT_TYPE, String.valueOf(eventType));
            params.put(SelfDataDbHelper.COLUMN_APP_ID, appId);
            params.put(SelfDataDbHelper.COLUMN_APP_VERSION, AppInfoUtil.getAppVersion(appId));
            // The count is the number of matched rows; three success rows of type 101 give
            // event_count 3.
            params.put(SelfDataDbHelper.COLUMN_EVENT_COUNT, String.valueOf(cursor.getCount()));
            // Only data_cost rows carry a cost column, and their costs are added up; rows of 100
            // and 250 give data_cost 350.
            if (table.equals(SelfDataDbHelper.TABLE_DATA_COST)) {
                long totalCost = 0;
                do {
                    totalCost += cursor.getLong(cursor.getColumnIndex(SelfDataDbHelper.COLUMN_DATA_COST));
                } while (cursor.moveToNext());
                params.put(SelfDataDbHelper.COLUMN_DATA_COST, String.valueOf(totalCost));
            }
            String eventTypeCode = eventTypeCode(table);
            // A table with no code gives a null event, but its rows are still deleted below.
            singleEvent = !TextUtils.isEmpty(eventTypeCode) ? new SingleEvent(eventTypeCode, String.valueOf(System.currentTimeMillis()), "0", params) : null;
            // Deletion runs after the rows are counted, so each row is reported at most once.
            database.execSQL(" delete from " + table + " where " + SelfDataDbHelper.COLUMN_EVENT_TYPE + " = " + eventType + " AND " + SelfDataDbHelper.COLUMN_APP_ID + " = ?", new Object[]{String.valueOf(appId)});
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
            return singleEvent;
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
            return singleEvent;
        } catch (Throwable throwable) {
            if (cursor != null) {
                cursor.close();
            }
            closeDatabase();
            throw throwable;
        }
    }

    final synchronized List<SingleEvent> loadEmptyEvents() {
        return new ArrayList<>();
    }

    /**
     * Wraps an array of HTTP error records into one event holding the array text and its length,
     * so two records give http_error_count 2; a null array gives null.
     */
    static SingleEvent buildHttpErrorEvent(JSONArray errors) {
        if (errors != null) {
            Map<String, String> params = new HashMap<>(1);
            params.put(SelfDataDbHelper.COLUMN_HTTP_ERROR_PARAMS, errors.toString());
            params.put(SelfDataDbHelper.COLUMN_HTTP_ERROR_COUNT, String.valueOf(errors.length()));
            return new SingleEvent("00009|065", String.valueOf(System.currentTimeMillis()), "0", params);
        }
        return null;
    }

    /**
     * Maps a table name to an index and then to an event code; an unknown table gives an empty
     * string, which queryEvent treats as no event.
     */
    private static String eventTypeCode(String table) {
        int index;
        switch (table) {
            case "write_failed_event":
                index = 2;
                break;
            case "deleted_event":
                index = 1;
                break;
            case "data_cost":
                index = 4;
                break;
            case "success_event":
                index = 0;
                break;
            case "created_event":
                index = 3;
                break;
            default:
                index = -1;
                break;
        }
        switch (index) {
            case 0:
                return "00001|065";
            case 1:
                return "00002|065";
            case 2:
                return "00003|065";
            case 3:
                return "00004|065";
            case 4:
                return "00005|065";
            default:
                return "";
        }
    }

    /**
     * Closes the shared helper and its open database; the next getWritableDatabase or
     * getReadableDatabase call opens the file again.
     */
    private void closeDatabase() {
        try {
            this.dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The database is null when opening it threw before any transaction began, and then there is
     * nothing to end.
     */
    private static void endTransactionSafely(SQLiteDatabase database) {
        if (database != null) {
            try {
                database.endTransaction();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the four count tables in one transaction; data_cost rows are left as they are.
     */
    private void clearAllEvents() {
        SQLiteDatabase database = null;
        try {
            database = this.dbHelper.getWritableDatabase();
            database.beginTransaction();
            database.execSQL(" DELETE FROM success_event");
            database.execSQL(" DELETE FROM deleted_event");
            database.execSQL(" DELETE FROM write_failed_event");
            database.execSQL(" DELETE FROM created_event");
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            endTransactionSafely(database);
            closeDatabase();
            throw throwable;
        }
        endTransactionSafely(database);
        closeDatabase();
    }

    /**
     * Same as clearAllEvents but only for rows whose app_id matches; a null appId matches rows
     * storing the text null.
     */
    private void clearEventsForApp(String appId) {
        SQLiteDatabase database = null;
        Object[] args = new Object[]{String.valueOf(appId)};
        try {
            database = this.dbHelper.getWritableDatabase();
            database.beginTransaction();
            database.execSQL(" DELETE FROM success_event where app_id = ?", args);
            database.execSQL(" DELETE FROM deleted_event where app_id = ?", args);
            database.execSQL(" DELETE FROM write_failed_event where app_id = ?", args);
            database.execSQL(" DELETE FROM created_event where app_id = ?", args);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            endTransactionSafely(database);
            closeDatabase();
            throw throwable;
        }
        endTransactionSafely(database);
        closeDatabase();
    }
}
