/*
 * Gets the name of the running process. Android 9 and up ask the Application API. Older versions
 * read the kernel's command line for this process. A read failure is logged and gives null.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;

public class ProcessUtils {
    private static final String TAG = "ProcessUtils";

    /**
     * The name of the process this code runs in: the package name in the app's main process.
     */
    public static String getCurrentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        // The command line holds NUL-separated arguments, and the loop keeps the first one. Names
        // over 256 bytes are cut short. An empty file makes read return -1, which leaves end at 0
        // and gives an empty string.
        byte[] buffer = new byte[256];
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            int len = in.read(buffer);
            int end = 0;
            while (end < len && buffer[end] != 0) {
                end++;
            }
            return new String(buffer, 0, end, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "getCurrentProcessName", e);
            return null;
        }
    }
}
