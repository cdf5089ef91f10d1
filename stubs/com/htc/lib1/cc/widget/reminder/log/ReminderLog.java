// Stand-in for HTC common controls' ReminderLog: the reminder widgets' log, written to
// android.util.Log.
package com.htc.lib1.cc.widget.reminder.log;

import android.util.Log;

public class ReminderLog {

    private ReminderLog() {
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
