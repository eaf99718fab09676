/*
 * The loading-screen contract that GameLaunchCallback drives during launch.
 */
package com.vivo.game.os.ui;

/**
 * <p>Title: LoadingView</p>
 */
interface LoadingView {
    void showLoading();

    void setProgress(int progress);

    void hideContainer();

    void showContainer();

    void onFinished();
}
