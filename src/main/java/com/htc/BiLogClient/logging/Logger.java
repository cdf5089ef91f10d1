/*
 * Writes all client logging to the platform log under one fixed tag, prefixing each message with a
 * marker and the caller's tag. Trace calls write nothing. Debug output depends on the build flag
 * in LogDebug, and info depends on the platform isLoggable check for that tag. Warnings, errors,
 * severe messages and redacted info are always written.
 */
package com.htc.BiLogClient.logging;

import android.util.Log;

public class Logger
{
    public static final void trace(String tag, String msg)
    {
        // Trace output is disabled
    }

    public static final void trace(String tag, String msg, Throwable tr)
    {
        // Trace output is disabled
    }

    public static final void debug(String tag, String msg)
    {
        if (LogDebug.debugEnabled)
        {
            Log.d("CSBICLIENT", "[v19.08]" + tag + " " + msg);
        }
    }

    public static final void debug(String tag, String msg, Throwable tr)
    {
        if (LogDebug.debugEnabled)
        {
            Log.d("CSBICLIENT", "[v19.08]" + tag + " " + msg, tr);
        }
    }

    public static final void info(String tag, String msg)
    {
        if (Log.isLoggable("CSBICLIENT", 4))
        {
            Log.i("CSBICLIENT", "[v19.08]" + tag + " " + msg);
        }
    }

    public static final void infoRedacted(String tag, String msg)
    {
        // Unlike info, this skips the isLoggable check and adds an [S] marker; the message text is
        // written unchanged.
        Log.i("CSBICLIENT", "[v19.08][S]" + tag + " " + msg);
    }

    // The third argument is never written to the log
    public static final void infoRedacted(String tag, String msg, String detail)
    {
        Log.i("CSBICLIENT", "[v19.08][S]" + tag + " " + msg);
    }

    public static final void warn(String tag, String msg)
    {
        Log.w("CSBICLIENT", "[v19.08]" + tag + " " + msg);
    }

    public static final void warn(String tag, String msg, Throwable tr)
    {
        Log.w("CSBICLIENT", "[v19.08]" + tag + " " + msg, tr);
    }

    public static final void error(String tag, String msg)
    {
        Log.e("CSBICLIENT", "[v19.08]" + tag + " " + msg);
    }

    public static final void error(String tag, String msg, Throwable tr)
    {
        Log.e("CSBICLIENT", "[v19.08]" + tag + " " + msg, tr);
    }

    /**
     * For damage that loses stored data, such as a corrupted table; always logged.
     */
    public static final void severe(String tag, String msg)
    {
        // The [SEVERE] marker lets these lines be told apart from ordinary errors.
        Log.e("CSBICLIENT", "[v19.08][SEVERE]" + tag + " " + msg);
    }
}
