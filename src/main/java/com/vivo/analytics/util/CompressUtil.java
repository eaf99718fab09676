/*
 * Gzips a byte array in memory and returns the compressed bytes.
 */
package com.vivo.analytics.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/** gzip, the compression that the collector and the web pages expect. */
public final class CompressUtil {
    private CompressUtil() {
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        try {
            gzip.write(data);
        } finally {
            // Closing in finally writes the gzip trailer and frees the deflater even when write
            // throws.
            gzip.close();
        }
        // Read only after close, so the bytes include the trailer and form a complete stream.
        return out.toByteArray();
    }
}
