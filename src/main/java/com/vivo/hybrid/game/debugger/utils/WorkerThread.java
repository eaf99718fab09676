/*
 * Gives the app one background thread, started when the class loads, and posts Runnables to its
 * looper. Tasks therefore run one at a time in post order, and delayed ones run after their delay.
 * Null tasks and negative delays are rejected with false.
 */
package com.vivo.hybrid.game.debugger.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * 工作线程，用于执行异步任务和延迟任务
 */
public class WorkerThread {
    private static final String TAG = "WorkerThread";
    private static Handler sScheduleHandler;
    static {
        HandlerThread scheduleThread = new HandlerThread("Schedule-Thread");
        scheduleThread.start();
        sScheduleHandler = new Handler(scheduleThread.getLooper());
    }

    public static boolean run(Runnable task) {
        if (task == null) {
            return false;
        }
        sScheduleHandler.post(task);
        return true;
    }

    public static boolean runDelay(Runnable task, long delayMillis) {
        if (task == null || delayMillis < 0) {
            Log.i(TAG, "Failed to execute delay task, delay = " + delayMillis);
            return false;
        }
        sScheduleHandler.postDelayed(task, delayMillis);
        return true;
    }
}
