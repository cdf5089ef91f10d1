/*
 * Shows a one-time toast when another app comes to the foreground and its first-boosted flag is
 * still set. The flag is cleared before the toast, so later launches of the same app stay silent.
 */
package com.htc.pitroad.gametuning.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.htc.pitroad.R;
import com.htc.pitroad.gametuning.engine.PreferenceHelper;

public class AppLaunchStateReceiver extends GameTuningReceiver {

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        if (intent == null) {
            Log.e("GT AppLaunchStateReceiver", "onReceive, intent = null");
            return;
        }
        if ("com.htc.intent.action.APP_FOREGROUND_CHANGED".equals(intent.getAction())) {
            String pkgName = intent.getStringExtra("app_launch");
            Log.d("GT AppLaunchStateReceiver", "onActionReceived, launch pkgName = " + pkgName);
            // The check is a substring test, so any package whose name contains this app's package
            // name is also skipped.
            if (!pkgName.contains(context.getPackageName())) {
                if (PreferenceHelper.isAppFirstBoosted(context, pkgName)) {
                    PreferenceHelper.setPackageFirstBoosted(context, pkgName, false);
                    Toast.makeText(context, context.getString(R.string.gametuning_first_boosted_prompt), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
