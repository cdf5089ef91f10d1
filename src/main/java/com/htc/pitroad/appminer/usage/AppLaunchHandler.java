/*
 * Turns app information events into an explicit broadcast to ReceiverOFA naming the app that came
 * to the foreground, skipping repeats of the last package sent. All other events are ignored and
 * return false.
 */
package com.htc.pitroad.appminer.usage;

import android.content.Context;
import android.content.Intent;
import android.util.ArrayMap;

import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.optfgapp.receivers.ReceiverOFA;
import com.htc.pitroad.util.LogUtil;

public class AppLaunchHandler extends AppEventHandler {

    /**
     * Static, so it is shared by every instance and outlives any single handler.
     */
    private static String lastPackage = null;
    
    @Override
    public boolean onBootCompleted(Context context) {
        //nothing to do
        return false;
    }

    @Override
    public boolean onScreenOff(Context context, long timestamp, long onDuration) {
        // Do nothing
        return false;
    }

    @Override
    public boolean onScreenOn(Context context, long timestamp, long offDuration) {
        // Do nothing
        return false;
    }

    @Override
    public boolean onCollectUsage(Context context, long timestamp, ArrayMap<String, ProcessRecord> processMap) {
        // Do nothing
        return false;
    }

    @Override
    public boolean onAppInfoEvent(Context context, AppInformation event) {
        boolean result = false;
        
        if (event != null) {
            String pkg = event.getPackageName();
            String extra = event.getAppName();
            String extra2 = event.getVersion();

            LogUtil.logDebug("AppLaunch", "[onAppInfoEvent] package: " + pkg
                    + ", extra: " + extra + ", extra2: " + extra2);
            
            // The version field is used as the name only when the app name is "NULL" and the
            // version is not; otherwise the package name is used.
            String executed = extra2;
            if (!extra.equals("NULL") || extra2.equals("NULL")) {
                executed = pkg;
            } 

            // A containment check, not equality: with lastPackage "com.a", both "com.a" and
            // "com.a.b" are suppressed. Skips return false, while a null event still returns true.
            if (executed == null || (lastPackage != null && executed.contains(lastPackage))) {
                return result;
            }

            Intent lunchEvent = new Intent();

            // Send broadcast to Optimize Apps
            lunchEvent.setAction("com.htc.pitroad.optfgapp.APP_FOREGROUND_CHANGED");
            lunchEvent.putExtra("app_launch_pkg", executed);
            lunchEvent.setClass(context, ReceiverOFA.class);
            // Addressed to one receiver class and sent with a permission, so it is delivered only
            // if that receiver's app holds the permission.
            context.sendBroadcast(lunchEvent, "com.htc.permission.APP_DEFAULT");
            // Updated only after sending, so a skipped event never changes it.
            lastPackage = executed;
        }

        return true;
    }

}
