/*
 * Runs a long-lived Android service that keeps a database of installed packages in step with the
 * device and a sync server, and exposes usage, game tuning, app lock, auto-start and power data to
 * bound clients through a binder that mostly delegates to UsageCalculator and other managers. A
 * first-launch pipeline fills the database from the device and then walks power-profile sync,
 * upload and download. It is tracked by a persisted stage and an in-memory status, and
 * onSyncStateChanged events advance it. Package add, replace and remove intents each spawn a
 * worker thread, and the replace and remove workers and the validator serialize on syncLock.
 * Registered remote callbacks receive progress and app events, and any callback that throws
 * RemoteException is dropped.
 */
package com.htc.pitroad.appminer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityManager;

import com.htc.pitroad.R;
import com.htc.pitroad.ai.util.AiUtils;
import com.htc.pitroad.applock.receivers.AppLockInternalReceiver;
import com.htc.pitroad.applock.services.AppLockService;
import com.htc.pitroad.applock.util.AppLockLauncher;
import com.htc.pitroad.applock.util.AppLockUtils;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.appevent.AppInfoSyncManager;
import com.htc.pitroad.appminer.appevent.EnhancerServiceManager;
import com.htc.pitroad.appminer.appevent.ProcessSourceSelector;
import com.htc.pitroad.appminer.appevent.RuntimeReceiverManager;
import com.htc.pitroad.appminer.appevent.ServerSyncManager;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.dao.AppInfoPackageDao;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.database.AppInfoUtil;
import com.htc.pitroad.appminer.database.AppPreferences;
import com.htc.pitroad.appminer.database.AppVersionUtil;
import com.htc.pitroad.appminer.database.CallbackRegistrar;
import com.htc.pitroad.appminer.database.DatabaseUpgradeHelper;
import com.htc.pitroad.appminer.database.PackageGameUtil;
import com.htc.pitroad.appminer.database.TopPackageTracker;
import com.htc.pitroad.appminer.receivers.AppInfoReceiver;
import com.htc.pitroad.appminer.receivers.PowerWarningReceiver;
import com.htc.pitroad.autostart.guard.AutoStartGuardManager;
import com.htc.pitroad.autostart.object.AppAutoStartInfo;
import com.htc.pitroad.autostart.util.AutoStartGuardAppCategory;
import com.htc.pitroad.boost.process.AISBPreferences;
import com.htc.pitroad.boost.service.AISmartBoostService;
import com.htc.pitroad.boost.service.SmartBoostService;
import com.htc.pitroad.clean.schedule.ScheduleTaskExecutor;
import com.htc.pitroad.clean.schedule.ScheduledScanMgr;
import com.htc.pitroad.gift.GiftMonitor;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.optfgapp.receivers.ReceiverOFA;
import com.htc.pitroad.power.background.BackgroundAppManager;
import com.htc.pitroad.power.background.ForegroundHistoryManager;
import com.htc.pitroad.power.background.PowerPolicyManager;
import com.htc.pitroad.power.db.BatteryInfo;
import com.htc.pitroad.power.monitor.BatteryMonitor;
import com.htc.pitroad.power.object.PowerOptStatus;
import com.htc.pitroad.power.object.PowerUsageAverage;
import com.htc.pitroad.power.object.PowerUsageHistory;
import com.htc.pitroad.power.task.ComputeSavingTimeTask;
import com.htc.pitroad.settings.provider.SettingsProvider;
import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * This is a service for collecting app information and serving it to clients.
 */
