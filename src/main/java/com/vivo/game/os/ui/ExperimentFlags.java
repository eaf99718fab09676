/*
 * A process-wide singleton holding one on/off flag. GameLaunchCallback reads it in its constructor
 * to choose a LoadingView, so the flag must be set before that runs.
 */
package com.vivo.game.os.ui;

class ExperimentFlags {
    private static final ExperimentFlags instance = new ExperimentFlags();

    static ExperimentFlags getInstance() {
        return instance;
    }

    private boolean enabled;

    private ExperimentFlags() {
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }


}
