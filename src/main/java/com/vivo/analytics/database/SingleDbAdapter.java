/*
 * Stores analytics events per app id, one SQLite table each, and feeds them to the uploader. A
 * single instance is created under LOCK after the database file is prepared. It keeps an in-memory
 * row count per app in tableCounts. Inserts bump that count, while deletes and trims re-read it
 * with COUNT(*), and those counts decide when UploadManager is asked to upload. The static
 * getQueryStr methods only build SELECT text, which callers then pass to querySingleTasks. Each
 * database method closes the helper in its finally block, so no connection is held between calls.
 */
package com.vivo.analytics.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.vivo.analytics.VivoDataReport;
import com.vivo.analytics.single.SingleTask;
import com.vivo.analytics.storage.ReportManager;
import com.vivo.analytics.trace.TraceConfig;
import com.vivo.analytics.upload.UploadManager;
import com.vivo.analytics.util.DbPathUtil;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.analytics.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import vivo.util.VLog;

public final class SingleDbAdapter {

    private static final String TAG = "SingleDbApdater";
    /**
     * Guards only the creation of sInstance; the instance methods themselves take no lock.
     */
    private static final Object LOCK = new Object();

    /**
     * 300000 ms, five minutes: the delay used when a non-SDK app's count is at or above its upload
     * size after a delete.
     */
    private static final long UPLOAD_DELAY_LONG_MS = 5 * 1000 * 60;
    /**
     * Ten seconds, used after every delete for the SDK's own app id, whatever the row count.
     */
    private static final long UPLOAD_DELAY_SHORT_MS = 10000;
    private final DbHelper dbHelper;
    /**
     * Cached row count per app id. Keys that are absent read as 0 through getDbCount, so the cache
     * has to be refreshed from the table whenever rows change outside the insert path.
     */
    private Map<String, Integer>tableCounts;
    private static SingleDbAdapter sInstance;

    private SingleDbAdapter(Context context) {
        LogUtil.i("SingleDbApdater","SingleDbApdater() enter " );
        dbHelper = DbHelper.getInstance(context);
        tableCounts = new HashMap<String, Integer>();
    }

