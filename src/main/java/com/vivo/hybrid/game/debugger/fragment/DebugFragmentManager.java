/*
 * Keeps the activity's container showing one DebugFragment, reusing one already restored there.
 * IDE intents that arrive through onNewIntent are buffered until onResume passes them to the
 * fragment's handleIDERequest.
 */
package com.vivo.hybrid.game.debugger.fragment;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

/**
 * Shows the debug fragment in the activity's container and hands it the IDE's later intents.
 */
public class DebugFragmentManager {
    private final AppCompatActivity mActivity;
    private final int mContainerId;
    private DebugFragment mFragment;
    private Intent mPendingIntent;

    public DebugFragmentManager(AppCompatActivity activity, int containerId) {
        mActivity = activity;
        mContainerId = containerId;
    }

    public void showDebugFragment() {
        showDebugFragment(0);
    }

    /** The game platform is the only one: every position shows its fragment. */
    public void showDebugFragment(int position) {
        Fragment shown = mActivity.getSupportFragmentManager().findFragmentById(mContainerId);
        // After a configuration change, the restored fragment is reused instead of a new one being
        // stacked.
        if (shown instanceof DebugFragment) {
            mFragment = (DebugFragment) shown;
            return;
        }
        mFragment = new GameFragment();
        // commit is asynchronous, so the fragment's view may not exist yet when this returns.
        mActivity.getSupportFragmentManager().beginTransaction().replace(mContainerId, mFragment).commit();
    }

    /**
     * The fragment handles the activity's own intent when its view is created; a later one waits
     * for onResume.
     */
    public void onNewIntent(Intent intent) {
        // Compared by identity: the same object as the activity's current intent is not queued, so
        // it is not handled twice.
        if (intent != mActivity.getIntent()) {
            mPendingIntent = intent;
        }
    }

    public void onResume() {
        // Only the latest intent is kept. It waits until a fragment exists, so one arriving before
        // showDebugFragment is handled by a later onResume.
        if (mPendingIntent != null && mFragment != null) {
            mFragment.handleIDERequest(mPendingIntent);
            mPendingIntent = null;
        }
    }
}
