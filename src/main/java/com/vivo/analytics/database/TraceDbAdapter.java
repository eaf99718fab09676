/*
 * Stores analytics trace trees and JSON records in SQLite tables through TraceDbHelper, with each
 * trace table named from a model string. addTraceData writes each tree in one transaction,
 * depth-first, so every child row gets its parent's new _id as parent_id. getTraceByRange and
 * getTraceByType turn rows back into TraceData objects through TraceFactory. initTraceTable prunes
 * a model's table by age, size, type, broken parent links and the oldest type 1 row, while
 * pullRecords and deleteSentRecords form a read-then-delete pair over a named table. Each method
 * that opens the database closes it in a finally block, and exceptions in its try block become
 * logged return values instead of propagating.
 */
package com.vivo.analytics.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.analytics.storage.ReportManager;
import com.vivo.analytics.trace.TraceData;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.analytics.trace.TraceFactory;
import com.vivo.analytics.util.DebugLog;
import com.vivo.analytics.util.DbPathUtil;
import com.vivo.analytics.util.LogUtil;
import com.vivo.analytics.util.ReportConfig;
import com.vivo.analytics.util.ReportConfigManager;
import com.vivo.analytics.util.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vivo.util.VLog;

public final class TraceDbAdapter {

    private final static String TAG = "TraceDbAdapter";

    /**
     * Shared by all methods; each operation gets its database from this helper and then closes it
     * again through closeDatabase.
     */
    private final TraceDbHelper dbHelper;

    @SuppressWarnings("FieldCanBeLocal")
    public final static int ERROR_FAILED = -1;
    @SuppressWarnings("FieldCanBeLocal")
    private final static int ERROR_NO_SPACE = -2;
    @SuppressWarnings("FieldCanBeLocal")
    public final static int ERROR_UNKNOWN = -3;

    /**
     * The database file is prepared before the helper is created, so the helper opens the file at
     * the path from DbPathUtil.getDatabaseContext.
     */
    public TraceDbAdapter(Context context) {
        DbPathUtil.prepareDatabase(context, "DataReportDB.db");
        this.dbHelper = TraceDbHelper.create(DbPathUtil.getDatabaseContext(context));
    }

