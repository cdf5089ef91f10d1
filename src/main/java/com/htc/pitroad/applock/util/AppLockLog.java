package com.htc.pitroad.applock.util;

import com.htc.pitroad.util.LogUtil;

/**
 * Logging messages for app lock service.
 */
public class AppLockLog {

    /**
     * Every app lock message goes through this single tag, so filtering the log by it shows the
     * whole feature.
     */
    private static String TAG = "PitroadAppLock";

    /**
     * Write debug message to log output.
     *
     * @param logMsg
     */
    public static void logDebug(String logMsg) {
        LogUtil.logError(TAG, logMsg);
    }

    /**
     * Write message with throwable to log output.
     *
     * @param logMsg
     * @param throwable
     */
    public static void logException(String logMsg, Throwable throwable) {
        // The throwable is forwarded unchanged, so its stack trace reaches the log along with the
        // message.
        LogUtil.logException(TAG, logMsg, throwable);
    }

    /**
     * Write info message to log output.
     *
     * @param logMsg
     */
    public static void logInfo(String logMsg) {
        LogUtil.logDebug(TAG, logMsg);
    }

    /**
     * Write warning message to log output.
     *
     * @param logMsg
     */
    public static void logWarning(String logMsg) {
        LogUtil.logInfo(TAG, logMsg);
    }

    /**
     * Write error message to log output.
     *
     * @param logMsg
     */
    public static void logError(String logMsg) {
        LogUtil.logWarning(TAG, logMsg);
    }
}
