/*
 * Debug broadcast hook: once registered at runtime, it listens for one custom action and asks the
 * shared BiLogger instance to send its periodical events right away; any other action is only
 * logged.
 */
package com.htc.pitroad.bi.debug;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.util.LogUtil;

public class DebugReceiver extends BroadcastReceiver {
    private static final String TAG = "Bi BiDebugReceiver";
    private static final String ACTION_SEND_PERIODICAL_BI = "com.htc.pitroad.bi.debug.ACTION_SEND_PERIODICAL_BI";
    private static LogUtil logger;

    public static boolean isDebuggable(Context context) {
        boolean enabled = false;
        Log.d(TAG, "[isDebuggable] " + enabled);
        return enabled;
    }

    public static void registerDebugReceiver(final Context context) {
        if(context != null) {
            // Registration runs on the shared AsyncTask pool, so this returns before the receiver
            // is registered; each call registers a fresh instance, and a null context is ignored.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ACTION_SEND_PERIODICAL_BI);
                    Log.d(TAG, "[registerDebugReceiver]");
                    context.registerReceiver(new DebugReceiver(), intentFilter);
                }
            });
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only this exact action string triggers a send.
        if (intent.getAction().equals(ACTION_SEND_PERIODICAL_BI)) {
            logger.logDebug(TAG, "[onReceive] ACTION_SEND_PERIODICAL_BI");
            BiLogger.getInstance(context).sendPeriodicalEvents(context);
        } else {
            logger.logDebug(TAG, "[onReceive] Not defined action. " + intent.getAction());
        }
    }
}
