/*
 * Turns package install, remove and replace broadcasts (the system ones and this app's "runtime"
 * copies), boot, shutdown and own-update broadcasts into explicit start or stop requests for
 * AppInfoService. onReceive tries the handlers in a fixed order, and the first one that matches
 * ends the chain. Each forwarded intent carries an "intent_from" tag and, for package events, the
 * package name. If starting the service at boot throws and the enhancer support type is 2, a
 * background thread waits on the shared static waitLock while waitingForPes is true, then retries
 * the same start.
 */
package com.htc.pitroad.appminer.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.appminer.appevent.EnhancerServiceManager;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.clean.schedule.ScheduledScanMgr;
import com.htc.pitroad.gift.GiftMonitor;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.versioncheck.VersionUtil;

public class AppInfoReceiver extends BroadcastReceiver {
    /*
     * --- define ---
     */
    private static final String TAG = "AppInfoReceiver";
    /**
     * Monitor that the boot retry thread holds while it checks waitingForPes and waits; a notify
     * on this object, made while holding it, releases that thread.
     */
    public static final Object waitLock = new Object();
    /**
     * Starts true; if it is still true when the retry thread takes waitLock, the thread waits, and
     * if it is already false, the thread starts the service at once.
     */
    public static boolean waitingForPes = true;

    /*---------------------------------------------------------------------------------------**/
    /** LAYER1: Override Method */
    /*---------------------------------------------------------------------------------------**/

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Either value missing means there is nothing to route, so the broadcast is dropped before
        // any handler runs.
        if (intent == null || context == null) {
            return;
        }

        String action = intent.getAction();
        // Defaults to false, so a runtime action sent without this extra is treated as a fresh
        // install or removal.
        boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        LogUtil.logDebug(TAG, "[onReceive]" + action + ", replacing: " + replacing);

