/*
 * Maps a function name from page script to a command class in this package by naming convention.
 * It builds that class through its (Context, callback) constructor by reflection, then parses the
 * parameter string, which also queues execution. A name with no matching class falls back to
 * NotCompatiblityCommond, which is parsed the same way. A reflection failure leaves a null
 * command, which parseCommand logs and the caller receives.
 */
package com.vivo.analytics.web;

import android.content.Context;
import android.text.TextUtils;

import com.vivo.analytics.util.LogUtil;

import java.lang.reflect.Constructor;

import vivo.util.VLog;

public final class CommandFactory {

    private static CommandFactory instance;
    private static final Object lock = new Object();
    private final static String TAG = "CommandFactory";

    private static CommandFactory getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new CommandFactory();
            }
            return instance;
        }
    }

    private final static String COMMAND = "Command";

    // Builds the command class name from funcName, instantiates it by reflection and parses the parameters
    public final BaseReportCommand createCommand(Context context, String funcName, String parameters, BaseReportCommand.OnCommandExcuteCallback callback) {
        if (TextUtils.isEmpty(funcName)) {
            return null;
        }

        // Upper-cases only the first character, so "trackEvent" becomes "TrackEvent" and the next
        // line yields com.vivo.analytics.web.TrackEventCommand. The rest of the name must match
        // the class name exactly.
        funcName = funcName.replaceFirst(funcName.substring(0, 1), funcName.substring(0, 1).toUpperCase());
        String commandClassName = getClass().getPackage().getName() + "." + funcName.trim() + COMMAND;
        BaseReportCommand report = null;

        Class<?> clazz = null;
        try {
            clazz = Class.forName(commandClassName);
        } catch (ClassNotFoundException e) {
            VLog.d(TAG, "createCommandAndExcute--ClassNotFoundException, CommandClassName = " + commandClassName);
            BaseReportCommand command = new NotCompatiblityCommond(context, callback);
            parseCommand(command, parameters);
            return command;
        }
        try {
            if (clazz != null) {
                LogUtil.i(TAG, "current clazz is " + clazz.getSimpleName());
                // Each command class must declare this two-argument constructor. It need not be
                // public, because accessibility is forced below and restored afterwards.
                Constructor<?> constructor = clazz.getDeclaredConstructor(Context.class, BaseReportCommand.OnCommandExcuteCallback.class);
                boolean wasAccessible = constructor.isAccessible();
                constructor.setAccessible(true);
                report = (BaseReportCommand) constructor.newInstance(context, callback);
                constructor.setAccessible(wasAccessible);
            } else {
                LogUtil.e(TAG, "clazz is null....");
                VLog.d(TAG, "createCommandAndExcute--ClassNotFoundException, CommandClassName = " + commandClassName);
                BaseReportCommand command = new NotCompatiblityCommond(context, callback);
                parseCommand(command, parameters);
                return command;
            }

        } catch (Exception e) {
            VLog.d(TAG, "createCommandAndExcute reflection exception :", e);
        }
        parseCommand(report, parameters);
        return report;
    }


    /**
     * Parse errors such as malformed JSON are swallowed, so the caller still gets the command
     * object even though nothing was queued for it.
     */
    private static void parseCommand(BaseReportCommand command, String parameters) {
        try {
            if (command == null) {
                LogUtil.e(TAG, "command is null......");
                return;
            }
            command.parse(parameters);
        } catch (Exception e) {
            VLog.d(TAG, "createCommandAndExcute parse exception :", e);
        }
    }

}