    /**
     * Creates the model's table when it is missing and then prunes it in a fixed order. The
     * deletes are not wrapped in a transaction, so a failure part way through keeps the deletes
     * already done.
     */
    public final void initTraceTable(String model) {
        LogUtil.i(TAG, "initTraceData:" + model);
        ReportConfig config = ReportConfigManager.getInstance().getConfig(model);
        final String tableName = TraceDbHelper.getTableName(model);
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (!SQLiteUtils.tableExists(db, tableName)) {
                TraceDbHelper.createTraceTable(db, model);
            }
            String sql;
            // Without a config for the model, the expiration and size limits are skipped, but the
            // type, parent and oldest-root cleanups still run.
            if (config != null) {
                // Example: with a dataExpiration of 86400000 ms, every row created a day or more
                // before now is removed; a row exactly at the cutoff is deleted too because the
                // test is <=.
                long createdAt = System.currentTimeMillis() - config.getDataExpiration();
                db.delete(tableName, "created_at <= ? ", new String[]{String.valueOf(createdAt)});
                // The count subquery does not refer to the outer row, so it yields one number for
                // the whole table: with maxSize 1000, a table of 1000 or more rows loses every
                // row, and a table of 999 loses none.
                sql = "delete  from " + tableName + " where ( select count(*) from " + tableName
                             + " ) >= " + config.getMaxSize();
                db.execSQL(sql);
            }

            // Keeps only rows whose type is 1 or 2, the two types the trace reads and the
            // oldest-root check below work with.
            int count = db.delete(tableName, "type not in (?,?) ", new String[]{"1", "2"});
            LogUtil.i(TAG, " delete unknow type count : " + count);

            // Removes rows whose parent_id matches no existing _id; -1 marks a root, so roots are
            // kept. Children whose parent was removed by the age or size steps above are dropped
            // here.
            sql =
                    "delete  from " + tableName + " where parent_id not in (select _id from " + tableName + ") " +
                            " and parent_id != -1";
            db.execSQL(sql);


            // Drops every row created before the oldest type 1 row; e.g. if that row has
            // created_at 5000, a row at 4000 goes. With no type 1 row the subquery yields NULL,
            // the comparison is never true and nothing is deleted.
            sql =
                    "delete  from " + tableName + " where created_at < (select created_at from " + tableName +
                            " where type = 1" +
                            " order by created_at limit 1" +
                            ")";

            db.execSQL(sql);
        } catch (Exception e) {
            // Any failed step skips the remaining steps; the helper's release is called here and
            // closeDatabase still runs in finally.
            VLog.e(TAG, "Could not initSession table " + tableName, e);
            dbHelper.release();
        } finally {
            closeDatabase();
        }
    }

    /**
     * Single-item form of addTraceData; returns the number of rows written for the item and all
     * its descendants.
     */
    private int addTraceItem(String model, TraceData data) {
        List<TraceData> dataList = new ArrayList<>(1);
        dataList.add(data);
        return addTraceData(model, dataList);
    }

    /**
     * Writes every root in dataList with its descendants and returns how many rows were inserted;
     * e.g. two roots, one with three children, gives 5. Returns 0 for a null or empty list, when
     * the helper reports no free space, or when any insert or the commit fails.
     */
    public final int addTraceData(String model, List<? extends TraceData> dataList) {
        LogUtil.i(TAG, "addTraceData");
        int count = 0;

        if ((dataList != null) && dataList.size() > 0) {
            if (!dbHelper.isSpaceAvailable()) {
                VLog.e(TAG, "There is not enough space left on the device to store DataAnalytics " +
                        "data, so data was discarded");
                return count;
            }

            SQLiteDatabase db = null;

            final String tableName = TraceDbHelper.getTableName(model);
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                for (TraceData data : dataList) {
                    count += insertTraceNode(model, db, data);
                }
                // Marks the transaction for commit; endTransaction in finally commits only if this
                // line was reached.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                VLog.e(TAG, "Could not add data to table " + tableName + ". Re-initializing database" +
                        ".", e);
                // Only the first element is checked: a failed batch that starts with a TraceEvent
                // is recorded as an add failure with code 201 for the whole list size.
                if (dataList.get(0) instanceof TraceEvent) {
                    ReportManager.getInstance().recordAddFailure(model,
                                                              201,
                                                              dataList.size());
                }
                // endTransaction below rolls back the nodes inserted so far, so none is stored.
                return 0;
            } finally {
                if (db != null) {
                    try {
                        db.endTransaction();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The commit failed, so no node is stored.
                        count = 0;
                    }
                }
                closeDatabase();
            }
        }

        return count;
    }

    /**
     * 插入节点,递归
     *
     * @param db   DB
     * @param node 根节点
     * @return 节点数
     */
    private int insertTraceNode(final String model, SQLiteDatabase db, TraceData node) {
        // Counts this node as 1 and adds the counts returned for its children, so the result is
        // the size of the whole subtree.
        int count = 1;

        ContentValues cv = new ContentValues();
        cv.put("data", node.getData(model));
        long time = node.getTime();
        // A time of -1 is only reported through DebugLog; the row is still stored with created_at
        // -1, which initTraceTable's expiration delete removes on its next run when the model has
        // a config.
        if (time == -1) {
            DebugLog.warn("time 未赋值异常");
        }
        cv.put("created_at", time);
        // For a root this is whatever parent id the caller set; initTraceTable treats -1 as the
        // root marker and deletes rows whose parent_id matches no _id.
        cv.put("parent_id", node.getParentId());
        cv.put("type", node.getType());
        cv.put("origin_type", node.getOriginType());
        // insertOrThrow throws when the row cannot be inserted, so addTraceData rolls back the whole
        // batch. The id is narrowed to int before being stored on the node and its children.
        long nodeId = db.insertOrThrow(TraceDbHelper.getTableName(model), null, cv);
        node.setId((int) nodeId);
        //有子数据,递归设置id
        List<TraceData> childTrace = node.getChildTrace();
        if (childTrace != null) {
            for (TraceData data : childTrace) {
                data.setParentId((int) nodeId);
                count += insertTraceNode(model, db, data);
            }
        }

        return count;
    }

    /**
     * Deletes every row of the model's table and returns the number removed, or ERROR_FAILED (-1)
     * if the delete throws.
     */
    private int clearTraceTable(String model) {
        int rows = 0;
        final String tableName = TraceDbHelper.getTableName(model);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            rows = db.delete(tableName, null, null);
        } catch (Exception e) {
            VLog.e(TAG, "Could not delete data to table " + tableName, e);
            rows = ERROR_FAILED;
        } finally {
            closeDatabase();
        }

        return rows;
    }

    /**
     * Returns the number of rows removed, which is 0 both when no row has that id and when the
     * delete throws.
     */
    public final int deleteTraceById(String model, int eventId) {
        int rows = 0;
        final String tableName = TraceDbHelper.getTableName(model);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            rows = db.delete(tableName, "_id = ? ", new String[]{String.valueOf(eventId)});
        } catch (Exception e) {
            VLog.e(TAG, "Could not delete data to table " + tableName + " , id is " + eventId, e);
        } finally {
            closeDatabase();
        }

        return rows;
    }

    /**
     * Deletes rows whose created_at lies in the closed interval of the two times, given in either
     * order: (500, 100) deletes rows from 100 through 500 inclusive. Returns -1 if the delete
     * throws.
     */
    public final int deleteTraceByTime(String model, long start, long end) {
        int rows = -1;
        if (start >= end) { //兼容start<end
            long temp = end;
            end = start;
            start = temp;
        }
        final String tableName = TraceDbHelper.getTableName(model);
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            rows = db.delete(tableName, "created_at >= ? and created_at <= ?", new String[]{String.valueOf(start),
                                                                                            String.valueOf(end)});
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        } finally {
            closeDatabase();
        }
        return rows;
    }

    /**
     * Returns up to limit rows of type 2, oldest first, whose created_at lies strictly between the
     * bounds, given in either order. The bounds are open here but closed in deleteTraceByTime, so
     * a row at exactly rangeStart is not returned yet is deleted by deleteTraceByTime with the
     * same bounds.
     */
    public final List<? extends TraceData> getTraceByRange(String model, long rangeStart,
                                                           long rangeEnd, int limit) {
        LogUtil.i(TAG, "getTraceTableByRange: " + model);
        if (rangeStart >= rangeEnd) { //兼容start<end
            long temp = rangeStart;
            rangeStart = rangeEnd;
            rangeEnd = temp;
        }
        List<TraceData> data = new ArrayList<>();

        final String tableName = TraceDbHelper.getTableName(model);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + tableName + " where type = 2" +
                                         " and created_at > " + rangeStart + ""
                                         + " and created_at < " + rangeEnd + ""
                                         + "  ORDER BY created_at ASC limit " + limit, null);
            // On an empty result moveToFirst finds no row and isAfterLast is true, so the loop
            // body does not run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String traceData = cursor.getString(cursor.getColumnIndex("data"));
                long time = cursor.getLong(cursor.getColumnIndex("created_at"));
                int parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
                int type = cursor.getInt(cursor.getColumnIndex("type"));
                int originType = cursor.getInt(cursor.getColumnIndex("origin_type"));
                // TraceFactory picks the node class from the stored type; a row for which it
                // returns null is left out, so the list can be shorter than the rows read.
                TraceData node = TraceFactory.create(type);
                if (node != null) {
                    node.setData(traceData);
                    node.setTime(time);
                    node.setParentId(parentId);
                    node.setId(id);
                    node.setOriginType(originType);
                    data.add(node);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            // A failure part way returns the nodes built so far rather than an empty list.
            LogUtil.e(TAG, e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {

                }
            }

            closeDatabase();
        }
        return data;
    }

    /**
     * Same row-to-node mapping as getTraceByRange, but filtered only by the given type, oldest
     * created_at first and at most limit rows.
     */
    public final List<? extends TraceData> getTraceByType(String model, int type, int limit) {
        LogUtil.i(TAG, "getTraceTableByType: " + model);
        List<TraceData> data = new ArrayList<>();
        final String tableName = TraceDbHelper.getTableName(model);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + tableName + " where type = " + type + ""
                                         + "  ORDER BY created_at ASC limit " + limit, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String traceData = cursor.getString(cursor.getColumnIndex("data"));
                long time = cursor.getLong(cursor.getColumnIndex("created_at"));
                int parentId = cursor.getInt(cursor.getColumnIndex("parent_id"));
                int rowType = cursor.getInt(cursor.getColumnIndex("type"));
                int originType = cursor.getInt(cursor.getColumnIndex("origin_type"));
                TraceData node = TraceFactory.create(rowType);

                if (node != null) {
                    node.setData(traceData);
                    node.setTime(time);
                    node.setParentId(parentId);
                    node.setId(id);
                    node.setOriginType(originType);
                    data.add(node);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ex) {

                }
            }
            closeDatabase();
        }

        return data;
    }

    /**
     * Returns the row count of the model's table, or -1 when the query fails, which keeps a
     * failure apart from an empty table (0).
     */
    public final int getTraceCount(String model) {
        int count = -1;
        final String tableName = TraceDbHelper.getTableName(model);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e) {
            VLog.e(TAG,
                   "Could not get DataAnalytics data count to table " + tableName +
                           ". Re-initializing database.", e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
            closeDatabase();
        }
        return count;
    }

    /**
     * Adds new data to the queue.
     *
     * @param record the JSON object to be queued up.
     * @return the number of rows in the table, ERROR_NO_SPACE when the device is short of space,
     * or ERROR_FAILED in the case of failure.
     */
    private int insertRecord(JSONObject record, TraceDbHelper.TableName tableName) {
        if (!dbHelper.isSpaceAvailable()) {
            VLog.e(TAG, "There is not enough space left on the device to store DataAnalytics " +
                    "data, so data was discarded");
            return ERROR_NO_SPACE;
        }
        final String table = tableName.getName();
        int count = ERROR_FAILED;
        Cursor c = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("data", record.toString());
            // created_at is the insert time in milliseconds, which pullRecords sorts on and
            // deleteExpiredRecords compares against.
            cv.put("created_at", System.currentTimeMillis());
            db.insert(table, null, cv);
            // The insert's result is not checked; the returned value is the table's row count read
            // right after, so it includes the new row only when the insert succeeded.
            c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            c.moveToFirst();
            count = c.getInt(0);
        } catch (Exception e) {
            VLog.e(TAG,
                   "Could not add DataAnalytics data to table " + table +
                           ". Re-initializing database.",
                   e);
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ex) {
                    // Ignore this exception
                }
            }
            closeDatabase();
        }
        return count;
    }

    /**
     * Removes all records whose id is not greater than the given id.
     *
     * @param lastId the id of the last record that no longer needs to be stored locally
     * @param tableName the specific table that the records should be deleted from.
     */
    private void deleteSentRecords(String lastId, TraceDbHelper.TableName tableName) {
        // Pairs with pullRecords, whose first element is the lastId passed here. The delete goes
        // by _id while pullRecords orders by created_at, so exactly the pulled rows are removed
        // only while _id order matches created_at order.
        final String table = tableName.getName();
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(table, "_id <= ?", new String[]{lastId});
        } catch (Exception e) {
            VLog.e(TAG,
                   "Could not clean sent DataAnalytics records from " + table +
                           ". Re-initializing database.",
                   e);
        } finally {
            closeDatabase();
        }
    }

    /**
     * 删除过期数据
     *
     * @param createdAt 截止时间
     * @param table     表名
     */
    private void deleteExpiredRecords(long createdAt, String table) {
        // Removes rows created at or before createdAt, a millisecond time as written by
        // insertRecord; e.g. now minus 3600000 drops everything at least an hour old.
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete(table, "created_at <= ? ", new String[]{String.valueOf(createdAt)});
        } catch (Exception e) {
            VLog.e(TAG,
                   "Could not clean timed-out DataAnalytics records from " + table +
                           ". Re-initializing database.",
                   e);
        } finally {
            closeDatabase();
        }
    }

    public final void releaseDatabase() {
        // Same helper release that initTraceTable calls after a failed cleanup.
        dbHelper.release();
    }

    /**
     * Reads the oldest records (at most 50) from the table.
     *
     * @param table The table to pull the events from
     * @return the id of the last record read, the records as a JSONArray string and the row count
     * of the table, or null if nothing could be read
     */
    private String[] pullRecords(TraceDbHelper.TableName table) {
        Cursor eventsCursor = null;
        Cursor numRowsCursor = null;
        String numRows = null;
        final String tableName = table.getName();
        try {
            // At most 50 rows are read per call, oldest first; the COUNT covers the whole table,
            // so a table of 120 rows gives 50 records and a row count of "120".
            final int queueLimit = 50;
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            eventsCursor =
                    db.rawQuery("SELECT * FROM " + tableName + " ORDER BY created_at ASC LIMIT " + queueLimit, null);
            numRowsCursor = db.rawQuery("SELECT COUNT(*) FROM " + tableName, null);
            numRowsCursor.moveToFirst();
            numRows = String.valueOf(numRowsCursor.getInt(0));
            JSONArray arr = new JSONArray();
            String lastId = null;
            while (eventsCursor.moveToNext()) {
                // lastId comes from the cursor's final row whether or not its data parses, so a
                // malformed final row is still covered by a following deleteSentRecords.
                if (eventsCursor.isLast()) {
                    lastId = eventsCursor.getString(eventsCursor.getColumnIndex("_id"));
                }
                JSONObject j;
                try {
                    String data = eventsCursor.getString(eventsCursor.getColumnIndex("data"));
                    j = new JSONObject(data);
                    arr.put(j);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            String data = null;
            if (arr.length() > 0) {
                data = arr.toString();
            }
            // Null when the table is empty or no row parsed; otherwise lastId, the JSON array
            // string and the table's total row count, in that order.
            return (lastId != null && data != null) ? new String[]{
                    lastId, data, numRows} : null;
        } catch (Exception e) {
            VLog.e(TAG,
                   "Could not pull records for DataAnalytics out of database " + tableName +
                           ". Waiting to send.",
                   e);
            return null;
        } finally {
            if (eventsCursor != null) {
                try {
                    eventsCursor.close();
                } catch (Exception ex) {
                    // Ignore this exception
                }
            }
            if (numRowsCursor != null) {
                try {
                    numRowsCursor.close();
                } catch (Exception ex) {
                    // Ignore this exception
                }
            }
            closeDatabase();
        }
    }

    private boolean hasEnoughSpace() {
        // Same free-space check that addTraceData and insertRecord make before writing.
        return dbHelper.isSpaceAvailable();
    }

    /**
     * close database
     */
    private void closeDatabase() {
        // Called from the finally block of each database method; exceptions from close are
        // swallowed so they cannot replace the method's return value or a pending exception.
        try {
            dbHelper.close();
        } catch (Exception e) {
            //ignore
        }
    }

}
