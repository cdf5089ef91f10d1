/*
 * Turns two internal broadcasts into app-lock work: an app-installed broadcast is forwarded to
 * AppLockIntentService as a "new_app_installed" request carrying the package name, and a
 * synced-all-data broadcast is passed to AppLockLauncher.syncAllData. A null intent or a null
 * context is logged as an error and ends handling.
 */
package com.htc.pitroad.applock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.applock.services.AppLockIntentService;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;

public class AppLockInternalReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) {
            AppLockLog.logError("app lock internal receiver, invalid intent");
            return;
        }

        String action = intent.getAction();
        AppLockLog.logWarning("app lock internal receiver, receive:" + action);

        if (null == context) {
            AppLockLog.logError("app lock internal receiver, invalid context.");
            return;
        }

        // The two action checks are separate ifs, but one action string can match at most one of
        // them, so each broadcast triggers at most one branch.
        if ("com.htc.pitroad.appminer.broadcast.ACTION_APP_INSTALLED".equals(action)) {
            Intent serviceIntent = new Intent(context, AppLockIntentService.class);
            serviceIntent.setAction("new_app_installed");
            // The package name is copied through unchanged; if the broadcast lacks the extra, a
            // null value is put.
            serviceIntent.putExtra("app_packagename", intent.getStringExtra("app_packagename"));
            // startService can throw, for example IllegalStateException when the platform refuses
            // a background start; the exception is logged so the receiver does not crash.
            try {
                context.startService(serviceIntent);
            } catch (Exception e) {
                AppLockLog.logException(e.getMessage(), e);
            }
        }

        if ("com.htc.pitroad.appminer.broadcast.ACTION_SYNCED_ALL_DATA".equals(action)) {
            try {
                AppLockLauncher.syncAllData(context);
            } catch (Exception e) {
                AppLockLog.logException(e.getMessage(), e);
            }
        }
    }
}
