/*
 * Stream helpers: a close that swallows errors, and a copy of a stream into a file that first
 * creates the parent directories.
 */
package com.vivo.hybrid.game.debugger.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Copies the stream into the file, replacing it, and closes the stream.
     */
    public static void copy(InputStream in, File file) throws IOException {
        File dir = file.getParentFile();
        // An existing directory is used as is; one that cannot be created fails before the file is
        // opened.
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("create path failed: " + dir);
        }
        // FileOutputStream truncates an existing file, so a shorter copy leaves no old bytes
        // behind.
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            // The input is closed even when the copy fails, after try-with-resources has closed
            // the output.
            closeQuietly(in);
        }
    }
}
