/*
 * A lazily created singleton recording the active game package and its activity. start sets the
 * package, the activity and the active flag, and stop clears all three.
 */
package com.vivo.game.os.ui;

import android.app.Activity;

/**
 * <p>Title: LaunchStateHolder</p>
 */
public class LaunchStateHolder {

    private boolean active;
    private String gamePackage;
    private Activity activity;

    private static LaunchStateHolder instance;

    public static LaunchStateHolder getInstance() {
        // The whole check runs under the class lock, so concurrent first calls share one instance.
        synchronized (LaunchStateHolder.class) {
            if (instance == null) {
                instance = new LaunchStateHolder();
            }
            return instance;
        }
    }

    public void start(String gamePackage, Activity activity) {
        this.gamePackage = gamePackage;
        this.active = true;
        this.activity = activity;
    }

    public void stop() {
        this.gamePackage = "";
        this.active = false;
        // stop drops the activity reference so the holder does not keep a finished activity.
        this.activity = null;
    }

    public String getGamePackage() {
        return gamePackage;
    }

    public boolean isActive() {
        return active;
    }

    public Activity getActivity() {
        return activity;
    }
}
