/*
 * On the clear-data broadcast, walks every installed package, turns game tuning off for each one
 * that has it on, and reports each change to AppInfoService through a start-service intent. Read
 * and write failures are logged per package and never end the loop, so one failing package does
 * not block the rest.
 */
package com.htc.pitroad.gametuning.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.gametuning.util.GameTuningUtils;

import java.util.List;

public class ClearDataReceiver extends GameTuningReceiver {

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        if (intent == null) {
            Log.e("GT ClearDataReceiver", "onReceive, intent = null");
            return;
        }
        if ("com.htc.intent.action.BOOST_PLUS_CLEAR_DATA".equals(intent.getAction())) {
            clearBoosterState(context);
        }
    }

    /**
     * Clear all of game tuning state.
     */
    private void clearBoosterState(Context context) {
        String pkgName = null;
        PackageManager pm = context.getPackageManager();
        // Flag 0 asks for no extra ApplicationInfo data; only packageName is read from each entry.
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);
        if (appList != null) {
            for (int i = 0; i < appList.size(); i++) {
                pkgName = appList.get(i).packageName;
                boolean booster = false;
                try {
                    booster = GameTuningUtils.isAppEnableGameTuning(context, pkgName);
                    Log.d("GT ClearDataReceiver", "[clearBoosterState] packageName = " + pkgName + ", Enabled = " + booster);
                } catch (Exception e) {
                    booster = false;
                    Log.w("GT ClearDataReceiver", "[clearBoosterState] isAppEnableGameTuning error. packageName = " + pkgName);
                }
                if (booster) {
                    try {
                        GameTuningUtils.setAppEnableGameTuning(context, pkgName, false);
                    } catch (Exception e) {
                        Log.w("GT ClearDataReceiver", "[clearBoosterState] setAppEnableGameTuning error. packageName = " + pkgName);
                    }
                    // Sent even when the disable call threw, so AppInfoService is told false for
                    // every package that read as enabled.
                    sendGameTuningStatus(context, pkgName, false);
                }
            }
        }
        Log.d("GT ClearDataReceiver", "-clearBoosterState");
    }

    /**
     * Builds the same ENABLE_GAME_TUNING action and extras that GameAppInstalledReceiver sends on
     * auto-enable, here carrying the given status; a failed service start is only logged.
     */
    private void sendGameTuningStatus(Context context, String packageName, boolean enable) {
        Intent intent = new Intent("com.htc.pitroad.appminer.action.ENABLE_GAME_TUNING");
        intent.setClass(context, AppInfoService.class);
        intent.putExtra("intent_from", "pitroad_game_tuning");
        intent.putExtra("package_name", packageName);
        intent.putExtra("game_tuning_status", enable);
        try {
            context.startService(new Intent(intent));
        } catch (Exception e) {
            Log.e("GT ClearDataReceiver", "catch exception Start service fail.");
            e.printStackTrace();
        }
    }

}
