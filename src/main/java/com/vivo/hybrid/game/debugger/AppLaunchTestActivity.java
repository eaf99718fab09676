/*
 * Sends the platform's launch action for a typed game package, asking it to clear the task, and
 * shows whether the launch was handed off.
 */
package com.vivo.hybrid.game.debugger;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.vivo.hybrid.game.debugger.fragment.GameFragment;

/**
 * Launches a typed game package through the platform, as a plain launch.
 */
public class AppLaunchTestActivity extends PackageInputActivity {
    private static final String LAUNCH_ACTION = "com.vivo.hybrid.action.LAUNCH";

    @Override
    protected int getConfirmText() {
        return R.string.menu_launch_app_test;
    }

    @Override
    protected void onPackage(String pkg) {
        Intent launch = new Intent(LAUNCH_ACTION);
        launch.putExtra(GameFragment.EXTRA_APP, pkg);
        // The clear-task mode is what makes this a plain launch.
        launch.putExtra(GameFragment.EXTRA_MODE, GameFragment.MODE_CLEAR_TASK);
        // Needed because the launch opens another app's activity in its own task.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(launch);
            // Only means the intent was delivered; it does not say whether the game itself
            // started.
            mResult.setText(getString(R.string.text_launched, pkg));
        } catch (ActivityNotFoundException e) {
            // The message names the platform package, because nothing handled the action.
            mResult.setText(getString(R.string.text_package_not_found, GameFragment.PACKAGE_MINIGAME));
        }
    }
}
