/*
 * Wraps android.util.Log and prefixes every tag with "[B+]". Debug output is dropped unless the
 * "pitroad_log_level" log property allows DEBUG, while info, warning, error and exception messages
 * are always written.
 */
package com.htc.pitroad.util;

import android.util.Log;

/**
 * Utility class for log library.
 *
 */
public class LogUtil {

    private static final String LOG_LEVEL_POLICY_KEY = "pitroad_log_level";
    private static final String LOG_TAG = "[B+]";

    /**
     * Read once when the class loads, so changing the log property takes effect only in a new
     * process.
     */
    private static final boolean debugEnabled = Log.isLoggable(LOG_LEVEL_POLICY_KEY, Log.DEBUG);

    public static void logDebug(String tag, String message) {
        if (!debugEnabled) {
            return;
        }
        Log.d(LOG_TAG + tag, message);
    }

    public static void logDebug(String tag, String message, Throwable t) {
        if (!debugEnabled) {
            return;
        }
        Log.d(LOG_TAG + tag, message, t);
    }

    public static void logInfo(String tag, String message) {
        Log.i(LOG_TAG + tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(LOG_TAG + tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(LOG_TAG + tag, message);
    }

    public static void logException(String tag, String message, Throwable t) {
        Log.e(LOG_TAG + tag, message, t);
    }
}
