/*
 * Reacts to system package and boot events for app lock. After boot, or after this app's own
 * package is replaced, it restarts AppLockService through AppLockLauncher. It does so only when
 * isAppLockReady reports that setup finished, a password exists and at least one app is locked.
 * When a package is removed outright rather than replaced, the same gate applies and the package
 * name goes to AppLockLauncher.notifyAppRemoved. isAppLockReady is static and reads only stored
 * state through AppLockPrefs, PasswordDao and ProtectedAppDao.
 */
package com.htc.pitroad.applock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.pitroad.applock.dao.PasswordDao;
import com.htc.pitroad.applock.dao.ProtectedAppDao;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockLog;
import com.htc.pitroad.applock.util.AppLockPrefs;

import java.util.ArrayList;

public class AppLockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) {
            AppLockLog.logError("app lock receiver, invalid intent");
            return;
        }

        String action = intent.getAction();
        AppLockLog.logWarning("receive:" + action);

        if (null == context) {
            AppLockLog.logError("app lock receiver, invalid context.");
            return;
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Readiness is checked against the application context, while the service is started
            // with the context the broadcast arrived on.
            if (!isAppLockReady(context.getApplicationContext())) {
                return;
            }

            AppLockLauncher.startService(context);
            return;
        }

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            if (!isAppLockReady(context.getApplicationContext())) {
                return;
            }

            AppLockLauncher.startService(context);
            return;
        }

        // The internal removal action is handled exactly like the platform's
        // ACTION_PACKAGE_REMOVED, with the same readiness gate and the same extras.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action) || "com.htc.pitroad.runtime.action.PACKAGE_REMOVED".equals(action)) {
            if (!isAppLockReady(context)) {
                AppLockLog.logWarning("app lock receiver, not init.");
                return;
            }

            // The data is a package URI, so its scheme-specific part is the package name; for
            // example, "package:com.example.app" yields "com.example.app".
            if (null == intent.getData()) {
                AppLockLog.logError("app lock receiver, invalid data");
                return;
            }

            Bundle extras = intent.getExtras();
            if (null == extras) {
                AppLockLog.logError("invalid extras, package:"
                        + intent.getData().getEncodedSchemeSpecificPart());
                return;
            }

            // EXTRA_REPLACING is true when the removal is part of an update that reinstalls the
            // package; a missing extra reads as false and is handled as a real removal.
            boolean isReplace = extras.getBoolean(Intent.EXTRA_REPLACING);

            // Only a true removal is forwarded to notifyAppRemoved; a replace is logged and
            // nothing else happens.
            if (isReplace) {
                AppLockLog.logInfo("replace package:"
                        + intent.getData().getEncodedSchemeSpecificPart());
            } else {
                AppLockLog.logInfo("remove package:"
                        + intent.getData().getEncodedSchemeSpecificPart());

                AppLockLauncher.notifyAppRemoved(context, intent.getData().getEncodedSchemeSpecificPart());
            }
        }
    }

    /**
     * The checks run from the cheapest to the costliest: the init flag, then the password, then
     * the locked-app list. Any exception from the DAOs is logged and treated as not ready, so
     * callers only ever get true or false.
     */
    public static boolean isAppLockReady(Context context) {
        try {
            if (!AppLockPrefs.isInitialized(context)) {
                AppLockLog.logInfo("app lock utils, is app lock ready, not finish init.");
                return false;
            }

            PasswordDao passwordDao = new PasswordDao(context);
            if (!passwordDao.hasPassword()) {
                AppLockLog.logInfo("app lock utils, is app lock ready, no pw.");
                return false;
            }

            ProtectedAppDao dao = new ProtectedAppDao(context);
            ArrayList<String> lockAppList = dao.getAllPackages();
            // A null list and an empty list both mean nothing is locked, so there is no reason to
            // run the service.
            if (null == lockAppList || lockAppList.size() <= 0) {
                AppLockLog.logInfo("app lock utils, is app lock ready, no locked app.");
                return false;
            }
        } catch (Exception e) {
            AppLockLog.logException(e.getMessage(), e);
            return false;
        }

        return true;
    }
}