        // Each package handler returns true once it has matched and already done its work, so the
        // bodies are empty and only the first match runs.
        if (onPackageAdded(context, action, replacing, intent)) {

        } else if (onPackageRemoved(context, action, replacing, intent)) {

        } else if (onPackageReplaced(context, action, replacing, intent)) {

        } else if (isBootCompleted(action)) {
            onBootCompleted(context);

        } else if (isShutDown(action)) {
            stopInfoService(context);
        } else if (isMyPkgReplaced(action)) {
            ScheduledScanMgr.setAlarmRepeating(context);
            VersionUtil.getInstance().showLaunchPage(context);
        }
    }

    /*---------------------------------------------------------------------------------------**/
    /** LAYER2: State Processor */
    /*---------------------------------------------------------------------------------------**/

    private boolean onPackageAdded(Context context, String action, boolean replacing, Intent intent) {
        // During an update Android sends REMOVED and ADDED with replacing set to true, and then
        // REPLACED; the !replacing checks leave only REPLACED to reach the service.
        if (("android.intent.action.PACKAGE_ADDED".equals(action)
                || "com.htc.pitroad.runtime.action.PACKAGE_ADDED".equals(action))
                && !replacing) {
            // The data URI has the form package:<name>, so "package:com.example.app" yields
            // "com.example.app"; a matching intent with no data would throw here.
            String pkg = intent.getData().getEncodedSchemeSpecificPart();
            onInstallApp(context, pkg);
            return true;
        }
        return false;
    }

    private boolean onPackageRemoved(Context context, String action, boolean replacing, Intent intent) {
        if (("android.intent.action.PACKAGE_REMOVED".equals(action)
                || "com.htc.pitroad.runtime.action.PACKAGE_REMOVED".equals(action))
                && !replacing) {
            String pkg = intent.getData().getEncodedSchemeSpecificPart();
            onUninstallApp(context, pkg);
            return true;
        }
        return false;
    }

    private boolean onPackageReplaced(Context context, String action, boolean replacing, Intent intent) {
        // No replacing check: every matching REPLACED broadcast is forwarded.
        if (("android.intent.action.PACKAGE_REPLACED".equals(action)
                || "com.htc.pitroad.runtime.action.PACKAGE_REPLACED".equals(action))) {
            String pkg = intent.getData().getEncodedSchemeSpecificPart();
            onReplacedApp(context, pkg);
            return true;
        }
        return false;
    }

    private boolean isBootCompleted(String action) {
        return "android.intent.action.BOOT_COMPLETED".equals(action);
    }

    private boolean isShutDown(String action) {
        return "android.intent.action.ACTION_SHUTDOWN".equals(action) ||
                "com.htc.pitroad.runtime.action.SHUTDOWN".equals(action);
    }

    /**
     * Delivered to this app after it has itself been updated; it re-arms the repeating scan alarm
     * and shows the launch page.
     */
    private boolean isMyPkgReplaced(String action) {
        return "android.intent.action.MY_PACKAGE_REPLACED".equals(action);
    }

    /*---------------------------------------------------------------------------------------**/
    /** LAYER3: State Executor */
    /*---------------------------------------------------------------------------------------**/


    private void stopInfoService(Context context) {
        // Explicit component intent; stopService on a service that is not running does nothing.
        final Intent serviceIntent = new Intent(context, AppInfoService.class);
        context.stopService(serviceIntent);
    }

    private void onBootCompleted(final Context context) {
        try {
            // Runs inside the try, so an exception here also skips the direct service start below
            // and goes to the fallback.
            GiftMonitor.getInstance(context.getApplicationContext()).resetPollingTime();

            Intent intent = new Intent(context, AppInfoService.class);
            intent.setAction("com.htc.pitroad.appminer.action.BOOT_COMPLETED");
            intent.putExtra("intent_from", "appinfo_receiver");
            context.startService(intent);
        } catch (Exception e) {
            LogUtil.logException(TAG, "[onBootCompleted] failed", e);

            // The fallback applies only when the enhancer is supported and its type is 2; any
            // other failure is only logged.
            if (EnhancerServiceManager.getInstance().isEnhancerSupport(context)
                    && EnhancerServiceManager.getInstance().getSupportType() == 2) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logDebug(TAG, "[onBootCompleted] start thread to waiting PES bind");
                        try {
                            // The flag is checked and the wait begins under the same lock, so a
                            // notify can't slip in between the check and the wait; wait() releases
                            // the monitor while blocked.
                            synchronized (waitLock) {
                                if (waitingForPes) {
                                    LogUtil.logDebug(TAG, "[onBootCompleted] waiting PES bound");
                                    waitLock.wait();
                                }

                                // thread send boot completed
                                LogUtil.logDebug(TAG, "[onBootCompleted] thread send boot completed");
                                // Same intent as the first attempt, sent after the wait and still
                                // inside the synchronized block.
                                Intent intent = new Intent(context, AppInfoService.class);
                                intent.setAction("com.htc.pitroad.appminer.action.BOOT_COMPLETED");
                                intent.putExtra("intent_from", "appinfo_receiver");
                                context.startService(intent);
                            }
                        } catch (Exception e) {
                            LogUtil.logException(TAG, "[onBootCompleted] thread failed", e);
                        }
                    }
                }).start();
            }
        }
    }

    private void onReplacedApp(Context context, String pkg) {
        try {
            // The three package forwarders differ only in the action; each one builds an explicit
            // intent for AppInfoService with the package name.
            Intent intent = new Intent("com.htc.pitroad.appminer.action.PACKAGE_REPLACED");
            intent.setClass(context, AppInfoService.class);
            intent.putExtra("intent_from", "appinfo_receiver");
            intent.putExtra("package_name", pkg);
            context.startService(intent);
        } catch (Exception e) {
            LogUtil.logException(TAG, "[onReplacedApp] pkg: " + pkg + ", failed", e);
        }
    }

    private void onUninstallApp(Context context, String pkg) {
        try {
            Intent intent = new Intent("com.htc.pitroad.appminer.action.PACKAGE_REMOVED");
            intent.setClass(context, AppInfoService.class);
            intent.putExtra("intent_from", "appinfo_receiver");
            intent.putExtra("package_name", pkg);
            context.startService(intent);
        } catch (Exception e) {
            LogUtil.logException(TAG, "[onUninstallApp] pkg: " + pkg + ", failed", e);
        }
    }

    private void onInstallApp(Context context, String pkg) {
        try {
            Intent intent = new Intent("com.htc.pitroad.appminer.action.PACKAGE_ADDED");
            intent.setClass(context, AppInfoService.class);
            intent.putExtra("intent_from", "appinfo_receiver");
            intent.putExtra("package_name", pkg);
            context.startService(intent);
        } catch (Exception e) {
            LogUtil.logException(TAG, "[onInstallApp] pkg: " + pkg + ", failed", e);
        }
    }
}
