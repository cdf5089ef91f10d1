/*
 * Suspends and later restores game tuning as TalkBack is switched on and off. On enable it turns
 * tuning off for every installed package that has it on, saves those packages in preferences and
 * cancels the install notification. On disable it turns the saved packages back on, replays saved
 * install events for apps that arrived while TalkBack was on, and then clears the TalkBack
 * preferences. The state saved through PreferenceHelper is what links the two halves across
 * separate broadcasts.
 */
package com.htc.pitroad.gametuning.receiver;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.PreferenceHelper;
import com.htc.pitroad.gametuning.util.GameTuningUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TalkBackStateChangeReceiver extends GameTuningReceiver {

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        if (intent == null) {
            Log.w("GT TalkBackStateChangeReceiver", "[onActionReceived] intent = null");
            return;
        }

        if ("com.htc.intent.action.TALKBACK_STATE_CHANGED".equals(intent.getAction())) {
            boolean talkbackEnabled = intent.getBooleanExtra("talkback_enabled", false);
            Log.d("GT TalkBackStateChangeReceiver", "[onActionReceived] talkbackEnabled = " + talkbackEnabled);
            if (GameTuningUtils.isGameTuningSupported(context)) {
                if (talkbackEnabled) {
                    Toast.makeText(context, R.string.gametuning_talkback_enabled, Toast.LENGTH_SHORT).show();
                    disableBoostedApps(context);
                    cancelNotification(context);
                } else {
                    Toast.makeText(context, R.string.gametuning_talkback_disabled, Toast.LENGTH_SHORT).show();
                    recoverDisabledBoostedApps(context);
                }
            } else {
             Log.d("GT TalkBackStateChangeReceiver", "[onActionReceived] not supported.");
            }
        }
    }

    /**
     * Disable all of already boosted apps.
     */
    private void disableBoostedApps(Context context) {
        String pkgName = null;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> appList = pm.getInstalledApplications(0);
        if (appList != null) {
            // Only packages whose disable call returned without throwing are recorded, so recovery
            // turns back on only what this loop turned off.
            HashSet<String> disabledBoostedAppSet = new HashSet<String>();
            for (int i = 0; i < appList.size(); i++) {
                pkgName = appList.get(i).packageName;
                boolean enabledBoost = false;
                try {
                    enabledBoost = GameTuningUtils.isAppEnableGameTuning(context, pkgName);
                } catch (Exception e) {
                    enabledBoost = false;
                    Log.w("GT TalkBackStateChangeReceiver", "[disableBoostedApp] isAppEnableGameTuning failed. "+ pkgName);
                }
                if(enabledBoost) {
                    try {
                        Log.d("GT TalkBackStateChangeReceiver", "[disableBoostedApp] setAppEnableGameTuning false. "+ pkgName);
                        GameTuningUtils.setAppEnableGameTuning(context, pkgName, false);
                        disabledBoostedAppSet.add(pkgName);
                    } catch (Exception e) {
                        Log.w("GT TalkBackStateChangeReceiver", "[disableBoostedApp] setAppEnableGameTuning false failed. " + pkgName);
                    }
                }
            }
            // Nothing is saved when no package was disabled, leaving any earlier saved list as it
            // was.
            if (disabledBoostedAppSet.size() > 0) {
                PreferenceHelper.saveTalkbackDisabledList(context, disabledBoostedAppSet);
            }
        }
    }

    /**
     * Recover those apps which are disabled.
     */
    private void recoverDisabledBoostedApps(Context context) {
        Set<String> list = PreferenceHelper.getTalkbackDisabledList(context);
        if (list != null) {
            for (String appPkg : list) {
                try {
                    Log.d("GT TalkBackStateChangeReceiver", "[recoverDisabledBoostedApp] setAppEnableGameTuning true. "+ appPkg);
                    GameTuningUtils.setAppEnableGameTuning(context, appPkg, true);
                } catch (Exception e) {
                    Log.w("GT TalkBackStateChangeReceiver", "[recoverDisabledBoostedApp] setAppEnableGameTuning true failed. " + appPkg);
                }
            }
        }

        // The extra apps are read and replayed before clearTalkbackPreferences is called, which
        // keeps this order of steps necessary.
        Map<String, ?> extraApps = PreferenceHelper.getTalkbackExtraList(context);
        sendAppInstalledBroadcasts(context, extraApps);
        PreferenceHelper.clearTalkbackPreferences(context);
    }

    /**
     * Re-sends each saved app as an APPINSTALLED broadcast addressed to GameTuningReceiver, so
     * GameAppInstalledReceiver rates it again and enables and notifies as for a fresh install. The
     * map key becomes the package name and the value's string form the app name. One Intent is
     * reused, with its extras overwritten on each pass before sending.
     */
    private void sendAppInstalledBroadcasts(Context context, Map<String, ?> appList) {
        if (context == null) {
            Log.w("GT TalkBackStateChangeReceiver", "enableExtraApp, context = null");
            return;
        }
        if (appList == null) {
            Log.w("GT TalkBackStateChangeReceiver", "enableExtraApp, map = null");
            return;
        }
        Intent APPInstallIntent = new Intent();
        APPInstallIntent.setAction("com.htc.intent.action.APPINSTALLED");
        APPInstallIntent.setClass(context, GameTuningReceiver.class);

        for (Map.Entry<String, ?> entry : appList.entrySet()) {
            APPInstallIntent.putExtra("app_packagename",entry.getKey());
            APPInstallIntent.putExtra("app_name",entry.getValue().toString());
            try {
                // Sent with this permission string, so only receivers holding that permission get
                // the broadcast; a failure is printed and the loop continues.
                context.sendBroadcast(APPInstallIntent, "com.htc.permission.APP_DEFAULT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels id 1005, the id GameAppInstalledReceiver posts its install summary under; that
     * receiver's static name lists are not cleared here.
     */
    private void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1005);
    }
}
