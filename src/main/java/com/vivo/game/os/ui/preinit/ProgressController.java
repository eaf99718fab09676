/*
 * Animates a loading percentage on a background thread and raises a timeout if loading stalls.
 * advanceStep records the highest step seen and, on its first call, starts a loop that raises
 * progress from 1 to at most 90. The loop passes each value to PreInitHelper.reportProgress and
 * sleeps for a time that grows with the current step. Once the step reaches 4, a one-shot timer on
 * the main thread calls StepCallback.onTimeout after 4 seconds unless step 5 arrived first; step 5
 * ends the loop.
 */
package com.vivo.game.os.ui.preinit;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.vivo.game.os.utils.LogUtils;

final class ProgressController {
    private static final String TAG = "GamePre";

    private PreInitHelper listener;
    private boolean running = false;
    /**
     * Volatile because it is written by the caller of advanceStep and read by the loop thread and
     * by the main-thread timeout.
     */
    private volatile int currentStep;
    private int progress;
    private long sleepInterval;

    public interface StepCallback {
        void onTimeout();
    }

    private Handler handler;
    private Runnable delayedRunnable;
    private StepCallback callback;

    ProgressController(PreInitHelper listener) {
        this.listener = listener;
        HandlerThread handlerThread = new HandlerThread("progress-bar",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        progress = 0;
    }

    void setCallback(StepCallback callback) {
        this.callback = callback;
    }

    void advanceStep(int step) {
        LogUtils.e(TAG, "step:" + step + ", mCurrentStep:" + currentStep);
        // Steps only move forward: a lower or repeated step is ignored, though the call still
        // reaches startProgress.
        if (step > currentStep) {
            currentStep = step;
        }
        startProgress();
    }

    private void startProgress() {
        // running is never reset, so the loop starts at most once; after it ends, further steps
        // change currentStep without moving progress.
        if (running) {
            return;
        }
        running = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                while (progress < 90) {
                    progress++;
                    //估算的加载预览时间
                    if(currentStep < 2) {
                        if (progress < 20) {
                            sleepInterval = 5;
                        } else {
                            sleepInterval = 45;
                        }
                    } else if (currentStep == 3) {
                        if (progress < 30) {
                            sleepInterval = 5;
                        } else {
                            sleepInterval = 45;
                        }
                    } else if (currentStep == 4) {
                        scheduleDelayedCallback();
                        if (progress < 60) {
                            sleepInterval = 5;
                        } else {
                            sleepInterval = 45;
                        }
                    } else if (currentStep == 5) {
                        sleepInterval = 0;
                        callback = null;
                        break;
                    }
                    notifyProgress(progress);
                    if (sleepInterval > 0) {
                        try {
                            // The delay is the step times the interval, so step 1 below 20 waits 5
                            // ms and step 4 at 60 or above waits 180 ms, while step 0 does not
                            // wait. A step of 2 or above 5 matches no branch above and reuses the
                            // previous interval.
                            Thread.sleep(currentStep * sleepInterval);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The loop runs only once, so its thread ends with it.
                handler.getLooper().quitSafely();
            }
        });
    }

    private void scheduleDelayedCallback() {
        if (delayedRunnable == null) {
            delayedRunnable = new Runnable() {
                @Override
                public void run() {
                    // Fires only if loading has not reached step 5; callback is then cleared, so a
                    // later rescheduled run cannot call onTimeout again unless setCallback
                    // supplies a new one.
                    if (currentStep < 5) {
                        if (callback != null) {
                            LogUtils.e(TAG, "post delay game mCurrentStep：" + currentStep);
                            callback.onTimeout();
                        }
                        callback = null;
                    }
                    delayedRunnable = null;
                }
            };
            // The timeout runs on the main thread, so the busy loop on this controller's thread
            // cannot hold it back.
            new Handler(Looper.getMainLooper()).postDelayed(delayedRunnable, 4000);
        }
    }

    private void notifyProgress(int progress) {
        if (listener != null) {
            listener.reportProgress(progress);
        }
    }
}
