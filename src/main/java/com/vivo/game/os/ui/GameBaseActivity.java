/*
 * A base activity that returns GameRuntime's plugin resources whenever they exist and falls back
 * to its own resources otherwise.
 */
package com.vivo.game.os.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

public class GameBaseActivity extends Activity {
    private static final String TAG = "GameBaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Resources getResources() {
        // The check runs on every call, so the activity switches to the plugin resources as soon
        // as GameRuntime provides them.
        return GameRuntime.getPluginResources() != null
                ? GameRuntime.getPluginResources() : super.getResources();
    }
}
