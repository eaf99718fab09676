/*
 * A loading screen with a progress bar that fills on a timer. The timer runs on a background
 * HandlerThread, and each step is posted to the UI thread. Progress values from GameLaunchCallback
 * only start the animation, and the bar moves at its own pace whatever number is passed.
 * showContainer swaps the loading root for the game container.
 */
package com.vivo.game.os.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.widget.SeekBar;

import com.vivo.game.os.R;
import com.vivo.game.os.utils.HybridUtil;

class ProgressLoadingView implements LoadingView {
    private View container;
    private View loadingRoot;
    private ProgressAnimator progressAnimator;

    ProgressLoadingView(Activity activity) {
        container = activity.findViewById(R.id.game_pre_addicted_container);
        loadingRoot = activity.findViewById(R.id.rl_loading_root);
        SeekBar progressBar = activity.findViewById(R.id.progress_horizontal);
        // Building the animator starts its background thread immediately.
        progressAnimator = new ProgressAnimator(progressBar);
    }

    @Override
    public void showLoading() {
        loadingRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideContainer() {
        container.setVisibility(View.GONE);
    }

    @Override
    public void setProgress(int progress) {
        progressAnimator.onProgress(progress);
    }

    @Override
    public void showContainer() {
        loadingRoot.setVisibility(View.GONE);
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFinished() {

    }

    private static class ProgressAnimator {

        interface CompletionListener {
            void onComplete();
        }

        private SeekBar progressBar;
        private Handler handler;
        /**
         * The counter is changed only on the handler thread. postProgress takes a copy, so each UI
         * update shows a fixed value.
         */
        private int progress = 0;
        private CompletionListener listener;

        ProgressAnimator(SeekBar progressBar) {
            this.progressBar =progressBar;
            // A maximum of 100 matches the point where the animation loop stops.
            progressBar.setMax(100);
            this.progressBar.setThumb(HybridUtil.zoomImage(progressBar.getContext(), R.drawable.minigame_sb_thumb,
                    HybridUtil.dip2px(progressBar.getContext(), 18), HybridUtil.dip2px(progressBar.getContext(), 20)));
            // The bar is disabled and not clickable, so the user cannot drag it.
            this.progressBar.setClickable(false);
            this.progressBar.setEnabled(false);
            this.progressBar.setSelected(false);
            this.progressBar.setFocusable(false);
            HandlerThread thread = new HandlerThread("progress-bar", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            handler = new Handler(thread.getLooper());
        }

        /**
         * Every call queues another loop run on the same thread. Because the counter is shared, a
         * later run continues where the last one stopped, and exits at once after 100. Once a run
         * reaches 100 the thread ends, and later calls are dropped.
         */
        void onProgress(int newProgress) {
            startAnimation();
        }

        void startAnimation() {
            // Steps 0–80 wait 15 ms each, about 1.2 s in total. Steps 81–90 wait 70 ms, 0.7 s, and
            // steps 91–99 wait 100 ms, 0.9 s, so a full run takes about 2.8 s.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    while (progress < 100) {
                        try {
                            if (progress > 90) {
                                Thread.sleep(100);//100 *10
                            } else if (progress > 80) {
                                Thread.sleep(70);//70 *10
                            } else {
                                Thread.sleep(15);//15 *100
                            }
                        } catch (InterruptedException e) {
                            // After an interrupt the step still posts and advances, just without
                            // the full wait.
                            e.printStackTrace();
                        }
                        postProgress(progress);
                        progress++;
                    }
                    // The bar has run to its end, so its thread ends too.
                    handler.getLooper().quitSafely();
                }
            });
        }

        void postProgress(final int progress) {
            // View.post runs this on the UI thread. At 99 the bar is not updated; instead, a
            // listener that has been set is notified and pending handler work is removed.
            progressBar.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (progress == 99) {
                                if (listener != null) {
                                    listener.onComplete();
                                    handler.removeCallbacksAndMessages(null);
                                }
                            } else {
                                progressBar.setProgress(progress);
                            }
                        }
                    }
            );
        }
    }
}
