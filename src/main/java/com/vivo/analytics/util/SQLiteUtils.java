/*
 * Checks whether a named table exists by counting sqlite_master rows whose type is table and whose
 * name equals the trimmed argument, passed as a bound parameter. A null name, a null database, any
 * exception during the query or a zero count gives false. The cursor is closed in finally, and
 * errors from closing it are ignored.
 */
package com.vivo.analytics.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class SQLiteUtils {

    private static final String TAG = "SQLiteUtils";

    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        if (tableName == null) {
            return false;
        }
        if (db == null) {
            return false;
        }
        Cursor c = null;
        boolean exists = false;
        try {
            String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =?";
            c = db.rawQuery(sql, new String[]{tableName.trim()});
            if (c.moveToNext()) {
                int count = c.getInt(0);
                if (count > 0) {
                    exists = true;
                }
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception ex) {
                }
            }
        }
        return exists;
    }
}
