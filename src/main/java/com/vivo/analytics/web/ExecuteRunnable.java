/*
 * Wraps one report command so that running it turns any Exception into an error shown through the
 * command's callback.
 */
package com.vivo.analytics.web;

/** Runs a command on the main thread; a failure is shown through the command's callback. */
final class ExecuteRunnable implements Runnable {
    private final BaseReportCommand command;

    ExecuteRunnable(BaseReportCommand command) {
        this.command = command;
    }

    @Override
    public void run() {
        try {
            // Only Exception is caught; an Error thrown by the command still propagates.
            command.doExcute();
        } catch (Exception e) {
            // The message shown is the exception's string form.
            command.mOnCommandExcuteCallback.showWebErrorMsg(String.valueOf(e));
        }
    }
}
