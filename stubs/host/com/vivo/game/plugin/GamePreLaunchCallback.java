package com.vivo.game.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host app's pre-launch callback class, which the game runtime reaches by its
 * name through reflection (GamePreInitManager.preLaunch with JSON). It keeps what it heard, in
 * order.
 */
public class GamePreLaunchCallback {
    public final List<String> heard = new ArrayList<>();

    public void initProgress(int progress) {
        heard.add("progress " + progress);
    }

    public void initFailed(int code) {
        heard.add("failed " + code);
    }

    public void initNotSupport() {
        heard.add("not supported");
    }

    public void initSuccess() {
        heard.add("success");
    }
}
