/*
 * A LoadingView that only shows or hides the game container. GameLaunchCallback uses it when
 * ExperimentFlags is enabled, and its progress and finish calls do nothing.
 */
package com.vivo.game.os.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vivo.game.os.R;

class ContainerLoadingView implements LoadingView {
    private ViewGroup container;

    ContainerLoadingView(Activity activity) {
        container = activity.findViewById(R.id.game_pre_addicted_container);
        // The container is made visible while this is being built, before showLoading is ever
        // called.
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void showLoading() {
        showContainer();
    }

    @Override
    public void setProgress(int progress) {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void hideContainer() {
        container.setVisibility(View.GONE);
    }

    @Override
    public void showContainer() {
        container.setVisibility(View.VISIBLE);
    }
}
