/*
 * Resolves the application context for database helpers and creates the database file's parent
 * folder before a helper opens it.
 */
package com.vivo.analytics.util;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK's database files live: the databases folder of the application, whatever context
 * the caller hands in, so that no activity is held by the SDK's helpers.
 */
public final class DbPathUtil {
    private DbPathUtil() {
    }

    /** Makes sure the folder of the database file exists before a helper opens it. */
    public static void prepareDatabase(Context context, String dbName) {
        // getDatabasePath only builds the path, so the folder may not exist yet.
        File dir = getDatabaseContext(context).getDatabasePath(dbName).getParentFile();
        // A failed mkdirs is logged only; opening the database will then report its own error.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            LogUtil.e("DbPathUtil", "could not create " + dir);
        }
    }

    public static Context getDatabaseContext(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        return app != null ? app : context;
    }
}
