// Stand-in for the bundled ad library's logger (com.htc.ads.log.AdLogger), which is not in the
// tree: it writes each message to android.util.Log under the caller's tag.
package com.htc.ads.log;

import android.util.Log;

public final class AdLogger {

    private AdLogger() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