    public static SingleDbAdapter getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                // The file is prepared before the adapter is built, so the helper is created
                // against the database context. Later calls skip both steps and reuse the
                // instance, whatever context they pass.
                DbPathUtil.prepareDatabase(context, "SingleEventDB.db");
                sInstance = new SingleDbAdapter((DbPathUtil.getDatabaseContext(context)));
            }

            return sInstance;
        }
    }


    /**
     * Creates the app's table if needed, trims it in two stages and then resyncs the cached count.
     * It is called directly and from addReportTasks when the count reaches maxSize.
     */
    public final void initSingleData(String appId) {
        LogUtil.i(TAG, "initSingleDBData：" + appId);
        ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
        // Cutoff for expiry: with a current time of 1,000,000 ms and an expiration of 100,000 ms,
        // rows with single_time at or below 900,000 are deleted.
        long pastTime = System.currentTimeMillis() - config.getDataExpiration();
        String tableName;

        tableName = DbHelper.getTableName(appId);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
                if (!tableExists(db, tableName)) {
                    DbHelper.createTable(db, appId);
                }

                db.delete(tableName, "single_time <= ? ",
                        new String[]{String.valueOf(pastTime)});
                // Clear the table once it holds the maximum number of rows
                String sql = "delete  from " + tableName + " where ( select count(*) from "+tableName+" ) >= "
                        + ReportConfigManager.getInstance().getConfig(appId).getMaxSize();
                // Runs after the expiry delete, so only the rows still left are counted. The
                // subquery compares the whole table's count, so either every row goes or none
                // does; with maxSize 500 and 500 rows left, all 500 are removed.
                db.execSQL(sql);
                // Needed because both deletes bypass the cached count.
                refreshSingleCount(appId);

        } catch (Exception e) {
            VLog.e(TAG, e.toString());
        } finally {
            closeDb();
        }

    }

    private void initSession(String appId, TraceConfig traceConfig) {
        VLog.i(TAG, "initSession: " + appId);
        // Session rows go through the same insert path, with origin type 11 and data size 0;
        // addReportTasks skips the add statistics for session events.
        addReportTasks(appId, traceConfig.buildSessionTask(appId), ReportConfig.TYPE_SESSION, 11, 0);
    }

    private static boolean tableExists(SQLiteDatabase db, String tableName) {
        return SQLiteUtils.tableExists(db, tableName);
    }

    /**
     * Inserts one event row stamped with the current time, bumps the cached count, and may trigger
     * an upload or a trim. Returns false only when the table is missing, or when an exception
     * comes before the row is written.
     */
    public final boolean addReportTasks(String appId, String tasks, int eventType, int originType,int dataSize) {
        LogUtil.i(TAG, "addReportTasks:" + appId);
        boolean isSuccess = true;
        boolean inserted = false;

        try {
            String tableName = DbHelper.getTableName(appId);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            if (!tableExists(db, tableName)) {
                LogUtil.i(TAG, "table not exist");
                return false;
            } else {
                if (eventType != ReportConfig.TYPE_SESSION) {
                    // Recorded before the insert, so a later failure is recorded separately
                    // through recordAddFailure in the catch.
                    ReportManager.getInstance().recordAdd(appId, 101, 1);
                }

                LogUtil.i(TAG, "addReportTasks() tasks:" + tasks + " eventType: " + eventType);
                ContentValues values = new ContentValues();
                values.put("single_task", tasks);
                values.put("single_event_type", eventType);
                values.put("single_time", System.currentTimeMillis());
                values.put("data_size",dataSize);
                values.put("origin_type",originType);
                int rowId = (int) db.insertOrThrow(tableName, null, values);
                // Set right after the write so the catch can tell a failed insert from a failure
                // in the later counting, upload or trim steps.
                inserted = true;

                // insertOrThrow returns the new row id and throws when the row was not written, so
                // a failed insert is recorded as a failure below.
                if (rowId > 0) {
                    // The cache is incremented rather than re-read, so a cached 49 becomes 50
                    // without a COUNT query.
                    int counts = getDbCount(appId);
                    if (counts == -1) {
                        refreshSingleCount(appId);
                    } else {
                        counts++;
                    }
                    tableCounts.put(appId, counts );
                }
                ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
                int limitCount = config.getUpSize();
                LogUtil.i(TAG, "insertCount: " + rowId + " mDBTotalCount: "
                        + getDbCount(appId) + " limitCount: "
                        + limitCount + " maxSize: "
                        + config.getMaxSize());
                // Example: with upSize 50, the insert that takes the cached count from 49 to 50
                // triggers an upload. Each later insert does too while the count stays at or above
                // 50.
                if (getDbCount(appId) >= limitCount) {
                    //说明已经插入超过limitCount 个事件了,准备一次上传
                    UploadManager.getInstance().upload(appId);
                }
                // Reaching maxSize runs the full trim, which also refreshes the cached count.
                // initSingleData closes the helper in its own finally, and this is the last
                // database step here.
                if (getDbCount(appId)>=config.getMaxSize()){
                    initSingleData(appId);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            if (eventType != ReportConfig.TYPE_SESSION) {
                ReportManager.getInstance().recordAddFailure(appId, 101, 1);
            }
            // Still reported as a success when the row was already inserted
            isSuccess = inserted;
        } finally {
            closeDb();
        }
        return isSuccess;
    }

    /**
     * Runs a caller-built SELECT, normally one from the getQueryStr methods, and maps each row to
     * a SingleTask in cursor order. Returns null for an empty query, a missing table or an empty
     * result. If reading a row throws, the rows read so far are returned, or null if none were
     * read.
     */
    @Nullable
    public final ArrayList<SingleTask> querySingleTasks(String appId, String querySql) {
        if (TextUtils.isEmpty(querySql)) {
            return null;
        }
        LogUtil.i(TAG, "querySingleTasks() enter ..... " + appId);
        Cursor cursor = null;
        ArrayList<SingleTask> tasks = null;
        try {
            SQLiteDatabase db;
            String tableName = DbHelper.getTableName(appId);
            db = dbHelper.getReadableDatabase();
            if (!tableExists(db, tableName)) {
                LogUtil.i(TAG, "table not exist");
                return null;
            }
            ReportConfig config = ReportConfigManager.getInstance().getConfig(appId);
            cursor = db.rawQuery(querySql, null);
            if (cursor != null && cursor.moveToFirst()) {
                LogUtil.i(TAG, "querySingleTasks(), cursor.getCount():" + cursor.getCount()
                        + "," + config.getUpSize());
                tasks = new ArrayList<SingleTask>();
                do {
                    SingleTask task = new SingleTask();
                    task.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    task.setTask(cursor.getString(cursor.getColumnIndex("single_task")));
                    // single_time is written as a long but read back as text, so the task carries
                    // the millisecond value as a string.
                    task.setTime(cursor.getString(cursor.getColumnIndex("single_time")));
                    task.setDataSize(cursor.getInt(cursor.getColumnIndex("data_size")));
                    task.setOriginType(cursor.getInt(cursor.getColumnIndex("origin_type")));

                    tasks.add(task);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        } finally {
            // The cursor is closed before the helper, and a failing close is ignored so that
            // closeDb still runs.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            closeDb();
        }
        LogUtil.i(TAG, "querySingleTasks() enter ...mTaskList:" + tasks);
        return tasks;
    }

    /**
     * Builds the query for the non-session rows between from and to; the bounds are swapped when from >= to.
     */
    public static String getQueryStrByRange(String appId, long from, long to) {
        LogUtil.i(TAG, "getQueryStr():" + appId + " from:" + from + " to:" + to);

        // Example: from 2000 and to 1000 become 1000 and 2000. The bounds are strict, so equal
        // values select nothing.
        if (from >=to){
            long temp = from;
            from = to;
            to = temp;
        }

        // Stays empty if building fails, and querySingleTasks returns null for an empty query.
        String querySql = "";
        try {
            String tableName = DbHelper.getTableName(appId);
            // Rows with event type 2 are left out and the newest come first. The app's upSize caps
            // the result, so one query returns at most one upload batch.
            querySql = "select * from " + tableName + " where single_event_type != 2 and single_time > " + from
                    + " and single_time < " + to +
                    " order by single_time desc limit " + ReportConfigManager.getInstance().getConfig(appId).getUpSize();

        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
        return querySql;
    }


    /**
     * 获得to之前的日志，时间由近及远
     */
    public static String getQueryStrBefore(String appId, long to) {
        LogUtil.i(TAG, "getQueryStr():" + appId + " to:" + to);
        String querySql = "";
        try {
            String tableName = DbHelper.getTableName(appId);
            // Same filter and cap as getQueryStrByRange, but with only an upper bound, which is
            // exclusive.
            querySql = "select * from " + tableName + " where single_event_type != 2 and single_time < " + to +
                    " order by single_time desc limit " + ReportConfigManager.getInstance().getConfig(appId).getUpSize();

        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
        return querySql;
    }

    /**
     * Unbounded variant: the newest upSize rows of any event type other than 2.
     */
    public static String getQueryStr(String appId) {
        LogUtil.i(TAG, "getQueryStr():" + appId);
        String querySql = "";
        try {
            String tableName = DbHelper.getTableName(appId);
            querySql = "select * from " + tableName + " where single_event_type != 2 order by single_time desc limit "
                    + ReportConfigManager.getInstance().getConfig(appId).getUpSize();

        } catch (Exception e) {
            LogUtil.e(TAG, e);
        }
        return querySql;
    }

    /**
     * Returns every row with event type 2, oldest first and with no limit, mapped like
     * querySingleTasks. Returns null when the table is missing or has no such rows.
     */
    public final ArrayList<SingleTask> querySessions(String appId) {
        LogUtil.i(TAG, "querySessions() enter ..... " + appId);
        Cursor cursor = null;
        ArrayList<SingleTask> tasks = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String tableName = DbHelper.getTableName(appId);

            if (!tableExists(db, tableName)) {
                LogUtil.i(TAG, "table not exist");
                return null;
            }

            String querySql = "select * from " + tableName + " where single_event_type = 2 order by single_time";

            cursor = db.rawQuery(querySql, null);

            if (cursor != null && cursor.moveToFirst()) {
                tasks = new ArrayList<>();
                do {
                    SingleTask task = new SingleTask();
                    task.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    task.setTask(cursor.getString(cursor.getColumnIndex("single_task")));
                    task.setTime(cursor.getString(cursor.getColumnIndex("single_time")));
                    task.setDataSize(cursor.getInt(cursor.getColumnIndex("data_size")));
                    task.setOriginType(cursor.getInt(cursor.getColumnIndex("origin_type")));

                    tasks.add(task);
                } while (cursor.moveToNext());

            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            closeDb();
        }
        LogUtil.i(TAG, "querySessions() enter ...mTaskList:" + tasks);
        return tasks;
    }

    /**
     * Deletes one row by _id, then lets checkForUpload resync the count and maybe schedule an
     * upload. Returns false for a missing table or an exception; an id that matches no row still
     * returns true.
     */
    public final boolean deleteById(String appId, int id) {
        boolean isSuccess = true;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String tableName = DbHelper.getTableName(appId);
            if (!tableExists(db, tableName)) {
                LogUtil.i(TAG, "table not exist");
                return false;
            }

            int deleteCount = 0;

            deleteCount = db.delete(tableName, "_id = ? ",
                    new String[] { String.valueOf(id) });
            checkForUpload(appId, deleteCount);
        } catch (Exception e) {
            LogUtil.e(TAG, "Could not delete data to table " + DbHelper.getTableName(appId) + " , id is " + id,
                    e);
            isSuccess = false;
        } finally {
            closeDb();
        }
        return isSuccess;
    }

    /**
     * Counters are set to zero rather than removed, which reads the same as absent through
     * getDbCount. clearAllData is not wrapped, so its exceptions reach the caller.
     */
    public final void clearAll() {
        dbHelper.clearAllData();
        for (String key:tableCounts.keySet()){
            tableCounts.put(key,0);
        }
    }

    /**
     * Unlike the range query, both bounds are inclusive here. The table is not checked first, so a
     * missing table surfaces as an exception and a false return.
     */
    public final boolean deleteSingleTask(String appId, long beginTimeMillis,
                                            long endTimeMillis) {
        LogUtil.i(TAG, "deleteSingleTask() enter ,from: "
                + beginTimeMillis + " to: " + endTimeMillis);
        if (beginTimeMillis >= endTimeMillis) {
            long temp = beginTimeMillis;
            beginTimeMillis = endTimeMillis;
            endTimeMillis = temp;
        }
        boolean isSuccess = true;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String tableName = DbHelper.getTableName(appId);

            String whereClause = "single_time >= ? and single_time <= ?";
            String[] itemArgs = { String.valueOf(beginTimeMillis), String.valueOf(endTimeMillis) };

            int deleteCount = db.delete(tableName, whereClause, itemArgs);
            LogUtil.i(TAG, "delete success");
            checkForUpload(appId, deleteCount);
        } catch (Exception e) {
            LogUtil.e(TAG, e);
            isSuccess = false;
        } finally {
            closeDb();
        }
        return isSuccess;
    }

    /**
     * For the SDK's own app id it always schedules an upload 10 s out and leaves the cached count
     * as it was. For other apps it recounts and schedules a five-minute upload only when the count
     * is at or above upSize. deleteCount is only logged.
     */
    private void checkForUpload(String appId, int deleteCount) {
        LogUtil.i(TAG, "checkForUpload() enter, deleteCount: " + deleteCount);
        if (appId.equals(VivoDataReport.SDK_APP_ID)) {

            // delay 10s
            UploadManager.getInstance().uploadDelayed(appId,UPLOAD_DELAY_SHORT_MS);
            return;
        }

        refreshSingleCount(appId);
        int counts = getDbCount(appId);
        LogUtil.i(TAG, "mDBTotalCount: " + counts);

        int limitCount = ReportConfigManager.getInstance().getConfig(appId).getUpSize();
        LogUtil.i(TAG, "limitCount: " + limitCount);
        if (counts >= limitCount) {
            // Schedule an upload once the row count reaches the limit
            UploadManager.getInstance().uploadDelayed(appId,UPLOAD_DELAY_LONG_MS);
        }
    }

    /**
     * Replaces the cached count with a COUNT(*) of the table; on failure the old value stays. It
     * closes the helper on exit, so callers run it as their last database step or fetch a database
     * again afterwards.
     */
    private void refreshSingleCount(String appId) {
        LogUtil.i(TAG, "refreshSingleCount() ");
        Cursor cursor = null;
        String tableName = DbHelper.getTableName(appId);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName , null);
            if (cursor != null && cursor.moveToFirst()) {
                int counts = cursor.getInt(0);
                tableCounts.put(appId,counts);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Could not get data count from table " + tableName
                    + ". Re-initializing database.", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
            closeDb();
        }
    }

    /**
     * Returns 0 for apps that were never counted, so callers cannot tell an unknown app from an
     * empty table.
     */
    private int getDbCount(String appId){
        if (tableCounts.get(appId)==null){
            return 0;
        }
        return tableCounts.get(appId);
    }

    /**
     * Exceptions from closing are swallowed, so a finally block never replaces the method's own
     * result or exception.
     */
    private void closeDb() {
        try {
            dbHelper.close();
        } catch (Exception ignored) {
        }
    }
}