public class AppInfoService extends Service implements AppInfoNotifier.AppInfoListener,
        ServerSyncManager.SyncListener, CallbackRegistrar.TopPackageListener {
    /**
     * This is an enumerator for representing the first launch stage.
     */
    public enum FirstLaunchStage {
        /** It represents the initial stage */
        NONE,
        /** It represents the stage for getting package data from device */
        GET_PACKAGES_FROM_DEVICE,
        /** It represents the stage for getting power profile data from server */
        GET_POWER_PROFILE_FROM_SERVER,
        /** It represents the stage for uploading package data to server */
        SET_PACKAGES_TO_SERVER,
        /** It represents the stage for getting package data from server */
        GET_PACKAGES_FROM_SERVER,
        /** It represents the stage for finishing */
        FINISH;
    }

    /**
     * This is an enumerator for representing the status of first launch.
     */
    public enum FirstLaunchStatus {
        /** It represents the initial status */
        NONE,
        /** It represents the beginning status */
        BEGIN,
        /** It represents the running status */
        RUNNING,
        /** It represents the error status */
        ERROR,
        /** It represents the finish status */
        FINISH;
    }

    /**
     * Log tag shared by every LogUtil call in this class and its inner tasks.
     */
    private static final String TAG = "AppInfoService";

    /**
     * Static context read by the inner tasks, the binder stub and the helpers; it is assigned only
     * in onCreate, before any of them can run.
     */
    private static Context appContext = null;

    /**
     * Persistent preferences. onCreate restores the first-launch stage from them, and
     * updateFirstLaunchStage writes each new stage back as its ordinal. They also hold the
     * one-time flags for the synced-all-data broadcast and the usage-stats request.
     */
    private AppPreferences appMinerSettings = null;

    // for AppInfo callback function
    private SparseArray<AppInfoIntegrateCallback> callbacks = new SparseArray<AppInfoIntegrateCallback>();

    /**
     * Kept as fields so that onDestroy removes exactly the listener instance that
     * registerTouchExplorationListener added.
     */
    private TouchExplorationListener touchExplorationListener = null;
    private AccessibilityManager accessibilityManager = null;

    /**
     * Current first-launch step. It survives restarts because each change is stored as its ordinal
     * in appMinerSettings; for example GET_PACKAGES_FROM_SERVER is stored as 4 and restored
     * through stageFromOrdinal in onCreate.
     */
    private FirstLaunchStage firstLaunchStage = FirstLaunchStage.NONE;
    /**
     * Starts as NONE on every service creation and is never persisted, so after a restart
     * initialFirstLaunch sees NONE and runs a new initializer pass from the saved stage.
     */
    private FirstLaunchStatus firstLaunchStatus = FirstLaunchStatus.NONE;
    /**
     * Becomes true only when initialFirstLaunch sees both stage and status at NONE. It is reported
     * through isFirstLaunch and is never cleared here.
     */
    private boolean firstLaunch = false;
    /**
     * Prevents validateDatabase from starting a second validation thread, forced checks included.
     * Nothing in the task clears it; onStartCommand resets it before each non-forced validation.
     */
    private boolean databaseValidating = false;

    /**
     * Process-based top-package source. It is started in onCreate and stopped once framework
     * package callbacks arrive or the service is destroyed.
     */
    private ProcessSourceSelector topPackageCallback = null;

    /**
     * Stays null unless the device check in onCreate passes; only then are visible and top package
     * callbacks registered.
     */
    private CallbackRegistrar topPackageMonitor = null;

    /**
     * Read by InstalledAppTask after each retry sleep, so that a pending retry loop ends once the
     * service has been destroyed.
     */
    private boolean destroyed = false;
    /**
     * Makes the boot-completed work in onStartCommand run once per service instance, even when
     * both accepted senders deliver the action.
     */
    private boolean bootCompleted = false;

    /**
     * Decides whether appLockConnection rebinds after a disconnect. bindAppLockService sets it,
     * and both unbind paths clear it before unbinding.
     */
    private boolean appLockWanted = true;

    /**
     * Monitor held by the uninstall, replace, first-launch and validation tasks, so that they
     * change the database one at a time. It is separate from the service's own monitor used by the
     * synchronized methods, which those tasks call into while holding it.
     */
    private final Object syncLock = new Object();

    /**
     * These flags hold bindService's result. Each unbind therefore runs only after a successful
     * bind, and repeated bind calls are ignored.
     */
    private boolean smartBoostBound = false;
    private boolean aiSmartBoostBound = false;

    /**
     * Handles a newly added package on its own thread. It reads the package's PackageInfo, builds
     * and inserts a database row, and starts the per-package server chain with a power-profile
     * sync. It retries when the package manager does not know the package yet.
     */
    private class InstalledAppTask implements Runnable {
        private String packageName = null;
        private int retryCount = 0;

        public InstalledAppTask(final String pkg) {
            super();
            packageName = pkg;
        }

        /**
         * Synchronized on the task object rather than syncLock, so an install can run alongside
         * the replace, remove, first-launch and validation tasks.
         */
        @Override
        public synchronized void run() {
            // A null name means the intent carried no package_name extra; nothing is written and
            // no sync starts.
            if (packageName == null) {
                LogUtil.logDebug(TAG, "[onInstallApp] package name is empty");
                return;
            }

            // The loop exits through break on success, when the service is destroyed, or after the
            // retry limit; continue follows only a failed lookup.
            while (true) {
                LogUtil.logDebug(TAG, "[onInstallApp] package:" + packageName);

                PackageManager pm = appContext.getPackageManager();
                PackageInfo pi = null;
                AppInfoPackage pkg = null;
                try {
                    // Uses the same flag combination as ReplacedAppTask and the first-launch scan,
                    // so rows are built from the same package data in every path.
                    pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | 0x00001000);
                    pkg = AppInfoUtil.buildAppInfo(appContext, pi);
                    // No row is written when buildAppInfo returns null.
                    if (pkg != null) {
                        try {
                            // A constraint error means a row for this package already exists. The
                            // catch deletes it and inserts the fresh row in its place; a second
                            // failure there is not caught by this task.
                            AppInfoDbHelper.getInstance().insertPackage(pkg, false);
                        } catch (SQLiteConstraintException e) {
                            LogUtil.logDebug(TAG, "[onInstallApp] SQLiteConstraintException"
                                    + " package:" + packageName);
                            AppInfoDbHelper.getInstance().deletePackageByPackageName(packageName);
                            AppInfoDbHelper.getInstance().insertPackage(pkg, false);
                        }
                    }

                    // Both follow-ups run only after a successful lookup. Once onSyncStateChanged
                    // sees the power-profile sync finish for this row, it chains the upload and
                    // then the per-package data sync.
                    handleAlexaAppInstalled(packageName);
                    ServerSyncManager.getInstance().triggerSyncOnePowerProfile(pkg, true);
                    break;
                } catch (PackageManager.NameNotFoundException e) {
                    // Package not visible yet: wait 30 seconds and retry. Worked count: the first
                    // four lookups each fail and sleep, and retryCount reaches 4 after the fourth,
                    // which exceeds 3 and ends the loop. A package that never appears therefore
                    // costs four lookups and about two minutes.
                    LogUtil.logDebug(TAG, "[onInstallApp] package name" +
                            " not found, package:" + packageName);

                    LogUtil.logDebug(TAG, "[onInstallApp] Waiting 30000" +
                            "ms to retry, count:" + retryCount + ", max:3" +
                            ", package:" + packageName);
                    try {
                        // An interrupt only shortens the wait; the loop still checks destroyed and
                        // counts the retry.
                        Thread.sleep(30000L);
                    } catch (InterruptedException ie) {
                        LogUtil.logDebug(TAG, "[onInstallApp]" +
                                " InterruptedException, package:" + packageName, e);
                    }

                    // Checked after the sleep, so a destroy during the wait stops the loop before
                    // another lookup.
                    if (destroyed) {
                        break;
                    }

                    retryCount++;
                    if (retryCount > 3) {
                        break;
                    }

                    continue;
                }
            }
        }
    }

    /**
     * Removes a package's row after it leaves the device. DatabaseValidationTask also spawns it
     * for rows whose package is no longer installed.
     */
    private class UninstalledAppTask implements Runnable {
        private String packageName = null;

        public UninstalledAppTask(final String pkg) {
            super();
            packageName = pkg;
        }

        @Override
        public void run() {
            // Held for the whole removal, so a removal queued by the validator waits until the
            // validation that spawned it has returned.
            synchronized (syncLock) {
                if (packageName == null) {
                    LogUtil.logDebug(TAG, "[onUninstallApp] package name is empty");
                    return;
                }

                LogUtil.logDebug(TAG, "[onUninstallApp] package:" + packageName);

                AppInfoPackage pkg =
                        AppInfoDbHelper.getInstance().getPackageByPackageName(packageName);
                // Only names that have a row are handled; an unknown name does nothing.
                if (pkg != null) {
                    // The row is marked removed before the upload, so when that upload finishes
                    // onSyncStateChanged does not start a per-package sync for it. The row is
                    // deleted right after the upload is triggered.
                    pkg.setRemoved(true);
                    PowerPolicyManager.getInstance().removePowerPolicy(pkg.getPackageName());
                    ServerSyncManager.getInstance().triggerUploadOneData(pkg, false);
                    AppInfoDbHelper.getInstance().deletePackageByPackageName(packageName);
                }
            }
        }
    }

    /**
     * Refreshes a package's row after an update. When the version code changed, it carries user
     * choices and server statistics from the old row to the new one.
     */
    private class ReplacedAppTask implements Runnable {
        private String packageName = null;

        public ReplacedAppTask(final String pkg) {
            super();
            packageName = pkg;
        }

        @Override
        public void run() {
            synchronized (syncLock) {
                if (packageName == null) {
                    LogUtil.logDebug(TAG, "[onReplacedApp] package name is empty");
                    return;
                }

                LogUtil.logDebug(TAG, "[onReplacedApp] package:" + packageName);

                PackageManager pm = appContext.getPackageManager();
                PackageInfo pi = null;
                AppInfoPackage pkg = null;
                try {
                    pi = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS | 0x00001000);
                    pkg = AppInfoUtil.buildAppInfo(appContext, pi);
                    // When no row can be built, the old row is left untouched and no sync starts.
                    if (pkg == null) {
                        LogUtil.logDebug(TAG, "[HandleReplacedApp] cannot cover to" +
                                " AppInfoPackage");
                        return;
                    }

                    AppInfoPackage oldPackage = AppInfoDbHelper.getInstance().
                            getPackageByPackageName(packageName);

                    try {
                        if (oldPackage != null) {
                            LogUtil.logDebug(TAG, "[onReplacedApp] packageName:" +
                                    packageName + ", newVersion:" + pkg.getVersionCode() +
                                    ", oldVersion:" + oldPackage.getVersionCode());
                            // Equal version codes leave the stored row as it is; only a version
                            // change replaces it. Example: old code 10 and new code 11 upload the
                            // old row as removed, delete it, and insert the new row with the
                            // carried-over fields.
                            if (oldPackage.getVersionCode() != pkg.getVersionCode()) {
                                // The old row is reported to the server as removed before
                                // deletion, in the same way as an uninstall.
                                oldPackage.setRemoved(true);
                                ServerSyncManager.getInstance().triggerUploadOneData(
                                        oldPackage, false);
                                AppInfoDbHelper.getInstance().deletePackageByPackageName(packageName);

                                // These copies keep the install date, app lock, game tuning,
                                // auto-start guard, last use, data usage and server statistics
                                // from the old row. Power-profile sync state and server query
                                // status are reset, so the new version is fetched from the server
                                // again.
                                pkg.setInstalledDate(oldPackage.getInstalledDate());
                                pkg.setAppLock(oldPackage.getAppLock());
                                pkg.setServerMemoryAverage(oldPackage.getServerMemoryAverage());
                                pkg.setGameTuning(oldPackage.getGameTuning());
                                pkg.setServerAppLockRate(oldPackage.getServerAppLockRate());
                                pkg.setServerAppLockCount(oldPackage.getServerAppLockCount());
                                pkg.setServerAppLockDevices(oldPackage.getServerAppLockDevices());
                                pkg.setServerGameTuningCount(oldPackage.getServerGameTuningCount());
                                pkg.setServerGameTuningDevices(oldPackage.getServerGameTuningDevices());
                                pkg.setServerGameTuningRate(oldPackage.getServerGameTuningRate());
                                pkg.setServerGameTuningCount(oldPackage.getServerGameTuningCount());
                                pkg.setServerMemoryPeak(oldPackage.getServerMemoryPeak());
                                // The sync flags follow the carried values: a non-zero app lock or
                                // game tuning value means the setting is treated as on.
                                pkg.setSyncAppLockStatus(oldPackage.getAppLock() != 0);
                                pkg.setSyncGameTuningStatus(oldPackage.getGameTuning() != 0);
                                pkg.setPowerProfileSynced(false);
                                pkg.setQueryServerStatus(0);
                                pkg.setRemoved(false);
                                pkg.setLastUsed(oldPackage.getLastUsed());
                                pkg.setDataUsageOneDay(oldPackage.getDataUsageOneDay());
                                pkg.setDataUsageOneWeek(oldPackage.getDataUsageOneWeek());
                                pkg.setAutoStartGuard(oldPackage.getAutoStartGuard());
                                pkg.setAutoStartGuard(oldPackage.getAutoStartGuard());
                                // The updated flag later suppresses the installed broadcast and
                                // sets EXTRA_REPLACING in the game-tuning broadcast in
                                // onSyncStateChanged.
                                pkg.setUpdated(true);

                                // Copy the old value only when neither side is -1.
                                if (pkg.getAutoStartGuard() != -1 && oldPackage.getAutoStartGuard() != -1) {
                                    pkg.setAutoStartGuard(oldPackage.getAutoStartGuard());
                                }

                                AppInfoDbHelper.getInstance(appContext).insertPackage(pkg, false);
                            }
                        } else {
                            // A replace event for a package with no row is handled as a plain
                            // insert.
                            LogUtil.logDebug(TAG, "[onReplacedApp] packageName:" +
                                    packageName + " not in database");
                            AppInfoDbHelper.getInstance(appContext).insertPackage(pkg, false);
                        }
                    } catch (SQLiteConstraintException e) {
                        // On a constraint failure the row is replaced by a delete and an insert.
                        // The flags already set on pkg are kept.
                        LogUtil.logDebug(TAG, "[onReplacedApp] SQLite error", e);
                        AppInfoDbHelper.getInstance(appContext).
                                deletePackageByPackageName(packageName);
                        AppInfoDbHelper.getInstance(appContext).insertPackage(pkg, false);
                    }

                    // Runs for every successful lookup, including an unchanged version code, so
                    // the per-package server chain restarts after each replace.
                    handleAlexaAppInstalled(packageName);
                    ServerSyncManager.getInstance().triggerSyncOnePowerProfile(pkg, true);
                } catch (PackageManager.NameNotFoundException e) {
                    // Unlike an install, a missing package on replace is logged once and not
                    // retried.
                    LogUtil.logDebug(TAG, "[onReplacedApp] package name not found");
                }
            }
        }
    }

    /**
     * Runs one pass of the first-launch pipeline on its own thread. When starting fresh it builds
     * the database from the device, and it then triggers the server step for the current stage.
     * onSyncStateChanged advances the later steps.
     */
    private class FirstLaunchInitializer implements Runnable {
        @Override
        public void run() {
            synchronized (syncLock) {
                try {
                    LogUtil.logDebug(TAG, "[HandleFirstLaunchInitializer] stage:" +
                            firstLaunchStage.name() + ", status:" + firstLaunchStatus.name());
                    // Only BEGIN, set by initialFirstLaunch, or ERROR may proceed. A RUNNING
                    // status means another pass owns the pipeline, so this pass is skipped.
                    if (firstLaunchStatus == FirstLaunchStatus.BEGIN ||
                            firstLaunchStatus == FirstLaunchStatus.ERROR) {
                        // Update status of first launch.
                        updateFirstLaunchStatus(FirstLaunchStatus.RUNNING);

                        // The device scan runs when starting from NONE or when an earlier pass
                        // stopped during it. A pass resumed at a later stage goes straight to that
                        // stage's server step.
                        if (firstLaunchStage == FirstLaunchStage.NONE ||
                                firstLaunchStage == FirstLaunchStage.GET_PACKAGES_FROM_DEVICE) {
                            // Update stage of first launch.
                            updateFirstLaunchStage(FirstLaunchStage.GET_PACKAGES_FROM_DEVICE);

                            if (appMinerSettings != null) {
                                appMinerSettings.setFirstInstallStage(firstLaunchStage.ordinal());
                                // clear power profile version.
                                appMinerSettings.setLastPowerProfileVersion("");
                            }

                            // Build data to database.
                            PackageManager pm = appContext.getPackageManager();
                            // Reads every installed package with the same flags as the
                            // single-package tasks.
                            List<PackageInfo> packageList =
                                    pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | 0x00001000);
                            List<AppInfoPackage> appInfoList =
                                    AppInfoUtil.buildAppInfoList(appContext, packageList);
                            // A package that violates a constraint is logged and skipped, so one
                            // duplicate does not stop the rest of the list.
                            if (appInfoList != null) {
                                for (AppInfoPackage pkg : appInfoList) {
                                    try {
                                        AppInfoDbHelper.getInstance().insertPackage(pkg, false);
                                    } catch (SQLiteConstraintException e) {
                                        LogUtil.logDebug(TAG, "" +
                                                "[HandleFirstLaunchInitializer] pkg: " +
                                                pkg.getPackageName() + ", SQLiteConstraintException", e);
                                        continue;
                                    }
                                }
                            }

                            // Failures while copying upgrade data are only logged, so the pipeline
                            // still advances to the power-profile stage.
                            try {
                                // Fill data from old version to new version.
                                if (DatabaseUpgradeHelper.oldVersion < DatabaseUpgradeHelper.newVersion) {
                                    DatabaseUpgradeHelper.moveOldValue(appContext,
                                            AppInfoDbHelper.getInstance().getDatabase(),
                                            DatabaseUpgradeHelper.oldVersion,
                                            DatabaseUpgradeHelper.newVersion);
                                }
                            } catch (Exception e) {
                                LogUtil.logDebug(TAG,
                                        "[HandleFirstLaunchInitializer] Exception: " + e.getMessage(), e);
                            }

                            // Update category for auto start info.
                            if (AutoStartGuardAppCategory.needsUpgrade(appContext)) AutoStartGuardAppCategory.doUpgrade(appContext);

                            // Update stage of first launch.
                            updateFirstLaunchStage(FirstLaunchStage.GET_POWER_PROFILE_FROM_SERVER);
                        }

                        // Upload the packages.
                        if (firstLaunchStage == FirstLaunchStage.SET_PACKAGES_TO_SERVER) {
                            // Exactly one server step is triggered per pass. After a fresh scan
                            // that step is the power-profile sync; a pass resumed after an error
                            // or restart starts the step named by the saved stage. Stage FINISH
                            // triggers nothing.
                            ServerSyncManager.getInstance().triggerUploadAllData(true);
                        }
                        // Get the packages.
                        else if (firstLaunchStage == FirstLaunchStage.GET_PACKAGES_FROM_SERVER) {
                            ServerSyncManager.getInstance().triggerSyncAllData();
                        }
                        // Get the power profiles.
                        else if (firstLaunchStage == FirstLaunchStage.GET_POWER_PROFILE_FROM_SERVER) {
                            ServerSyncManager.getInstance().triggerSyncAllPowerProfile(true);
                        }
                    } else {
                        // Reached when the status is NONE, RUNNING or FINISH.
                        LogUtil.logDebug(TAG, "[HandleFirstLaunchInitializer] have" +
                                " thread is running! so skip this.");
                    }
                } catch (Exception e) {
                    // Update status of first launch.
                    updateFirstLaunchStatus(FirstLaunchStatus.ERROR);
                    // Setting ERROR above also forces a database validation through
                    // updateFirstLaunchStatus, and it lets the next initialFirstLaunch start a new
                    // pass.
                    LogUtil.logDebug(TAG, "[HandleFirstLaunchInitializer] error: " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Forwards each touch exploration change to ReceiverOFA as an explicit broadcast that requires
     * a permission, with the new state in talkback_enabled.
     */
    private class TouchExplorationListener implements AccessibilityManager.TouchExplorationStateChangeListener {
        @Override
        public void onTouchExplorationStateChanged(boolean enabled) {
            LogUtil.logDebug(TAG, "[onTouchExplorationStateChanged]" +
                    " SendBroadcast To GameTuning Receiver, enabled:" + enabled);
            Intent gameTuningReceiver = new Intent();
            gameTuningReceiver.setAction("com.htc.intent.action.TALKBACK_STATE_CHANGED");
            gameTuningReceiver.putExtra("talkback_enabled", enabled);
            gameTuningReceiver.setClass(appContext, ReceiverOFA.class);
            appContext.sendBroadcast(gameTuningReceiver, "com.htc.permission.APP_DEFAULT");
        }
    }

    /**
     * Checks that the database lists exactly the installed packages. It compares CRC32 checksums
     * of the concatenated, sorted package names from the device and from the database. On a
     * mismatch it restarts first launch and removes rows for packages gone from the device.
     */
    private class DatabaseValidationTask implements Runnable {
        /**
         * When true, the check runs even before first launch has finished; the ERROR path in
         * updateFirstLaunchStatus passes true.
         */
        private boolean forced = false;

        public DatabaseValidationTask(boolean force) {
            forced = force;
        }

        @Override
        public void run() {
            synchronized (syncLock) {
                LogUtil.logDebug(TAG, "[HandleDatabaseValidation] stage:" +
                        firstLaunchStage.name() + ", status:" + firstLaunchStatus.name());

                try {
                    // Non-forced checks wait for stage FINISH, so they never compare against a
                    // half-built database.
                    if (forced || (firstLaunchStage == FirstLaunchStage.FINISH)) {
                        PackageManager pm = appContext.getPackageManager();
                        // Flags 0 are enough, since only package names are compared.
                        List<PackageInfo> deviceList = pm.getInstalledPackages(0);
                        List<String> devicePackageList = new ArrayList<String>();

                        // Sorting by lower-cased name makes the device string independent of the
                        // order getInstalledPackages returns. For example, b.app and A.app become
                        // A.app then b.app, joined as A.appb.app.
                        Collections.sort(deviceList, new Comparator<PackageInfo>() {
                            @Override
                            public int compare(PackageInfo p1, PackageInfo p2) {
                                return compareByName(p1, p2);
                            }

                            public int compareByName(PackageInfo p1, PackageInfo p2) {
                                return p1.packageName.toLowerCase().
                                        compareTo(p2.packageName.toLowerCase());
                            }
                        });

                        // Names are joined without separators and then hashed. The device string
                        // and the database string must give equal checksums for the database to be
                        // accepted.
                        String info = "";
                        if (deviceList != null) {
                            for (PackageInfo pkg : deviceList) {
                                info += pkg.packageName;
                                devicePackageList.add(pkg.packageName);
                            }
                            LogUtil.logDebug(TAG, "[HandleDatabaseValidation] device: " +
                                    deviceList.size());
                        } else {
                            LogUtil.logDebug(TAG, "[HandleDatabaseValidation] device list" +
                                    " is null");
                        }
                        String deviceCrc = computeCrc(info);
                        LogUtil.logDebug(TAG, "[HandleDatabaseValidation] device CRC:" +
                                deviceCrc);

                        String dbInfo = "";
                        List<AppInfoPackage> dbList =
                                AppInfoDbHelper.getInstance().getPackageListAllOrdered(true);
                        if (dbList != null) {
                            for (AppInfoPackage pkg : dbList) {
                                dbInfo += pkg.getPackageName();
                            }
                            LogUtil.logDebug(TAG, "[HandleDatabaseValidation] db: " +
                                    dbList.size());
                        } else {
                            LogUtil.logDebug(TAG, "[HandleDatabaseValidation]" +
                                    " database list is null");
                        }
                        String dbCrc = computeCrc(dbInfo);
                        LogUtil.logDebug(TAG, "[HandleDatabaseValidation] database" +
                                " CRC:" + dbCrc);

                        // Any difference, including a package missing on either side, resets the
                        // stage to NONE and the status to ERROR, so initialFirstLaunch starts a
                        // full rebuild. The ERROR update also requests a forced validation, which
                        // databaseValidating suppresses.
                        if (!dbCrc.equals(deviceCrc)) {
                            LogUtil.logDebug(TAG, "[HandleDatabaseValidation] CRC is" +
                                    " different, device:" + deviceCrc + ", db: " + dbCrc);
                            updateFirstLaunchStage(FirstLaunchStage.NONE);
                            updateFirstLaunchStatus(FirstLaunchStatus.ERROR);
                            initialFirstLaunch();

                            // Rows for packages no longer on the device are removed through
                            // UninstalledAppTask threads. Those threads block on syncLock until
                            // this validation returns, and the rebuild thread started by
                            // initialFirstLaunch waits on the same lock.
                            List<AppInfoPackage> removedPackages =
                                    AppInfoDbHelper.getInstance().getPackageListNotInDevice(devicePackageList);
                            if (removedPackages != null) {
                                LogUtil.logDebug(TAG, "[HandleDatabaseValidation]" +
                                        " database has removed package, size: " +
                                        removedPackages.size());
                                for (AppInfoPackage pkg : removedPackages) {
                                    LogUtil.logDebug(TAG, "[HandleDatabaseValidation]" +
                                            " start remove pkg:" + pkg.getPackageName());
                                    new Thread(new UninstalledAppTask(pkg.getPackageName())).start();
                                }
                            }
                        }
                    } else {
                        LogUtil.logDebug(TAG, "[HandleDatabaseValidation] database" +
                                " is initialing now! so skip it.");
                        return;
                    }
                } catch (SQLiteException e) {
                    // Only a missing table is repaired: the table is recreated and first launch
                    // restarts from NONE. Other SQLite errors are only logged.
                    LogUtil.logDebug(TAG, "[HandleDatabaseValidation] db error: " +
                            e.getMessage(), e);
                    if (e.getMessage().contains("no such table")) {
                        AppInfoPackageDao.createTable(
                                AppInfoDbHelper.getInstance().getDatabase(), true);
                        updateFirstLaunchStage(FirstLaunchStage.NONE);
                        updateFirstLaunchStatus(FirstLaunchStatus.ERROR);
                        initialFirstLaunch();
                    }
                }
            }
        }

        /**
         * Returns the CRC32 of the string's bytes, in the platform default charset, as eight
         * upper-case hex digits with zero padding. For example, a value of 0x1A2B becomes
         * 00001A2B.
         */
        private String computeCrc(String string) {
            CRC32 crc = new CRC32();
            crc.update(string.getBytes());
            return String.format("%08X", crc.getValue());
        }
    }

    /**
     * Binder returned from every onBind. Its methods mostly forward to UsageCalculator,
     * BatteryMonitor, AutoStartGuardManager or PrefsHelper, passing the static appContext or the
     * base context.
     */
    private final AppInfoService2.AppInfoServiceStub serviceBinder =
            new AppInfoService2.AppInfoServiceStub() {
        @Override
        public long getAverageMemory(String pkgName) {
            return UsageCalculator.getAverageMemory(appContext, pkgName);
        }

        @Override
        public long getPeakMemory(String pkgName) {
            return UsageCalculator.getPeakMemory(appContext, pkgName);
        }

        @Override
        public long getDataUsageWithOneDay(String pkgName) {
            return UsageCalculator.getDataUsageWithOneDay(appContext, pkgName);
        }

        @Override
        public long getDataUsageWithOneWeek(String pkgName) {
            return UsageCalculator.getDataUsageWithOneWeek(appContext, pkgName);
        }

        @Override
        public long getAppLastLaunchDate(String pkgName) {
            return UsageCalculator.getAPPLastLaunchDate(appContext, pkgName);
        }

        @Override
        public boolean registerAppInfoCallBack(AppInfoIntegrateCallback cb) {
            // Registration goes through the synchronized helpers below, which key each callback by
            // its binder's hash.
            return AppInfoService.this.registerAppInfoCallBack(cb);
        }

        @Override
        public boolean unRegisterAppInfoCallBack(AppInfoIntegrateCallback cb) {
            return AppInfoService.this.unRegisterAppInfoCallBack(cb);
        }

        @Override
        public String[] getGameAppList() {
            return UsageCalculator.getGameAppList(appContext);
        }

        @Override
        public String[] getGameAppListByRate(double rate) {
            return UsageCalculator.getGameAppListByRate(appContext, rate);
        }

        @Override
        public String[] getGameAppListByCount(long count) {
            return UsageCalculator.getGameAppListByCount(appContext, count);
        }

        @Override
        public void setGameTuning(String packageName, boolean status) {
            UsageCalculator.setGameTuning(appContext, packageName, status);
        }

        @Override
        public int getGameTuning(String packageName) {
            return UsageCalculator.getGameTuning(appContext, packageName);
        }

        @Override
        public double getGameTuningRate(String packageName) {
            return UsageCalculator.getGameTuningRate(appContext, packageName);
        }

        @Override
        public long getGameTuningCount(String packageName) {
            return UsageCalculator.getGameTuningCount(appContext, packageName);
        }

        @Override
        public void setAppLock(String packageName, boolean status) {
            UsageCalculator.setAppLock(appContext, packageName, status);
        }

        @Override
        public double getAppLockRate(String packageName) {
            return UsageCalculator.getAppLockRate(appContext, packageName);
        }

        @Override
        public long getAppLockCount(String packageName) {
            return UsageCalculator.getAppLockCount(appContext, packageName);
        }

        @Override
        public long getDevicesCount(String packageName) {
            return UsageCalculator.getDevicesCount(appContext, packageName);
        }

        @Override
        public String[] get3rdApps() {
            return UsageCalculator.get3rdApps(appContext);
        }

        @Override
        public String[] get3rdAppsAndVersion() {
            return UsageCalculator.get3rdAppsAndVersion(appContext);
        }

        @Override
        public int getNotifyMode() {
            AppInfoNotifier.NotifyMode currentNotifyMode =
                    AppInfoNotifier.getInstance().getMode();
            // Maps the notifier mode to an int: ACCESSIBILITY gives 0, USAGESTATEMANAGER gives 1,
            // and any other mode gives -1.
            int returnMode = -1;

            if (currentNotifyMode == AppInfoNotifier.NotifyMode.ACCESSIBILITY) {
                returnMode = 0;
            } else if (currentNotifyMode == AppInfoNotifier.NotifyMode.USAGESTATEMANAGER) {
                returnMode = 1;
            }

            return returnMode;
        }

        @Override
        public int getFirstLaunchStatus() {
            // Asking for the status also starts first launch when either stage or status is still
            // NONE. The result is a FirstLaunchStatus ordinal, and a finished stage is always
            // reported as FINISH (4). For example, stage SET_PACKAGES_TO_SERVER with status
            // RUNNING returns 2.
            if ((firstLaunchStage == FirstLaunchStage.NONE) ||
                    (firstLaunchStatus == FirstLaunchStatus.NONE)) {
                initialFirstLaunch();
            }

            if (firstLaunchStage == FirstLaunchStage.FINISH) {
                return FirstLaunchStatus.FINISH.ordinal();
            } else {
                return firstLaunchStatus.ordinal();
            }
        }

        @Override
        public int getAutoStartGuardStatus() {
            return AutoStartGuardManager.getInstance(appContext).getGuardStatus();
        }

        @Override
        public void refresh() {
        }

        @Override
        public boolean hasUsageStatsPermission() {
            return AppInfoNotifier.getInstance().hasPermission(appContext);
        }

        @Override
        public boolean isFirstLaunch() {
            return firstLaunch;
        }

        // Interface for access SharedPreferences.
        @Override
        public boolean getBooleanPreference(String key, boolean defaultValue) throws RemoteException {
            boolean value = defaultValue;
            // A stored value of another type makes the helper throw ClassCastException, which is
            // rethrown as the RemoteException the interface declares. The int, long and string
            // getters below follow the same pattern.
            try {
                value = PrefsHelper.getBoolean2(getBaseContext(), key, defaultValue);
            } catch (ClassCastException e) {
                throw new RemoteException("Please check the preference value type");
            }
            return value;
        }

        @Override
        public int getIntPreference(String key, int defaultValue) throws RemoteException {
            int value = defaultValue;
            try {
                value = PrefsHelper.getInt2(getBaseContext(), key, defaultValue);
            } catch (ClassCastException e) {
                throw new RemoteException("Please check the preference value type");
            }
            return value;
        }

        @Override
        public long getLongPreference(String key, long defaultValue) throws RemoteException {
            long value = defaultValue;
            try {
                value = PrefsHelper.getLong2(getBaseContext(), key, defaultValue);
            } catch (ClassCastException e) {
                throw new RemoteException("Please check the preference value type");
            }
            return value;
        }

        @Override
        public String getStringPreference(String key, String defaultValue) throws RemoteException {
            String value = defaultValue;
            try {
                value = PrefsHelper.getString2(getBaseContext(), key, defaultValue);
            } catch (ClassCastException e) {
                throw new RemoteException("Please check the preference value type");
            }
            return value;
        }

        @Override
        public void setBooleanPreference(String key, boolean value) {
            // Setters use the MultiProcess save helpers; only boolean and int setters are exposed
            // here.
            PrefsHelper.saveBooleanMultiProcess(getBaseContext(), key, value);
        }

        @Override
        public void setIntPreference(String key, int value) {
            PrefsHelper.saveIntMultiProcess(getBaseContext(), key, value);
        }

        @Override
        public List<AppAutoStartInfo> getAutoStartApps() {
            return UsageCalculator.getAutoStartApps(appContext, false);
        }

        @Override
        public AppAutoStartInfo getAutoStartInfo(String pkg) {
            return UsageCalculator.getAutoStartInfo(pkg);
        }

        @Override
        public void setAutoStartGuard(String pkg, boolean guard, int delay) {
            UsageCalculator.setAutoStartGuard(appContext, pkg, guard, delay);
        }

        @Override
        public void setAutoStartDelay(String pkg, int delay) {
            // The delay doubles as the guard switch: a delay of 0 or less turns the guard off,
            // while a delay of 30 turns it on with 30 as the delay.
            UsageCalculator.setAutoStartGuard(appContext, pkg, (delay > 0), delay);
        }

        @Override
        public void notifyAutoStartSettingChanged(String pkg, int count) {
            AutoStartGuardManager.getInstance(appContext).notifySettingChanged(pkg, count);
        }

        @Override
        public List<PowerUsageAverage> getPowerUsageAverageList(int flag, long start, long end) {
            return UsageCalculator.getPowerUsageAverageList(appContext, flag, start, end);
        }

        @Override
        public List<PowerUsageHistory> getPowerUsageHistoryList(int flag, String pkgName, long start, long end) {
            return UsageCalculator.getPowerUsageHistoryList(flag, pkgName, start, end);
        }

        @Override
        public List<BatteryInfo> getBatteryInfoList(long start, long end) {
            return BatteryMonitor.getInstance(appContext).queryData(start, end);
        }

        @Override
        public List<PowerOptStatus> getAppOptStatusList(List<String> pkgs) {
            return UsageCalculator.getAppOptStatusList(pkgs, true);
        }

        @Override
        public long getFirstBatteryRecordTime() {
            return BatteryMonitor.getInstance(appContext).getFirstRecordTime();
        }

        @Override
        public float getBatteryCapacity() {
            // Passes false, while initBootTasks calls the same method with true at boot.
            return UsageCalculator.getBatteryCapacity(appContext, false);
        }

        @Override
        public int getAppPowerPolicyStatus(String pkgName) {
            LogUtil.logDebug(TAG, "[getAppPowerPolicyStatus] pkg:" + pkgName);
            return UsageCalculator.getAppPowerPolicyStatus(appContext, pkgName);
        }

        @Override
        public boolean setAppPowerPolicyStatus(String pkgName, boolean enable) {
            LogUtil.logDebug(TAG, "[setAppPowerPolicyStatus] pkg:" + pkgName +
                    ", enable: " + enable);
            return UsageCalculator.setAppPowerPolicy(pkgName, enable);
        }

        @Override
        public List<String> getPowerPolicyList(int flag) {
            LogUtil.logDebug(TAG, "[getPowerPolicyList] type: " + flag);
            return UsageCalculator.getPowerPolicyList(appContext, flag);
        }

        @Override
        public boolean isCharging() {
            return BatteryMonitor.getInstance(appContext).isCharging();
        }

        @Override
        public void bindSmartBoostService() {
            // Boost bind calls go to the service methods, so the bound flags stay consistent with
            // the bindings made in onCreate and released in onDestroy.
            AppInfoService.this.bindSmartBoostService();
        }

        @Override
        public void unbindSmartBoostService() {
            AppInfoService.this.unbindSmartBoostService();
        }

        @Override
        public void bindAiSmartBoostService() {
            AppInfoService.this.bindAiSmartBoostService();
        }

        @Override
        public void unbindAiSmartBoostService() {
            AppInfoService.this.unbindAiSmartBoostService();
        }
    };

    @Override
    public void onCreate() {
        LogUtil.logDebug(TAG, "[onCreate]");
        super.onCreate();

        // Must come first, because the tasks, binder and helpers started below read the static
        // appContext.
        appContext = getApplicationContext();
        appMinerSettings = new AppPreferences(appContext);
        // Restores the persisted stage; an unknown ordinal maps to NONE. The status is not
        // restored and stays NONE.
        firstLaunchStage =
                stageFromOrdinal(appMinerSettings.getFirstInstallStage());

        startForegroundNotification();
        startEnhancerService();

        AppVersionUtil.getAppVersion(this);

        // Start app info sync.
        AppInfoSyncManager.getInstance().startSync(appContext);

        AppInfoNotifier.getInstance().registerListener(this);

        // The listener is added before startSync, so sync events from the very start reach
        // onSyncStateChanged.
        ServerSyncManager.getInstance().addListener(this);
        ServerSyncManager.getInstance().startSync(appContext);

        // The process-based source runs until framework callbacks from topPackageMonitor replace
        // it.
        topPackageCallback = new ProcessSourceSelector(this);
        topPackageCallback.startSource();

        // Start background app manager
        BackgroundAppManager.getInstance().register();

        // ForegroundHistoryManager is used only on Lollipop and later, matching the same guard in
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ForegroundHistoryManager.getInstance().register();
        }

        destroyed = false;

        // It's for getting battery update for battery warning.
        new PowerWarningReceiver().init(this);

        // Start AppLock if we needs
        if (!AppLockUtils.isAdAllowed() && AppLockUtils.isAppLockReady(getApplicationContext())) {
            // When ads are not allowed, app lock is started as a service here. bindAppLockService,
            // called later, only binds when ads are allowed, so at most one of the two paths
            // applies.
            AppLockLauncher.startService(this);
        }

        registerTouchExplorationListener();

        GiftMonitor.getInstance(AppInfoService.this).start();

        // Usage stats access is requested off the main thread, and only when HspBridge reports
        // support.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (HspBridge.getInstance().isSupported(appContext)) {
                    requestUsageStatsAccess();
                }
            }
        }).start();

        AutoStartGuardManager.getInstance(AppInfoService.this).startGuardDog();

        bindAppLockService();

        // Framework visible and top package callbacks are registered only when this check passes.
        // Otherwise topPackageMonitor stays null and the process-based source keeps running.
        if (com.htc.b.a_2.b()) {
            topPackageMonitor = new CallbackRegistrar(appContext, this);
            topPackageMonitor.registerVisible();
            topPackageMonitor.registerTop();
        } else {
            LogUtil.logInfo(TAG, "[onCreate] NOT HTC device, skip to init TopPkgCallbackInterface.");
        }

        // set timer for clean scheduled scanner
        ScheduledScanMgr.initAlarm(AppInfoService.this);

        // Smart boost is bound only when the stored setting is on; the AI variant checks its own
        // conditions inside bindAiSmartBoostService.
        if (isSmartBoostEnabled()) {
            LogUtil.logDebug(TAG, "Enable Smart Boost");
            bindSmartBoostService();
        }

        bindAiSmartBoostService();

        BatteryMonitor.getInstance(appContext).registerReceiver2();

        notifyAppLockProtectListChanged(appContext);

        RuntimeReceiverManager.getInstance().register();
    }

    @Override
    public void onDestroy() {
        LogUtil.logDebug(TAG, "[onDestroy]");

        RuntimeReceiverManager.getInstance().unregister();

        unbindAiSmartBoostService();
        unbindSmartBoostService();

        // Cleared before unbinding so the app lock connection does not rebind. The catch covers
        // the case where app lock was never bound, for which unbindService throws
        // IllegalArgumentException.
        appLockWanted = false;
        try {
            unbindService(appLockConnection);
        } catch (IllegalArgumentException e) {
            LogUtil.logDebug(TAG, "[onDestroy] app lock service not bound", e);
        }

        // stop sync.
        AppInfoSyncManager.getInstance().stop();
        ServerSyncManager.getInstance().stopSync();

        ServerSyncManager.getInstance().removeListener(this);
        AppInfoNotifier.getInstance().unregisterListener(this);

        // From here on, retry loops in InstalledAppTask stop after their current sleep.
        destroyed = true;

        if (topPackageCallback != null) {
            topPackageCallback.stopSource();
            topPackageCallback = null;
        }

        // Set to null so that later progress and event loops, which check for null, skip
        // notification instead of calling clients after destroy.
        if (callbacks != null) {
            callbacks.clear();
            callbacks = null;
        }

        BackgroundAppManager.getInstance().unregister();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ForegroundHistoryManager.getInstance().unregister();
        }

        unregisterTouchExplorationListener();

        GiftMonitor.getInstance(AppInfoService.this).stop();

        AutoStartGuardManager.getInstance(AppInfoService.this).stopGuardDog();

        if (topPackageMonitor != null) {
            topPackageMonitor.unregisterVisible();
            topPackageMonitor.unregisterTop();
        }

        // Tracker cleanup, including the user-present flag that decides between top and visible
        // callbacks, runs only when isEventSeen reports true.
        if (TopPackageTracker.isEventSeen()) {
            TopPackageTracker.getInstance(appContext).unregisterBroadcastReceiver();
            TopPackageTracker.clearEventSeen();
            TopPackageTracker.clearUserPresent();
        }

        BatteryMonitor.getInstance(appContext).unregisterReceiver2();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the intent action; most cases act only for a matching intent_from sender.
        // Every path refreshes the background app cache and returns START_STICKY, and paths with
        // an action also pass the intent to GiftMonitor.
        LogUtil.logDebug(TAG, "[onStartCommand] " + intent);

        // A null intent, as delivered when the platform restarts a sticky service, only refreshes
        // the cache.
        if (intent == null) {
            BackgroundAppManager.getInstance().initializeCache();
            return START_STICKY;
        }

        String action = intent.getAction();
        // intent_from names the sender. Most cases ignore an intent whose value is missing or not
        // on their accepted list.
        String from = intent.getStringExtra("intent_from");

        if (action == null) {
            BackgroundAppManager.getInstance().initializeCache();
            return START_STICKY;
        }

        switch (action) {
            case "com.htc.pitroad.appminer.action.BOOT_COMPLETED":
                if (from != null) {
                    if (from.equals("appinfo_receiver") ||
                            from.equals("PES")) {
                        // Boot work runs once; bootCompleted stays true for the life of this
                        // service instance.
                        if (!bootCompleted) {
                            bootCompleted = true;
                            bindAlexaTriggerPesService();

                            // 1. Please do boot tasks here.
                            initBootTasks();

                            // 2. Notify boot completed.
                            AppInfoSyncManager.getInstance().notifyBootCompleted();

                            // 3. Start first launch.
                            initialFirstLaunch();
                            // Cleared first so validateDatabase can start a new non-forced check,
                            // which only runs if the stage is FINISH.
                            databaseValidating = false;
                            validateDatabase(false);
                        } else {
                            LogUtil.logDebug(TAG,
                                    "[onStartCommand] have boot completed!");
                        }
                    }
                }
                break;

            case "com.htc.pitroad.appminer.action.DB_UPGRADE":
                if (from != null && from.equals("appinfo_dao")) {
                    // After a database upgrade the stage returns to the device scan and the
                    // current status is kept. initialFirstLaunch therefore starts a pass only if
                    // the status is NONE or ERROR.
                    updateFirstLaunchStage(FirstLaunchStage.GET_PACKAGES_FROM_DEVICE);
                    initialFirstLaunch();
                }
                break;

            case "com.htc.pitroad.appminer.action.DB_CRATE":
                if (from != null && from.equals("appinfo_dao")) {
                    // A fresh database returns both stage and status to NONE. initialFirstLaunch
                    // then sets firstLaunch and starts a full pass.
                    updateFirstLaunchStage(FirstLaunchStage.NONE);
                    updateFirstLaunchStatus(FirstLaunchStatus.NONE);
                    initialFirstLaunch();
                }
                break;

            case "com.htc.pitroad.appminer.action.START_SERVICE":
                if (from != null) {
                    if (from.equals("pitroad_landing_page") ||
                            from.equals("pitroad_redirector") ||
                            from.equals("PES")) {
                        initialFirstLaunch();
                        databaseValidating = false;
                        validateDatabase(false);
                    }
                }
                break;

            case "com.htc.pitroad.appminer.action.PACKAGE_ADDED":
                if (from != null && from.equals("appinfo_receiver")) {
                    String packageName = intent.getStringExtra("package_name");
                    // Each package event gets its own thread. Installs do not take syncLock, while
                    // replace and remove wait on it.
                    new Thread(new InstalledAppTask(packageName)).start();
                }
                break;

            case "com.htc.pitroad.appminer.action.PACKAGE_REPLACED":
                if (from != null && from.equals("appinfo_receiver")) {
                    String packageName = intent.getStringExtra("package_name");
                    new Thread(new ReplacedAppTask(packageName)).start();
                }
                break;

            case "com.htc.pitroad.appminer.action.PACKAGE_REMOVED":
                if (from != null && from.equals("appinfo_receiver")) {
                    String packageName = intent.getStringExtra("package_name");
                    new Thread(new UninstalledAppTask(packageName)).start();
                }
                break;

            case "com.htc.pitroad.appminer.action.ENABLE_GAME_TUNING":
                if (from != null && from.equals("pitroad_game_tuning")) {
                    String packageName = intent.getStringExtra("package_name");
                    boolean status = intent.getBooleanExtra("game_tuning_status", false);
                    // Game tuning from the game tuning sender is written directly, using false
                    // when the status extra is missing.
                    UsageCalculator.setGameTuning(this, packageName, status);
                }
                break;

            case "com.htc.pitroad.intent.action.UPDATE_NO_AD_LIST":
                break;

            case "com.htc.pitroad.intent.action.NOTIFY_SEARCH_AUTO_START_APPS_STATUS":
                if (from != null && from.equals("pitroad_auto_start")) {
                    // The status defaults to 0 when the extra is absent.
                    int status = intent.getIntExtra("search_auto_start_apps_status", 0);
                    notifySearchAutoStartAppStatus(status);
                }
                break;

            case "com.htc.pitroad.intent.action.CHECK_JUNK_FILES":
                // The three scheduled checks pass the whole intent to ScheduleTaskExecutor and,
                // unlike most cases, need no intent_from.
                ScheduleTaskExecutor.getInstance().checkJunks(appContext, intent);
                break;

            case "com.htc.pitroad.intent.action.CHECK_INSUFFICIENT_STORAGE":
                ScheduleTaskExecutor.getInstance().postCheckLowStorage(appContext, intent);
                break;

            case "com.htc.pitroad.intent.action.CHECK_RARELY_USED_APPS":
                ScheduleTaskExecutor.getInstance().checkRareUsedApps(appContext, intent);
                break;

            case "com.htc.pitroad.intent.action.CHECK_BATTERY_OPTIMIZER_SUGGESTION":
                new ComputeSavingTimeTask(appContext).execute();
                break;

            case "com.htc.pitroad.intent.action.START_APPLOCK_SERVICE":
                // App lock binding and unbinding can be requested by intent; each helper applies
                // its own readiness and ad checks.
                bindAppLockService();
                break;

            case "com.htc.pitroad.intent.action.STOP_APPLOCK_SERVICE":
                unbindAppLockService();
                break;

            default:
                break;
        }

        // Runs for every intent with an action, whether or not a case matched.
        BackgroundAppManager.getInstance().initializeCache();

        // Handle by GiftMonitor
        GiftMonitor.getInstance(AppInfoService.this).handleIntent(intent);

        return START_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Every bind returns the same serviceBinder. A START_SERVICE bind also releases a thread
        // in AppInfoReceiver that waits on waitLock.
        LogUtil.logDebug(TAG, "[onBind]" + intent);

        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.htc.pitroad.appminer.action.START_SERVICE")) {
                // Wake up the receiver that waits for PES to bind.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logInfo(TAG, "[onBind] PES bound");

                        // The flag is cleared before notify, so a woken waiter, or one that checks
                        // before waiting, sees that the bind already happened. Java requires
                        // notify to run while holding the same lock, otherwise
                        // IllegalMonitorStateException is thrown; only one waiter is woken.
                        AppInfoReceiver.waitingForPes = false;

                        try {
                            synchronized (AppInfoReceiver.waitLock) {
                                AppInfoReceiver.waitLock.notify();
                            }
                        } catch (Exception e) {
                            LogUtil.logDebug(TAG, "[onBind] failed: " + e.getMessage(), e);
                        }
                    }
                }).start();
            } else if (action != null && action.equals("com.htc.pitroad.intent.action.UPDATE_NO_AD_LIST")) {
            }
        }

        return serviceBinder;
    }

    @Override
    public void onAppInfoEvent(final AppInformation info) {
        // Fans an app event out to every registered callback. A callback that throws
        // RemoteException is removed, and i steps back because removal shifts later entries down
        // one index. For example, removing index 1 of three puts the third callback at index 1,
        // which the loop then revisits.
        String packageName = info.getPackageName();
        LogUtil.logDebug(TAG, "[onAppInfoEvent]: " + packageName);

        if (callbacks == null) {
            LogUtil.logDebug(TAG, "call back is null.");
        } else {
            for (int i = 0; i < callbacks.size(); i++) {
                AppInfoIntegrateCallback call = callbacks.valueAt(i);

                if (call != null) {
                    try {
                        call.onAppInfoUpdate(info);
                    } catch (RemoteException e) {
                        LogUtil.logDebug(TAG, e.getMessage(), e);
                        if (unRegisterAppInfoCallBack(call)) {
                            i--;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConnected() {
        LogUtil.logDebug(TAG, "[onAppInfoServiceConnected]");

        // When the notifier connects, the auto-start guard starts and callbacks receive
        // onScanStart; failing callbacks are dropped as in onAppInfoEvent.
        AutoStartGuardManager.getInstance(appContext).startGuardDog();

        if (callbacks == null) {
            LogUtil.logDebug(TAG, "call back is null.");
        } else {
            for (int i = 0; i < callbacks.size(); i++) {
                AppInfoIntegrateCallback call = callbacks.valueAt(i);

                if (call != null) {
                    try {
                        call.onScanStart();
                    } catch (RemoteException e) {
                        LogUtil.logDebug(TAG, e.getMessage(), e);
                        if (unRegisterAppInfoCallBack(call)) {
                            i--;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDisconnected() {
        LogUtil.logDebug(TAG, "[onAppInfoServiceDisconnected]");

        // Mirror of onConnected: stops the guard and sends onScanEnd, dropping failing callbacks.
        AutoStartGuardManager.getInstance(appContext).stopGuardDog();

        if (callbacks == null) {
            LogUtil.logDebug(TAG, "call back is null.");
        } else {
            for (int i = 0; i < callbacks.size(); i++) {
                AppInfoIntegrateCallback call = callbacks.valueAt(i);

                if (call != null) {
                    try {
                        call.onScanEnd();
                    } catch (RemoteException e) {
                        LogUtil.logDebug(TAG, e.getMessage(), e);
                        if (unRegisterAppInfoCallBack(call)) {
                            i--;
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getPriority() {
        // Fixed priority 0 reported through the listener interface.
        return 0;
    }

    @Override
    public void onSyncStateChanged(ServerSyncManager.SyncType syncDataType,
            ServerSyncManager.SyncStatus syncDataState, AppInfoPackage pkg, boolean updated) {
        // Advances the first-launch pipeline and the per-package chain from sync events. During
        // first launch, each stage reacts only to its own sync type: power profiles lead to
        // upload-all, upload-all to sync-all, and sync-all to FINISH, while NETWORK_ERROR sets
        // status ERROR. For one package, a finished power-profile sync triggers its upload, and a
        // finished upload triggers its data sync.
        LogUtil.logDebug(TAG, "[onStateChange]" +
                " syncDataType:" + syncDataType.name() +
                ",syncDataState:" + syncDataState.name() +
                ", FirstLaunchStage:" + firstLaunchStage +
                ", forced: " + updated);

        switch (syncDataType) {
            case SYNC_ALL_DATA:
                // Counts only while waiting for server package data; the same event outside that
                // stage is ignored.
                if (firstLaunchStage == FirstLaunchStage.GET_PACKAGES_FROM_SERVER) {
                    switch (syncDataState) {
                        case NETWORK_ERROR:
                            updateFirstLaunchStatus(FirstLaunchStatus.ERROR);
                            break;
                        case FINISH:
                            // Both end at FINISH, which lets non-forced database validation run
                            // from then on and makes initialFirstLaunch return early.
                            updateFirstLaunchStatus(FirstLaunchStatus.FINISH);
                            updateFirstLaunchStage(FirstLaunchStage.FINISH);
                            boolean isFirstState = false;
                            // first_synced is true only for the first such broadcast ever, because
                            // the flag is persisted right after sending.
                            if (!appMinerSettings.getHaveBroadcastSyncedAllData()) {
                                isFirstState = true;
                            }

                            LogUtil.logDebug(TAG, "[onStateChange] SendBroadcast" +
                                    " synced all data, first: " + isFirstState);
                            Intent update = new Intent();
                            update.setAction("com.htc.pitroad.appminer.broadcast.ACTION_SYNCED_ALL_DATA");
                            update.putExtra("first_synced", isFirstState);
                            update.setClass(appContext, AppLockInternalReceiver.class);
                            // Explicit broadcast to AppLockInternalReceiver, delivered only if the
                            // receiver holds the given permission.
                            appContext.sendBroadcast(update, "com.htc.permission.APP_DEFAULT");
                            appMinerSettings.setHaveBroadcastSyncedAllData(true);

                            LogUtil.logDebug(TAG, "[onStateChange] syncedAllInstalledGameApks ");
                            // Finishes by passing the current game app list to PackageGameUtil.
                            String[] array = UsageCalculator.getGameAppList(appContext);
                            PackageGameUtil.syncAllGameApks(appContext, array);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case SYNC_ONE_DATA:
                switch (syncDataState) {
                    case FINISH:
                        if (pkg != null) {
                            String packageName = pkg.getPackageName();
                            // isUpdated is true for rows that ReplacedAppTask created after a
                            // version change. Replaced apps therefore skip the installed
                            // broadcast, and the game-tuning broadcast marks them as replacing.
                            boolean hasUpdated = pkg.isUpdated();
                            LogUtil.logDebug(TAG, "[onStateChange] Sync one data finish," +
                                    " pacakage:" + packageName +
                                    ", updated:" + hasUpdated);

                            // The broadcasts use the row as it is stored now, not the pkg passed
                            // in. A missing row, as after an uninstall, sends nothing.
                            AppInfoPackage updatePkg =
                                    AppInfoDbHelper.getInstance().getPackageByPackageName(packageName);
                            if (!hasUpdated && updatePkg != null) {
                                LogUtil.logDebug(TAG, "[onStateChange] SendBroadcast" +
                                        " installed package: " + packageName);
                                Intent update = new Intent();
                                update.setAction("com.htc.pitroad.appminer.broadcast.ACTION_APP_INSTALLED");
                                update.putExtra("app_packagename",
                                        packageName);
                                update.setClass(appContext, AppLockInternalReceiver.class);
                                appContext.sendBroadcast(update, "com.htc.permission.APP_DEFAULT");
                            }

                            if (updatePkg != null) {
                                // Update app info data for Game tuning
                                LogUtil.logDebug(TAG, "[onStateChange] SendBroadcast" +
                                        " To GameTuning Receiver, pacakage:" + packageName);
                                Intent gameTuningReceiver = new Intent();
                                gameTuningReceiver.setAction("com.htc.intent.action.APPINSTALLED");
                                gameTuningReceiver.putExtra("app_name",
                                        updatePkg.getLabel());
                                gameTuningReceiver.putExtra("app_packagename",
                                        updatePkg.getPackageName());
                                gameTuningReceiver.putExtra("gametuning_rate",
                                        updatePkg.getServerGameTuningRate());
                                gameTuningReceiver.putExtra("notify_game_tuning_count",
                                        updatePkg.getServerGameTuningCount());
                                gameTuningReceiver.putExtra(
                                        "notify_game_tuning_device_count",
                                        updatePkg.getServerGameTuningDevices());
                                // EXTRA_REPLACING carries the updated flag, which is true after a
                                // version change.
                                gameTuningReceiver.putExtra(Intent.EXTRA_REPLACING,
                                        hasUpdated);
                                gameTuningReceiver.setClass(appContext, ReceiverOFA.class);
                                appContext.sendBroadcast(gameTuningReceiver, "com.htc.permission.APP_DEFAULT");

                                LogUtil.logDebug(TAG, "[onStateChange] handleOneInstalledApk ");
                                PackageGameUtil.handleInstalledApk(appContext, updatePkg);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SYNC_ONE_POWER_PROFILE:
                switch (syncDataState) {
                    case FINISH:
                        if (pkg != null) {
                            LogUtil.logDebug(TAG, "[onStateChange] Sync one power" +
                                    " profile finish, pacakage:" + pkg.getPackageName());

                            // Removed packages do not continue to the upload step.
                            if (!pkg.isRemoved()) {
                                ServerSyncManager.getInstance().
                                        triggerUploadOneData(pkg, updated);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case SYNC_ALL_POWER_PROFILE:
                if (firstLaunchStage == FirstLaunchStage.GET_POWER_PROFILE_FROM_SERVER) {
                    switch (syncDataState) {
                        case NETWORK_ERROR:
                            updateFirstLaunchStatus(FirstLaunchStatus.ERROR);
                            break;
                        // INFORMATION_ERROR is treated like FINISH, so power-profile data that
                        // reports an information error still advances first launch to the upload
                        // stage.
                        case INFORMATION_ERROR:
                        case FINISH:
                            updateFirstLaunchStage(FirstLaunchStage.SET_PACKAGES_TO_SERVER);
                            if (firstLaunchStage == FirstLaunchStage.SET_PACKAGES_TO_SERVER) {
                                ServerSyncManager.getInstance().triggerUploadAllData(updated);
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Outside first launch, a finished full power-profile sync still chains into a
                    // full upload.
                    switch (syncDataState) {
                        case FINISH:
                            ServerSyncManager.getInstance().triggerUploadAllData(updated);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case UPLOAD_ONE_DATA:
                switch (syncDataState) {
                    case FINISH:
                        if (pkg != null) {
                            LogUtil.logDebug(TAG, "[onStateChange] Upload one data" +
                                    " finish, pacakage:" + pkg.getPackageName());

                            // A removed package, such as one just uploaded by UninstalledAppTask,
                            // ends the chain after its upload.
                            if (!pkg.isRemoved()) {
                                ServerSyncManager.getInstance().triggerSyncOneData(pkg);
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case UPLOAD_ALL_DATA:
                if (firstLaunchStage == FirstLaunchStage.SET_PACKAGES_TO_SERVER) {
                    switch (syncDataState) {
                        case NETWORK_ERROR:
                            updateFirstLaunchStatus(FirstLaunchStatus.ERROR);
                            break;
                        case FINISH:
                            // Moving to GET_PACKAGES_FROM_SERVER makes the later SYNC_ALL_DATA
                            // events count toward finishing first launch.
                            updateFirstLaunchStage(FirstLaunchStage.GET_PACKAGES_FROM_SERVER);
                            if (firstLaunchStage == FirstLaunchStage.GET_PACKAGES_FROM_SERVER) {
                                ServerSyncManager.getInstance().triggerSyncAllData();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Outside first launch, a finished full upload is followed by a full data
                    // sync.
                    switch (syncDataState) {
                        case FINISH:
                            ServerSyncManager.getInstance().triggerSyncAllData();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private synchronized boolean registerAppInfoCallBack(AppInfoIntegrateCallback call) {
        boolean result = false;
        LogUtil.logDebug(TAG, "[registerAppInfoCallBack]");

        if (call == null) {
            LogUtil.logDebug(TAG, "[registerAppInfoCallBack]" +
                    " callback is null");
            return result;
        }

        // Callbacks are keyed by the hash of their binder, so registering the same binder twice
        // returns false and leaves one entry; a null callback also returns false. The method is
        // synchronized on the service, like the unregister helper and updateFirstLaunchStatus.
        int key = call.asBinder().hashCode();
        if (callbacks.indexOfKey(key) >= 0) {
            LogUtil.logDebug(TAG, "[registerAppInfoCallBack]" +
                            " callback is contained");
        } else {
            callbacks.append(key, call);
            result = true;
        }

        return result;
    }

    private synchronized boolean unRegisterAppInfoCallBack(AppInfoIntegrateCallback call) {
        boolean result = false;
        LogUtil.logDebug(TAG, "[unRegisterAppInfoCallBack]");

        if (call == null) {
            LogUtil.logDebug(TAG, "[unRegisterAppInfoCallBack]" +
                    " callback is null");
        } else {
            // Returns true only when an entry with this binder's hash was removed; the notify
            // loops use that result to decide whether to step back their index.
            int key = call.asBinder().hashCode();
            if (callbacks.indexOfKey(key) < 0) {
                LogUtil.logDebug(TAG, "[unRegisterAppInfoCallBack]" +
                        " callback is not contained");
            } else {
                callbacks.remove(key);
                result = true;
            }
        }

        return result;
    }


    /**
     * This is a method for checking the database validation, make sure
     * the package list in the database is the same as device. If not, we
     * will update the old data.
     * @param forced Force to check the database or not.
     */
    private synchronized void validateDatabase(boolean forced) {
        LogUtil.logDebug(TAG, "[validateDatabase]" +
                " launch stage:" + firstLaunchStage.name() + ",status:" + firstLaunchStatus.name());

        // Starts at most one validation thread while databaseValidating is true. A non-forced call
        // needs stage FINISH, and a forced call skips that check.
        if (forced || (firstLaunchStage == FirstLaunchStage.FINISH)) {
            if (!databaseValidating) {
                databaseValidating = true;
                new Thread(new DatabaseValidationTask(forced)).start();
            }
        }
    }

    private synchronized void initialFirstLaunch() {
        LogUtil.logDebug(TAG, "[initialFirstLaunch]" +
                " launch stage:" + firstLaunchStage.name() +
                ",status:" + firstLaunchStatus.name());

        // Once the stage is FINISH, the method only reports the state to AutoStartGuardManager.
        if (firstLaunchStage == FirstLaunchStage.FINISH) {
            AutoStartGuardManager.getInstance(this).notifyDatabaseCreated(
                    firstLaunchStage, firstLaunchStatus);
            return;
        }

        // Both values are NONE when no stage was saved or after the DB_CRATE action resets them.
        if ((firstLaunchStage == FirstLaunchStage.NONE) &&
                (firstLaunchStatus == FirstLaunchStatus.NONE)) {
            firstLaunch = true;
        }

        // Always trigger the first launch service if isn't complete.
        if ((firstLaunchStatus == FirstLaunchStatus.NONE) ||
                (firstLaunchStatus == FirstLaunchStatus.ERROR) ||
                ((firstLaunchStage == FirstLaunchStage.NONE) &&
                        (firstLaunchStatus == FirstLaunchStatus.FINISH))) {
            // Update status of first launch.
            updateFirstLaunchStatus(FirstLaunchStatus.BEGIN);

            // First, get all package data and upload it to server.
            new Thread(new FirstLaunchInitializer()).start();
        }
    }

    private synchronized void updateFirstLaunchStatus(FirstLaunchStatus status) {
        LogUtil.logDebug(TAG, "[updateFirstLaunchStatus]" +
                " change from:" + firstLaunchStatus.name() + " to:" + status.name());

        // Reports stage and status to AutoStartGuardManager and sends the status ordinal to each
        // callback through onProgress; for example, ERROR is sent as 3.
        firstLaunchStatus = status;
        AutoStartGuardManager.getInstance(this).notifyDatabaseCreated(
                firstLaunchStage, firstLaunchStatus);

        // The loop condition re-checks callbacks for null, since onDestroy sets it to null.
        for (int i = 0; callbacks != null && i < callbacks.size(); i++) {
            AppInfoIntegrateCallback call = callbacks.valueAt(i);

            if (call != null) {
                try {
                    call.onProgress(firstLaunchStatus.ordinal());
                } catch (RemoteException e) {
                    LogUtil.logDebug(TAG, e.getMessage(), e);
                    if (unRegisterAppInfoCallBack(call)) {
                        i--;
                    }
                }
            }
        }

        // ERROR also requests a forced database validation, which starts only if no validation is
        // flagged as running.
        if (firstLaunchStatus == FirstLaunchStatus.ERROR) {
            validateDatabase(true);
        }
    }

    private void updateFirstLaunchStage(FirstLaunchStage stage) {
        LogUtil.logDebug(TAG, "[updateFirstLaunchStage]" +
                " change from:" + firstLaunchStage.name() + " to:" + stage.name());

        // The stage is persisted by ordinal so onCreate can resume it; for example,
        // SET_PACKAGES_TO_SERVER is stored as 3.
        firstLaunchStage = stage;
        AutoStartGuardManager.getInstance(this).notifyDatabaseCreated(
                firstLaunchStage, firstLaunchStatus);

        if (appMinerSettings != null) {
            appMinerSettings.setFirstInstallStage(firstLaunchStage.ordinal());
        }
    }

    private void notifySearchAutoStartAppStatus(int status) {
        LogUtil.logDebug(TAG, "[notifySearchAutoStartAppStatus]" +
                " status: " + status);

        // Sends the auto-start search status to each callback through onError, dropping callbacks
        // that throw RemoteException.
        for (int i = 0; i < callbacks.size(); i++) {
            AppInfoIntegrateCallback call = callbacks.valueAt(i);

            if (call != null) {
                try {
                    call.onError(status);
                } catch (RemoteException e) {
                    LogUtil.logDebug(TAG, e.getMessage(), e);
                    if (unRegisterAppInfoCallBack(call)) {
                        i--;
                    }
                }
            }
        }
    }

    private void registerTouchExplorationListener() {
        touchExplorationListener = new TouchExplorationListener();
        // The listener instance is kept in a field so the same object can be removed in onDestroy.
        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        accessibilityManager.addTouchExplorationStateChangeListener(touchExplorationListener);
    }

    private void unregisterTouchExplorationListener() {
        // Skips removal when registration never happened.
        if (accessibilityManager != null && touchExplorationListener != null) {
            accessibilityManager.removeTouchExplorationStateChangeListener(touchExplorationListener);
        }
    }

    /**
     * This is a method for requesting usage stats access.
     */
    public void requestUsageStatsAccess() {
        AppInfoNotifier.NotifyMode currentNotifyMode = AppInfoNotifier.getInstance().getMode();
        // Runs at most once, as tracked by the persisted flag that is set before the change. Only
        // the usage-stats notify mode qualifies, and the op is changed only while permission is
        // still missing.
        if ((currentNotifyMode == AppInfoNotifier.NotifyMode.USAGESTATEMANAGER) &&
                (!appMinerSettings.getHaveTurnedUsageStats())) {
            // Set have turned usage stats to true
            appMinerSettings.setHaveTurnedUsageStats(true);
            if (!AppInfoNotifier.getInstance().hasPermission(this)) {
                HspBridge.getInstance()
                        .changeUsageStatsOps(this, "com.htc.pitroad", true);
            }
        }
    }

    private FirstLaunchStage stageFromOrdinal(int i) {
        // Maps a saved ordinal back to a stage. Any value without a match, such as -1 or 9, yields
        // NONE, so first launch restarts from the beginning.
        if (i == FirstLaunchStage.NONE.ordinal()) {
            return FirstLaunchStage.NONE;
        } else if (i == FirstLaunchStage.GET_PACKAGES_FROM_DEVICE.ordinal()) {
            return FirstLaunchStage.GET_PACKAGES_FROM_DEVICE;
        } else if (i == FirstLaunchStage.GET_POWER_PROFILE_FROM_SERVER.ordinal()) {
            return FirstLaunchStage.GET_POWER_PROFILE_FROM_SERVER;
        } else if (i == FirstLaunchStage.SET_PACKAGES_TO_SERVER.ordinal()) {
            return FirstLaunchStage.SET_PACKAGES_TO_SERVER;
        } else if (i == FirstLaunchStage.GET_PACKAGES_FROM_SERVER.ordinal()) {
            return FirstLaunchStage.GET_PACKAGES_FROM_SERVER;
        } else if (i == FirstLaunchStage.FINISH.ordinal()) {
            return FirstLaunchStage.FINISH;
        }

        return FirstLaunchStage.NONE;
    }

    private void initBootTasks() {
        // Boot tasks: the repeating scan alarm, a battery capacity read with true (the binder
        // passes false), and the boot hooks of the background app and auto-start guard managers.
        ScheduledScanMgr.setAlarmRepeating(appContext);
        UsageCalculator.getBatteryCapacity(AppInfoService.this, true);
        BackgroundAppManager.getInstance().onBootCompleted();
        AutoStartGuardManager.getInstance(this).onBootCompleted();
    }

    private boolean isSmartBoostEnabled() {
        boolean enabled = false;
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("content");
            builder.authority("com.htc.pitroad.settings.SettingsProvider.authority");
            builder.appendPath("get_preference");
            // The URI path is get_preference, then the key from the string resource, then the
            // value type boolean.
            builder.appendPath(appContext.getString(R.string.pre_smartboost_key));
            builder.appendPath("boolean");
            Uri uri = builder.build();

            // false is passed as the default; any exception from the query also yields false.
            enabled = SettingsProvider.getBooleanFromCursor(
                    appContext.getContentResolver().query(uri, null, null, null, null, null), false);
        } catch (Exception ex) {
            LogUtil.logDebug(TAG, "[checkSmartBoostEnable] error: " +
                    ex.getMessage(), ex);
            enabled = false;
        }
        return enabled;
    }

    @Override
    public void onVisiblePackageChanged(String[] packages, String[] names) {
        // The first visible-package callback switches tracking to visible packages for good: it
        // sets the user-present flag and unregisters top callbacks, after which
        // onTopPackageChanged ignores its input.
        if (!TopPackageTracker.isUserPresent()) {
            TopPackageTracker.setUserPresent(true);
            LogUtil.logInfo(TAG, "[onVisiblePackageChanged] Visible" +
                    " packages patch is enabled. Stop top package patch.");
            topPackageMonitor.unregisterTop();
        }

        if (packages == null) {
            LogUtil.logInfo(TAG, "[onVisiblePackageChanged] Receive null packages from framework.");
        } else if (names == null) {
            LogUtil.logInfo(TAG, "[onVisiblePackageChanged] Receive null names from framework.");
        } else {
            LogUtil.logInfo(TAG, "[onVisiblePackageChanged] Receive from framework:");
            // The package and name arrays are only logged one by one; both go to the tracker
            // together.
            int pkg_size = packages.length;
            for (int j = 0; j < pkg_size; j++) {
                String pkg = packages[j];
                LogUtil.logInfo(TAG, "[onVisiblePackageChanged] packages:" + pkg);
            }
            int name_size = names.length;
            for (int k = 0; k < name_size; k++) {
                String name = names[k];
                LogUtil.logDebug(TAG, "[onVisiblePackageChanged] names:" + name);
            }

            // Stop monitor process
            topPackageCallback.stopSource();
            // The process-based source was stopped just before this dispatch; nothing here
            // restarts it.
            TopPackageTracker.getInstance(appContext).dispatchVisiblePackages(packages, names, false);
        }
    }

    @Override
    public void onTopPackageChanged(String pkg) {
        // Top-package events matter only until visible-package callbacks have taken over.
        if (TopPackageTracker.isUserPresent()) {
            LogUtil.logInfo(TAG, "[onTopPackageChanged] Visible patch is enabled. Skipped.");
        } else {
            if (pkg == null) {
                LogUtil.logInfo(TAG, "[onTopPackageChanged] Receive null packages from framework.");
            } else {
                LogUtil.logInfo(TAG, "[onTopPackageChanged] Receive from framework:" + pkg);

                // Stop monitor process
                topPackageCallback.stopSource();
                TopPackageTracker.getInstance(appContext).dispatchTopPackage(pkg, false);
            }
        }
    }

    private void bindAppLockService() {
        LogUtil.logDebug(TAG, "[bindAppLockService] start+++");
        try {
            // Binds only when app lock is ready and ads are allowed; onCreate takes the
            // start-service path in the opposite ad case.
            if (!AppLockUtils.isAppLockReady(getApplicationContext())) {
                LogUtil.logDebug(TAG, "[bindAppLockService] app lock not ready");
                return;
            }
            if (!AppLockUtils.isAdAllowed()) {
                LogUtil.logDebug(TAG, "[bindAppLockService] not htc device");
                return;
            }

            // Set before binding, so appLockConnection rebinds after a disconnect.
            appLockWanted = true;
            Intent intent = new Intent(this, AppLockService.class);
            this.bindService(intent, appLockConnection, BIND_AUTO_CREATE);
        } catch (Exception ex) {
            LogUtil.logDebug(TAG, "[bindAppLockService] error", ex);
        }
        LogUtil.logDebug(TAG, "[bindAppLockService] end---");
    }

    private void unbindAppLockService() {
        LogUtil.logDebug(TAG, "[unbindAppLockService] start+++");
        try {
            if (!AppLockUtils.isAdAllowed()) {
                LogUtil.logDebug(TAG, "[bindAppLockService] not htc device");
                return;
            }
            appLockWanted = false;
            // Also stops the service after unbinding. Unbinding without an earlier bind throws
            // IllegalArgumentException, which is caught and logged.
            unbindService(appLockConnection);
            stopService(new Intent(this, AppLockService.class));
        } catch (Exception ex) {
            LogUtil.logDebug(TAG, "[unbindAppLockService] error", ex);
        }
        LogUtil.logDebug(TAG, "[unbindAppLockService] end---");
    }

    /**
     * This is a connection with AppLock service
     */
    public ServiceConnection appLockConnection = new ServiceConnection() {

        /**
         * Implementation of ServiceConnection when connect to AppLockService
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtil.logDebug(TAG, "AppLockService connected");
        }

        /**
         * When AppLockService disconnect, bind to the service again if it is still wanted.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LogUtil.logDebug(TAG, "AppLockService disconnected");
            // Rebinds only while app lock is wanted; onDestroy and unbindAppLockService clear the
            // flag first.
            if (appLockWanted) {
                bindAppLockService();
            }
        }
    };

    private void bindSmartBoostService() {
        LogUtil.logDebug(TAG, "[bindSBService] start+++" + " mIsSmartBoostBind="
                + smartBoostBound);
        try {
            if (!smartBoostBound) {
                Intent intent = new Intent(this, SmartBoostService.class);
                // bindService's return value is stored, so a failed bind leaves the flag false and
                // a later call tries again.
                smartBoostBound = bindService(intent, smartBoostConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
            LogUtil.logDebug(TAG, "[bindSBService] error", ex);
        }
        LogUtil.logDebug(TAG, "[bindSBService] end---");
    }

    private void unbindSmartBoostService() {
        LogUtil.logDebug(TAG, "[unbindSBService] start+++" + " mIsSmartBoostBind="
                + smartBoostBound);
        try {
            // The flag is cleared only after a successful unbind.
            if (smartBoostBound) {
                unbindService(smartBoostConnection);
                smartBoostBound = false;
            }
        } catch (Exception ex) {
            LogUtil.logDebug(TAG, "[unbindSBService] error", ex);
        }
        LogUtil.logDebug(TAG, "[unbindSBService] end---");
    }

    /**
     * This is a connection with Smart Boost service.
     */
    public ServiceConnection smartBoostConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            LogUtil.logDebug(TAG, "SmartBoostService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LogUtil.logDebug(TAG, "SmartBoostService disconnected");
        }
    };

    private void bindAiSmartBoostService() {
        LogUtil.logDebug(TAG, "[bindAISBService] start+++" + " mIsAISmartBoostServiceBind="
                + aiSmartBoostBound);
        // Binds only while the AI client is active and the AI smart boost card has not been sent
        // yet. Unbinding has no such condition.
        if (AiUtils.isAiClientActive(this) && !AISBPreferences.isAiCardSent(this)) {
            LogUtil.logDebug(TAG, "[bindAISBService] try to bind");
            try {
                if (!aiSmartBoostBound) {
                    Intent intent = new Intent(this, AISmartBoostService.class);
                    // Same pattern as smart boost: a failed bind leaves the flag false.
                    aiSmartBoostBound = bindService(intent, aiSmartBoostConnection, BIND_AUTO_CREATE);
                }
            } catch (Exception ex) {
                LogUtil.logDebug(TAG, "[bindAISBService] error", ex);
            }
        }
        LogUtil.logDebug(TAG, "[bindAISBService] end---");
    }

    private void unbindAiSmartBoostService() {
        LogUtil.logDebug(TAG, "[unbindAISBService] start+++"
                + " mIsAISmartBoostServiceBind=" + aiSmartBoostBound);
        try {
            if (aiSmartBoostBound) {
                unbindService(aiSmartBoostConnection);
                aiSmartBoostBound = false;
            }
        } catch (Exception ex) {
            LogUtil.logDebug(TAG, "[unbindAISBService] error", ex);
        }
        LogUtil.logDebug(TAG, "[unbindAISBService] end---");
    }

    /**
     * This is a connection with AI Smart Boost service.
     */
    public ServiceConnection aiSmartBoostConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            LogUtil.logDebug(TAG, "AISmartBoostService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LogUtil.logDebug(TAG, "AISmartBoostService disconnected");
        }
    };

    private void handleAlexaAppInstalled(String pkg) {
        try {
            LogUtil.logDebug(TAG, "[handleToCallHtcAlexaApp] pkg: " + pkg);
            // Acts only for one fixed external package. It binds to that package's service with an
            // action so the service receives the intent, then unbinds once connected; any other
            // name does nothing.
            if (pkg != null && pkg.equals("com.htc.htcalexa")) {
                LogUtil.logDebug(TAG, "[handleToCallHtcAlexaApp] start bind alexa");
                Intent intent = new Intent();
                intent.setClassName("com.htc.htcalexa",
                        "com.htc.htcalexa.soundtrigger.SoundTriggerService");
                intent.setAction("com.htc.pitroad.intent.action.HTC_ALEXA_APP_INSTALLED");
                bindService(intent, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        LogUtil.logDebug(TAG, "[handleToCallHtcAlexaApp] onServiceConnected");
                        // Unbinding inside onServiceConnected makes this a one-shot bind; the
                        // anonymous connection is not kept anywhere else.
                        unbindService(this);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName className) {
                        LogUtil.logDebug(TAG, "[handleToCallHtcAlexaApp] onServiceDisconnected");
                    }
                }, BIND_AUTO_CREATE);
            }
        } catch (Exception ex) {
            LogUtil.logDebug(TAG, "[handleToCallHtcAlexaApp] error: " + ex.getMessage(), ex);
        }
    }

    public void bindAlexaTriggerPesService() {
        try {
            // Same one-shot bind to the same external service with a different action, called once
            // from the boot-completed branch.
            LogUtil.logDebug(TAG, "[handleToCallHtcAlexaAppTriggerPESBind] start bind");
            Intent intent = new Intent();
            intent.setClassName("com.htc.htcalexa",
                    "com.htc.htcalexa.soundtrigger.SoundTriggerService");
            intent.setAction("com.htc.pitroad.intent.action.HTC_ALEXA_APP_TRIGGER_PES_BIND");
            bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    LogUtil.logDebug(TAG, "[handleToCallHtcAlexaAppTriggerPESBind] onServiceConnected");
                    unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    LogUtil.logDebug(TAG, "[handleToCallHtcAlexaAppTriggerPESBind] onServiceDisconnected");
                }
            }, BIND_AUTO_CREATE);
        } catch (Exception ex) {
            LogUtil.logDebug(TAG, "[handleToCallHtcAlexaAppTriggerPESBind] error: " + ex.getMessage(), ex);
        }
    }

    private void notifyAppLockProtectListChanged(Context context) {
        LogUtil.logDebug(TAG, "[notifyRecentAppsToUpdateAppLockList]+");
        try {
            final String AUTHORITY = "com.htc.pitroad.applock.api";
            Uri.Builder builder = new Uri.Builder().scheme("content");
            builder.authority(AUTHORITY).appendPath("protect_list");
            Uri uri = builder.build();
            // Fires a content change on the app lock protect_list URI without network sync, so
            // observers of that URI reload; errors are logged.
            context.getContentResolver().notifyChange(uri, null, false);
        } catch (Exception ex) {
            LogUtil.logDebug(TAG, "[notifyRecentAppsToUpdateAppLockList]" + ex.getMessage(), ex);
        }
    }

    public void startEnhancerService() {
        try {
            LogUtil.logDebug(TAG, "[triggerPESBindAppMiner] start");
            // Starts an external enhancer service by explicit component and action. Any exception
            // from startService, such as IllegalStateException for a background start or
            // SecurityException, is logged.
            Intent intent = new Intent();
            intent.setClassName("com.htc.pitroad.enhancerservice",
                    "com.htc.pitroad.enhancerservice.PitroadEnhancerService");
            intent.setAction("com.htc.pitroad.enhancerservice.ACTION_PROTECT_APPMINER");
            startService(intent);
        } catch (Exception ex) {
            LogUtil.logDebug(TAG, "[triggerPESBindAppMiner] failed: " + ex.getMessage(), ex);
        }
    }

    private void startForegroundNotification() {
        // Run in the foreground unless the enhancer service is supported with support type 2.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
                (!EnhancerServiceManager.getInstance().isEnhancerSupport(this) ||
                        (EnhancerServiceManager.getInstance().getSupportType() != 2))) {
            // Example: on API 26 with the enhancer unsupported, the service goes foreground; with
            // support type 2 it does not. Creating an existing channel id again is accepted by the
            // platform, so this runs on every onCreate.
            try {
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                CharSequence name = getString(R.string.app_name);
                String description = getString(R.string.app_name);
                NotificationChannel channel = new NotificationChannel(
                        "appminer_foreground_channel",
                        name,
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription(description);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
                // Tapping the notification opens LandingPageActivity. FLAG_CANCEL_CURRENT replaces
                // any earlier PendingIntent with request code 0 and the same intent.
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, LandingPageActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                Notification builder = new Notification.Builder(this, "appminer_foreground_channel")
                        .setSmallIcon(R.drawable.icon_btn_boost)
                        .setContentTitle(getString(R.string.appminer_notification_service_is_running))
                        .setContentIntent(contentIntent)
                        .build();
                // Any exception while building or posting the notification is only logged.
                startForeground(50001, builder);
            } catch (Exception ex) {
                LogUtil.logDebug(TAG, "[appMinerTurnToForegroundService] failed: " + ex.getMessage(), ex);
            }
        }
    }
}
