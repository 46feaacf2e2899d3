/*
 * Writes leveled messages to Android's Log under the fixed tag in LOG_TAG, with the caller's tag
 * in brackets before the text. Every logging method is static and compares the shared static
 * logLevel against a threshold. Creating a MyLogger instance therefore changes nothing, and
 * getLevel just reads that same field.
 */
package com.draribex.plugin.utils;

import android.util.Log;

import java.util.ArrayList;

public class MyLogger {

    /**
     * Log level disabling all the logs.
     */
    public static final int LOG_LEVEL_NONE = 0;

    /**
     * Log level displaying error logs only.
     */
    public static final int LOG_LEVEL_ERROR = 1;

    /**
     * Log level displaying error and info logs.
     */
    public static final int LOG_LEVEL_INFOS = 2;

    /**
     * Log level displaying error, info and debug logs.
     */
    public static final int LOG_LEVEL_DEBUG = 3;

    /**
     * Log level displaying error, info, debug, trace and warning logs.
     */
    public static final int LOG_LEVEL_TRACE = 4;

    private static final String LOG_TAG = "DRARIBEX";

    /**
     * As a static int this starts at 0 (LOG_LEVEL_NONE), so nothing is printed until some code
     * raises it; one value is shared by every caller.
     */
    public static int logLevel;

    public MyLogger(){
    }

    public int getLevel() {
        return MyLogger.logLevel;
    }

    public static void infos(String tag, String msg) {
        if (MyLogger.logLevel >= MyLogger.LOG_LEVEL_INFOS) {
            // No separator follows the bracket: tag "CORE" and msg "ready" give "[CORE]ready".
            Log.i(LOG_TAG, "[" + tag + "]" + msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (MyLogger.logLevel >= MyLogger.LOG_LEVEL_DEBUG) {
            Log.d(LOG_TAG, "[" + tag + "]" + msg);
        }
    }

    public static void error(String tag, String msg) {
        if (MyLogger.logLevel >= MyLogger.LOG_LEVEL_ERROR) {
            Log.e(LOG_TAG, "[" + tag + "]" + msg);
        }
    }

    public static void trace(String tag, String msg) {
        if (MyLogger.logLevel >= MyLogger.LOG_LEVEL_TRACE) {
            Log.v(LOG_TAG, "[" + tag + "]" + msg);
        }
    }

    public static void warning(String tag, String msg) {
        // Warnings share the trace threshold, so they appear only when logLevel is at least 4.
        if (MyLogger.logLevel >= MyLogger.LOG_LEVEL_TRACE) {
            Log.w(LOG_TAG, "[" + tag + "]" + msg);
        }
    }

    /**
     * toString runs on each element before the level check inside debug, so the loop still does
     * work when debug output is off, and a null element throws NullPointerException.
     */
    public static  <T> void printArrayListDebug(String tag, ArrayList<T> list) {
        for (T s : list) {
            MyLogger.debug(tag, s.toString());
        }
    }
    public static  <T> void printArrayListInfos(String tag, ArrayList<T> list) {
        for (T s : list) {
            MyLogger.infos(tag, s.toString());
        }
    }
    public static <T> void printArrayListError(String tag, ArrayList<T> list) {
        for (T s : list) {
            MyLogger.error(tag, s.toString());
        }
    }
    public static <T> void printArrayListTrace(String tag, ArrayList<T> list) {
        for (T s : list) {
            MyLogger.trace(tag, s.toString());
        }
    }
}
