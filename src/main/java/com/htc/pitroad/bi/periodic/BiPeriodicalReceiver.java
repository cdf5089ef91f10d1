/*
 * Handles the boot broadcast and the periodic alarm broadcast by passing each to BiLogger on a
 * thread from AsyncTask's shared pool, so onReceive returns at once. Any other action is only
 * logged.
 */
package com.htc.pitroad.bi.periodic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.util.LogUtil;

public class BiPeriodicalReceiver extends BroadcastReceiver {
    
    private final String tag = "BiPeriodicalReceiver";
    
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // onReceive returns before this work runs, so the broadcast counts as handled while the
        // tasks are still going.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                // On boot, periodical tasks are started before the post-boot init runs, in that
                // order.
                if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                    LogUtil.logDebug(tag, "[onReceive] Boot");
                    BiLogger.getInstance(context).startPeriodicalTasks(context);
                    BiLogger.getInstance(context).initPeriodicalWhenBooted(context);
                } else if (intent.getAction().equals("com.htc.pitroad.bi.action.UPDATE_PERIODICAL_EVENTS")) {
                    LogUtil.logDebug(tag, "[onReceive] Alarm");
                    BiLogger.getInstance(context).sendPeriodicalEvents(context);
                } else {
                    LogUtil.logWarning(tag, "[onReceive] not defined Action = "+intent.getAction());
                }
            }
        });
    }
}
