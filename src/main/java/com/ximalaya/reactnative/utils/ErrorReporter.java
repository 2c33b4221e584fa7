/*
 * Writes the error to the log whatever the logging setting, then queues a props map with the
 * statistics, where it becomes a "report" event named "error".
 */
package com.ximalaya.reactnative.utils;

import android.util.Log;

import com.ximalaya.reactnative.services.statistics.StatisticsManager;

import java.util.HashMap;

/**
 * Logs an error and queues it with the statistics as an "error" event.
 */
public class ErrorReporter {

    public static void report(String type, Throwable throwable) {
        report(type, throwable, null);
    }

    public static void report(String type, Throwable throwable, HashMap<String, Object> params) {
        Logger2.error(type, throwable);
        // The params are copied, so the caller's map is left unchanged; "type" and "stack"
        // overwrite any same-named keys.
        HashMap<String, Object> props = params == null ? new HashMap<String, Object>() : new HashMap<>(params);
        props.put("type", type);
        props.put("stack", Log.getStackTraceString(throwable));
        StatisticsManager.getInstance().report("error", props);
    }
}
