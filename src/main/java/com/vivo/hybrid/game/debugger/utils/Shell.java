/*
 * Runs an external command as a child process on an AsyncTask background thread and reports one
 * pass/fail boolean to a listener on the main thread. execute wraps the argument array in a new
 * ShellTask, and clearData, uninstall and startActivity only build pm or am argument arrays for
 * it. The task reads all of stdout, then all of stderr, and then waits for the process. It judges
 * success purely from the collected text and only logs the exit code. Any IOException or
 * InterruptedException yields false.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.content.ComponentName;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 执行shell命令
 */
public class Shell {
    private static final String TAG = "Shell";

    /**
     * Called once per execute call, from onPostExecute, so it runs on the main thread.
     */
    public interface ShellTaskFinishListener {
        /**
         * 执行完成
         * 输出或错误输出为Success时算成功，am start 只输出 Starting: 且无错误输出时也算成功，其它都算失败
         * @param isOk 命令执行是否成功
         */
        void onShellTaskFinished(boolean isOk);
    }

    /**
     * A fresh task is made for each call, since an AsyncTask instance can run only once. The
     * strings go straight to Runtime.exec as the argument vector with no shell, so pipes,
     * redirects and quoting are not interpreted.
     */
    public static void execute(ShellTaskFinishListener listener, String... shellParams) {
        final ShellTask task = new ShellTask(listener, shellParams);
        task.execute((Void) null);
    }

    public static void clearData(ShellTaskFinishListener listener, String pkgName) {
        execute(listener, "pm", "clear", pkgName);
    }

    public static void uninstall(ShellTaskFinishListener listener, String pkgName) {
        execute(listener, "pm", "uninstall", pkgName);
    }

    public static void startActivity(ShellTaskFinishListener listener, ComponentName componentName) {
        // flattenToShortString gives the package/class form, for example
        // com.example.app/.MainActivity, which am start -n takes.
        execute(listener, "am", "start", "-n", componentName.flattenToShortString());
    }

    private static class ShellTask extends AsyncTask<Void, Void, Boolean> {
        private String[] mCommands;
        private ShellTaskFinishListener mListener;

        public ShellTask(ShellTaskFinishListener listener, String... shellCommands) {
            super();
            mCommands = shellCommands;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // No process is started for a null or empty array, and the listener still receives
            // false.
            if (mCommands == null || mCommands.length <= 0) {
                return false;
            }
            Process process;
            BufferedReader input = null;
            BufferedReader err = null;
            StringBuilder msgBuilder = new StringBuilder();
            StringBuilder errMsgBuilder = new StringBuilder();
            boolean isOk = false;
            try {
                process = Runtime.getRuntime().exec(mCommands);
                input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                String line;
                while ((line = input.readLine()) != null) {
                    // Lines are joined with no separator, so two-line output such as Success
                    // followed by another line never equals Success below.
                    msgBuilder.append(line);
                }
                while ((line = err.readLine()) != null) {
                    errMsgBuilder.append(line);
                }
                // Called only after both streams reach end of file; the exit value does not affect
                // isOk.
                int exitVal = process.waitFor();
                if (exitVal != 0) {
                    Log.e(TAG, "waitFor exit value = " + exitVal);
                }
                Log.d(TAG, "msg = " + msgBuilder + ", errMsg = " + errMsgBuilder);
                // Success when the whole stdout or the whole stderr equals "Success", ignoring case,
                // or when stdout starts with am start's "Starting:" and stderr is empty. Any other
                // text counts as failure.
                if ("Success".equalsIgnoreCase(errMsgBuilder.toString()) || "Success".equalsIgnoreCase(msgBuilder.toString())
                        || (msgBuilder.toString().startsWith("Starting:") && errMsgBuilder.length() == 0)) {
                    isOk = true;
                }
            } catch (IOException e) {
                Log.d(TAG, "ShellTask IOException: ", e);
            } catch (InterruptedException e) {
                Log.d(TAG, "ShellTask InterruptedException: ", e);
            } finally {
                // Close failures are ignored so they cannot change the result already computed.
                if (err != null) {
                    try {
                        err.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
            return isOk;
        }

        @Override
        protected void onPostExecute(Boolean isOk) {
            super.onPostExecute(isOk);
            if (mListener != null) {
                mListener.onShellTaskFinished(isOk);
            }
        }
    }
}
