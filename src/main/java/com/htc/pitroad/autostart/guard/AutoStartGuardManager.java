/*
 * Coordinates the guard that stops auto-starting apps, as a process-wide singleton. A persisted
 * upgrade stage advances NONE, WAIT_FOR_DATABASE_CREATED, UPDATE_AUTO_START_GUARD_CATEGORY,
 * FINISH; each change is saved through AutoStartGuardPrefs and reported to AppInfoService. A guard
 * request made before FINISH is remembered and replayed when FINISH is reached. Once running, the
 * manager binds EnhancerServiceManager, whose connect callback starts AutoStartGuardService. Three
 * settings (enabled, a schedule index into 3/5/7 days, and a reminder mode) are read lazily from
 * the settings content provider and updated by notifySettingChanged. isTimeToStopApp uses the
 * derived autoStopTime to pick apps to stop, and showNotification posts a one-time reminder for
 * auto-stop apps.
 */
package com.htc.pitroad.autostart.guard;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;

import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.appevent.AutoStartInfoProvider;
import com.htc.pitroad.appminer.appevent.EnhancerServiceManager;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.autostart.util.AutoStartGuardAppCategory;
import com.htc.pitroad.autostart.util.AutoStartGuardPrefs;
import com.htc.pitroad.autostart.object.AppAutoStartInfo;
import com.htc.pitroad.autostart.object.AutoStartPredefineList;
import com.htc.pitroad.autostart.service.AutoStartGuardService;
import com.htc.pitroad.autostart.ui.AutoStartActivity;
import com.htc.pitroad.power.ui.PowerOptimizerActivity;
import com.htc.pitroad.settings.provider.SettingsProvider;
import com.htc.pitroad.util.LogUtil;
import com.htc.pitroad.util.NotificationUtil;
import com.htc.pitroad.util.PowerSupportUtil;

import java.util.ArrayList;
import java.util.List;

public class AutoStartGuardManager {

    /**
     * Days per schedule index; autoStopType indexes this array, and convertAutoStopType2Time
     * clamps it to 0..2.
     */
    private final static int[] stopDaysOptions = {3, 5, 7};

    private static AutoStartGuardManager instance = null;
    /**
     * Static state shared by every caller: appContext is set by the first getInstance call, stage
     * mirrors the persisted value, and supported stays null until isSupported first queries the
     * enhancer.
     */
    private static Context appContext = null;
    private static GuardStage stage = GuardStage.NONE;
    private static Boolean supported = null;

    /**
     * Schedule index, 0..2 after any call to convertAutoStopType2Time; it selects both the stop
     * interval and the day count shown in notifications.
     */
    private int autoStopType = 0;
    /**
     * Stop interval in milliseconds derived from autoStopType; it stays 0 until
     * convertAutoStopType2Time runs.
     */
    private long autoStopTime = 0;
    private boolean enabled = false;
    /**
     * Guarded by lock; once true, isEnabled answers from memory instead of querying the provider.
     */
    private boolean settingsLoaded = false;
    /**
     * Reminder mode: 0 always notifies, 1 notifies only Communication or Social apps that are not
     * blacklisted, 2 never notifies.
     */
    private int showNotificationType = 1;
    /**
     * Set by startGuardDog when all its checks pass; updateUpgradeStage reads it on reaching
     * FINISH and starts the guard if it is set.
     */
    private boolean guardRequested = false;
    private String lastForegroundApp = null;
    /**
     * Separate monitor for the settings load, so isEnabled can test settingsLoaded without taking
     * the instance monitor.
     */
    private final Object lock = new Object();

    /**
     * Starts the guard service only after the enhancer connection reports that permission is
     * granted; disconnection needs no action.
     */
    private EnhancerServiceManager.ServiceConnectListener serviceListener = new EnhancerServiceManager.ServiceConnectListener(){
        @Override
        public void onServiceConnected2() {
            LogUtil.logDebug("AutoStartGuardManager", "[onServiceConnected] start");
            if (!EnhancerServiceManager.getInstance().isPermissionGranted()) {
                LogUtil.logDebug("AutoStartGuardManager", "[onServiceConnected] permission is not granted!!");
            } else {
                AutoStartGuardService.startSelf(appContext);
            }
        }

        @Override
        public void onServiceDisconnected2() {
        }
    };

    /**
     * The context from the first call is kept for the life of the process; contexts passed on
     * later calls are ignored.
     */
    public static synchronized AutoStartGuardManager getInstance(Context context) {
        if (instance == null) {
            instance = new AutoStartGuardManager(context);
        }
        return instance;
    }

    private AutoStartGuardManager(Context context) {
        appContext = context;
        EnhancerServiceManager.getInstance().isEnhancerSupport(context);
        // Resumes the persisted stage: any stage before FINISH is re-entered through
        // updateUpgradeStage, which saves it again, notifies AppInfoService, and runs the category
        // upgrade if the stage is UPDATE. At FINISH the upgrade runs again only when the category
        // data reports it is needed. Example: a stored 2 runs the upgrade and leaves the stage at
        // FINISH.
        stage = stageFromOrdinal(AutoStartGuardPrefs.getUpgradeStage(appContext));
        if (stage != GuardStage.FINISH) {
            updateUpgradeStage(stage);
        } else {
            if (AutoStartGuardAppCategory.needsUpgrade(appContext)) {
                updateUpgradeStage(GuardStage.UPDATE_AUTO_START_GUARD_CATEGORY);
            }
        }
    }

    /**
     * Converts a stored ordinal back to a stage; any value outside 0..3, such as -1 or 9, falls
     * back to NONE.
     */
    private static GuardStage stageFromOrdinal(int ordinal) {
        if (ordinal == GuardStage.NONE.ordinal()) {
            return GuardStage.NONE;
        } else if (ordinal == GuardStage.WAIT_FOR_DATABASE_CREATED.ordinal()) {
            return GuardStage.WAIT_FOR_DATABASE_CREATED;
        } else if (ordinal == GuardStage.UPDATE_AUTO_START_GUARD_CATEGORY.ordinal()) {
            return GuardStage.UPDATE_AUTO_START_GUARD_CATEGORY;
        } else if (ordinal == GuardStage.FINISH.ordinal()) {
            return GuardStage.FINISH;
        } else {
            return GuardStage.NONE;
        }
    }

    /**
     * Exposes the stage as its ordinal, 0 through 3.
     */
    public int getGuardStatus() {
        return stage.ordinal();
    }

    /**
     * Compares incoming values with the cached fields, not with the provider. Unknown keys are
     * ignored. For AUTOSTART_ENABLED only 1 means on; a real change starts or stops the guard. A
     * schedule change also recomputes autoStopTime with clamping. A reminder value is stored as
     * given.
     */
    public synchronized void notifySettingChanged(String key, int value) {
        LogUtil.logDebug("AutoStartGuardManager", "[notifySettingChanged] key: " + key + ", value: " + value);
        if ((key == null) || (key.isEmpty())) {
            LogUtil.logDebug("AutoStartGuardManager", "[notifySettingChanged] key is empty or null!");
        } else {
            if ("AUTOSTART_ENABLED".equals(key)) {
                final boolean curEnabled = (value == 1);
                if (curEnabled == enabled) {
                    LogUtil.logDebug("AutoStartGuardManager", "[notifySettingChanged] enabled status not changed!");
                } else {
                    LogUtil.logDebug("AutoStartGuardManager", "[notifySettingChanged] enabled status changed. (" + enabled + " -> " + curEnabled + ")");
                    enabled = curEnabled;
                    if (enabled) {
                        startGuardDog();
                    } else {
                        stopGuardDog();
                    }
                }
            } else if ("AUTOSTART_SCHEDULE".equals(key)) {
                if (value == autoStopType) {
                    LogUtil.logDebug("AutoStartGuardManager", "[notifySettingChanged] auto stop type not changed!");
                } else {
                    LogUtil.logDebug("AutoStartGuardManager", "[notifySettingChanged] auto stop type changed. (" + autoStopType + " -> " + value + ")");
                    autoStopType = value;
                    convertAutoStopType2Time();
                }
            } else if ("AUTOSTART_REMINDER".equals(key)) {
                if (value == showNotificationType) {
                    LogUtil.logDebug("AutoStartGuardManager", "[notifySettingChanged] show notification type not changed!");
                } else {
                    LogUtil.logDebug("AutoStartGuardManager", "[notifySettingChanged] show notification type changed. (" + showNotificationType + " -> " + value + ")");
                    showNotificationType = value;
                }
            }
        }
    }

    public synchronized void notifyDatabaseCreated(AppInfoService.FirstLaunchStage launchStage, AppInfoService.FirstLaunchStatus launchStatus) {
        LogUtil.logDebug("AutoStartGuardManager", "[notifyOnDatabaseCreated] stage: " + launchStage.name() + ", status: " + launchStatus);

        // Once the category step has been reached, further database notifications cannot move the
        // stage backwards.
        if ((stage == GuardStage.FINISH) || (stage == GuardStage.UPDATE_AUTO_START_GUARD_CATEGORY)) {
            return;
        }

        // NONE or GET_PACKAGES_FROM_DEVICE means the app database is not built yet, so the guard
        // waits. Any later launch stage jumps to the category update, which finishes within this
        // same call.
        if ((launchStage == AppInfoService.FirstLaunchStage.NONE) || (launchStage == AppInfoService.FirstLaunchStage.GET_PACKAGES_FROM_DEVICE)) {
            updateUpgradeStage(GuardStage.WAIT_FOR_DATABASE_CREATED);
        } else {
            updateUpgradeStage(GuardStage.UPDATE_AUTO_START_GUARD_CATEGORY);
        }
    }

    /**
     * Reports the stage ordinal to AppInfoService by starting it with an intent; a failure to
     * start it is logged and not rethrown.
     */
    private void notifyAppMinerStatus(int status) {
        if (appContext != null) {
            LogUtil.logDebug("AutoStartGuardManager", "[notifyAppMinerSearchAutoStartAppsStatus] status: " + status);
            try {
                Intent appInfoServiceIntent = new Intent(appContext, AppInfoService.class);
                appInfoServiceIntent.setAction("com.htc.pitroad.intent.action.NOTIFY_SEARCH_AUTO_START_APPS_STATUS");
                appInfoServiceIntent.putExtra("intent_from", "pitroad_auto_start");
                appInfoServiceIntent.putExtra("search_auto_start_apps_status", status);
                appContext.startService(appInfoServiceIntent);
            } catch (Exception e) {
                LogUtil.logException("AutoStartGuardManager", "[notifyAppMinerSearchAutoStartAppsStatus] failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * The stage is saved before listeners are told, so a reader of the prefs never sees an older
     * stage than the one announced. UPDATE_AUTO_START_GUARD_CATEGORY recurses exactly once into
     * FINISH. FINISH replays a guard request that arrived while the database was still being
     * built.
     */
    private void updateUpgradeStage(GuardStage newStage) {
        LogUtil.logDebug("AutoStartGuardManager", "[updateUpgradeStage] change from:" + stage.name() + " to:" + newStage.name());

        stage = newStage;
        AutoStartGuardPrefs.setUpgradeStage(appContext, newStage.ordinal());
        notifyAppMinerStatus(newStage.ordinal());

        if (stage == GuardStage.UPDATE_AUTO_START_GUARD_CATEGORY) {
            if (AutoStartGuardAppCategory.needsUpgrade(appContext)) {
                AutoStartGuardAppCategory.doUpgrade(appContext);
            }
            updateUpgradeStage(GuardStage.FINISH);
        } else {
            if (stage == GuardStage.FINISH) {
                if (guardRequested) {
                    startGuardDog();
                }
            }
        }
    }

    public synchronized void onBootCompleted() {
        LogUtil.logDebug("AutoStartGuardManager", "[onBootCompleted]");
        // Delegates the stop-everything pass after boot to the guard service.
        AutoStartGuardService.requestStopAllApps(appContext, true);
    }

    /**
     * Checks run in order: platform support, the enabled setting (which may load settings from the
     * provider on first use), then permission to read app launch data. Only after all three pass
     * is the request recorded. Before FINISH it just waits for updateUpgradeStage to call this
     * method again. At FINISH the listener is added before binding, so it is registered when the
     * connection is reported.
     */
    public synchronized void startGuardDog() {
        LogUtil.logDebug("AutoStartGuardManager", "[startGuardDog] start, stage: " + stage.name());

        if (!isSupported(appContext)) {
            LogUtil.logDebug("AutoStartGuardManager", "[startGuardDog] can't start guard dog, supported: " + isSupported(appContext));
        } else if (!isEnabled()) {
            LogUtil.logDebug("AutoStartGuardManager", "[startGuardDog] can't start guard dog, enabled: " + isEnabled());
        } else {
            if (!AppInfoNotifier.getInstance().hasPermission(appContext)) {
                LogUtil.logDebug("AutoStartGuardManager", "[startGuardDog] no permission to get app launched date");
            } else {
                guardRequested = true;
                if (stage != GuardStage.FINISH) {
                    LogUtil.logDebug("AutoStartGuardManager", "[startGuardDog] database is building...waiting");
                } else {
                    EnhancerServiceManager.getInstance().addServiceConnectListener(serviceListener);
                    EnhancerServiceManager.getInstance().bind(appContext);
                    LogUtil.logDebug("AutoStartGuardManager", "[startGuardDog] end");
                }
            }
        }
    }

    /**
     * Runs regardless of the enabled flag: it asks the service to stop itself, unbinds, and
     * removes the listener added by startGuardDog.
     */
    public synchronized void stopGuardDog() {
        LogUtil.logDebug("AutoStartGuardManager", "[stopGuardDog] start");
        AutoStartGuardService.requestStopSelf(appContext);
        EnhancerServiceManager.getInstance().unbind();
        EnhancerServiceManager.getInstance().removeServiceConnectListener(serviceListener);
        LogUtil.logDebug("AutoStartGuardManager", "[stopGuardDog] end");
    }

    public void showNotification(String pkg) {
        if ((pkg == null) || pkg.isEmpty()) {
            LogUtil.logDebug("AutoStartGuardManager", "[showNotification] package name is null or empty!!");
        } else {
            AppAutoStartInfo appAutoStartInfo = AutoStartInfoProvider.getAutoStartInfo(pkg);
            if (appAutoStartInfo == null) {
                LogUtil.logDebug("AutoStartGuardManager", "[showNotification] can't get AppAutoStartInfo from database. (pkg=" + pkg + ")");
            } else {
                // Type 2 marks an auto-stop app; only those get reminders. The isAutoStart flag is
                // then treated as already shown.
                if (appAutoStartInfo.getAppType() != 2) {
                    LogUtil.logDebug("AutoStartGuardManager", "[showNotification] auto star guard type is not auto stop.(pkg=" + pkg + ", type=" + appAutoStartInfo.getAppType() + ")");
                } else if (appAutoStartInfo.isAutoStart()){
                    LogUtil.logDebug("AutoStartGuardManager", "[showNotification] have showed notification before.(pkg=" + pkg + ", showed=" + appAutoStartInfo.isAutoStart() + ")");
                } else {
                    if (!shouldShowNotification(appAutoStartInfo)) {
                        LogUtil.logDebug("AutoStartGuardManager", "[showNotification] can't show notification!!");
                    } else {
                        try {
                            // The package manager throws for an uninstalled package; the catch
                            // below logs that and posts nothing.
                            ApplicationInfo info = appContext.getPackageManager().getApplicationInfo(pkg, 0);
                            String appName = appContext.getPackageManager().getApplicationLabel(info).toString();
                            Intent intent = null;
                            // Support type 1 sends the tap to the power optimizer screen; every
                            // other type opens the auto-start screen tagged as coming from a
                            // notification.
                            if (PowerSupportUtil.getSupportType(appContext) == 1) {
                                intent = new Intent(appContext, PowerOptimizerActivity.class);
                                intent.putExtra("launch_from_landingpage", true);
                            } else {
                                intent = new Intent(appContext, AutoStartActivity.class);
                                intent.putExtra("FromPlace", 2);    //come from notification
                            }
                            Intent resultIntent = new Intent();
                            String notificationTitle = appContext.getResources().getString(R.string.title_activity_auto_start);
                            // The day count comes from the schedule array; for example index 1
                            // inserts "5".
                            String notificationContent = appContext.getResources().getString(R.string.autostart_autostop_notification_content, appName, "" + stopDaysOptions[autoStopType]);
                            // The notification id is the current time modulo 10000 plus 1008, so
                            // it lies in 1008..11007; a clock ending in 4321 ms gives id 5329.
                            NotificationUtil.showNotification(appContext, intent, resultIntent, (int) (System.currentTimeMillis() % 10000L) + 1008, notificationTitle, notificationContent, R.drawable.stat_notify_boost);
                            // Marks the package in the app database via AppInfoDbHelper once the
                            // notification has been handed to NotificationUtil.
                            AppInfoDbHelper.getInstance(appContext).setAutoStopNotification(pkg, true, false);
                        } catch (Exception e) {
                            LogUtil.logException("AutoStartGuardManager", "[showNotification] Failed to get application info!!! (pkg=" + pkg + ").", e);
                        }
                    }
                }
            }

        }
    }

    public void stopPackage(AppAutoStartInfo appAutoStartInfo) {
        if (appAutoStartInfo == null) {
            LogUtil.logDebug("AutoStartGuardManager", "[stopPackage] AppAutoStartInfo is null!!");
        } else {
            // The time check uses the current clock and the cached autoStopTime; only when it
            // passes is the stop request sent to the service.
            if (!isTimeToStopApp(appAutoStartInfo, System.currentTimeMillis())) {
                LogUtil.logDebug("AutoStartGuardManager", "[stopPackage] didn't stop this package. (pkg=" + appAutoStartInfo.getPackageName() + ")");
            } else {
                AutoStartGuardService.requestStopPackage(appContext, appAutoStartInfo.getPackageName(), false);
            }
        }
    }

    /**
     * Fast path under lock when settings are already loaded. Otherwise syncSettings reloads all
     * three settings from the provider, not only the enabled flag.
     */
    public boolean isEnabled() {
        synchronized (lock) {
            if (settingsLoaded) {
                return enabled;
            }
        }
        syncSettings();
        return enabled;
    }

    /**
     * Synchronized on the class, since supported is static; the first answer from the enhancer is
     * cached and reused for every later call.
     */
    public synchronized static boolean isSupported(Context context) {
        if (supported != null) {
            return supported.booleanValue();
        }

        if (EnhancerServiceManager.getInstance().isEnhancerSupport(context)) {
            LogUtil.logDebug("AutoStartGuardManager", "[isSupported] Platform Enhancer is supported!!!");
            supported = true;
        } else {
            LogUtil.logDebug("AutoStartGuardManager", "[isSupported] Platform Enhancer is not supported!!!");
            supported = false;
        }
        return supported.booleanValue();
    }

    public synchronized void setLastForegroundApp(String pkg) {
        if ((pkg == null) || pkg.isEmpty()) {
            LogUtil.logDebug("AutoStartGuardManager", "[setLastForegroundApp] package name is null or empty!");
            return;
        }
        // A switch to the system UI package, as when the recents screen is opened, leaves the
        // previous real app recorded.
        if (pkg.equals("com.android.systemui")) {
            LogUtil.logDebug("AutoStartGuardManager", "[setLastForegroundApp] user start recent app");
            return;
        }
        lastForegroundApp = pkg;
    }

    public String getLastForegroundApp() {
        return lastForegroundApp;
    }

    /**
     * A single timestamp is used for the whole list, so every app is judged against the same
     * moment. A null result from the provider yields an empty array.
     */
    public synchronized String[] getStopAutoStartAppList() {
        List<String> list = new ArrayList<>();
        List<AppAutoStartInfo> apps = AutoStartInfoProvider.getAutoStartApps(appContext, true);
        if (apps != null) {
            LogUtil.logDebug("AutoStartGuardManager", "[getStopAutoStartAppList] list size: " + apps.size());
            long curTime = System.currentTimeMillis();
            for (AppAutoStartInfo appAutoStartInfo : apps) {
                if(isTimeToStopApp(appAutoStartInfo, curTime)) {
                    list.add(appAutoStartInfo.getPackageName());
                }
            }
        } else {
            LogUtil.logDebug("AutoStartGuardManager", "[getStopAutoStartAppList] list is empty");
        }
        return list.toArray(new String[0]);
    }

    private void syncSettings() {
        synchronized (lock) {
            // settingsLoaded is cleared during the reload. convertAutoStopType2Time must run after
            // the schedule is read, because it clamps autoStopType and derives autoStopTime from
            // it.
            settingsLoaded = false;
            syncAutoStartGuardEnabledFromSetting();
            syncAutoStopTimeFromSetting();
            syncShowNotificationFromSetting();
            convertAutoStopType2Time();
            settingsLoaded = true;
        }
    }

    private void syncShowNotificationFromSetting() {
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority("com.htc.pitroad.settings.SettingsProvider.authority");
            builder.appendPath("get_preference");
            builder.appendPath("AUTOSTART_REMINDER");
            builder.appendPath("integer");
            Uri uri = builder.build();
            Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null, null);
            showNotificationType = SettingsProvider.getIntFromCursor(cursor, 1);
        } catch (Exception e) {
            LogUtil.logException("AutoStartGuardManager", "[syncShowNotificationFromSetting] error: " + e.getMessage(), e);
            showNotificationType = 1;
        }
        LogUtil.logDebug("AutoStartGuardManager", "[syncShowNotificationFromSetting] Auto Stop enabled: " + showNotificationType);
    }

    private void syncAutoStartGuardEnabledFromSetting() {
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority("com.htc.pitroad.settings.SettingsProvider.authority");
            builder.appendPath("get_preference");
            builder.appendPath("AUTOSTART_ENABLED");
            builder.appendPath("boolean");
            Uri uri = builder.build();
            Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null, null);
            // Defaults to enabled when the cursor gives no value or the query throws.
            enabled = SettingsProvider.getBooleanFromCursor(cursor, true);
        } catch (Exception e) {
            LogUtil.logException("AutoStartGuardManager", "[syncAutoStartGuardEnabledFromSetting] error: " + e.getMessage(), e);
            enabled = true;
        }
        LogUtil.logDebug("AutoStartGuardManager", "[syncAutoStartGuardEnabledFromSetting] Auto Stop enabled: " + enabled);
    }

    private void syncAutoStopTimeFromSetting() {
        try {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT);
            builder.authority("com.htc.pitroad.settings.SettingsProvider.authority");
            builder.appendPath("get_preference");
            builder.appendPath("AUTOSTART_SCHEDULE");
            builder.appendPath("integer");
            Uri uri = builder.build();
            Cursor cursor = appContext.getContentResolver().query(uri, null, null, null, null, null);
            // Defaults to schedule index 0, the 3-day option, when the value is missing or the
            // query fails.
            autoStopType = SettingsProvider.getIntFromCursor(cursor, 0);
        } catch (Exception e) {
            LogUtil.logException("AutoStartGuardManager", "[syncAutoStopTimeFromSetting] error: " + e.getMessage(), e);
            autoStopType = 0;
        }
        LogUtil.logDebug("AutoStartGuardManager", "[syncAutoStopTimeFromSetting] Auto Stop type: " + autoStopType);
    }

    private void convertAutoStopType2Time() {
        // Clamps out-of-range indices, so -1 becomes 0 and 5 becomes 2, before the array is
        // indexed.
        if (autoStopType < 0) {
            autoStopType = 0;
        } else if (autoStopType > stopDaysOptions.length - 1){
            autoStopType = stopDaysOptions.length - 1;
        }
        // Computed in int arithmetic. The largest case, 7 days, is 7*24*60*60*1000 = 604,800,000
        // ms, which fits in an int; 3 days gives 259,200,000.
        autoStopTime = stopDaysOptions[autoStopType] * 24 * 60 * 60 * 1000;
        LogUtil.logDebug("AutoStartGuardManager", "[convertAutoStopType2Time] Auto Stop Time: " + autoStopTime);
    }

    private boolean shouldShowNotification(AppAutoStartInfo appAutoStartInfo) {
        if (showNotificationType == 2) {
            return false;
        }
        if (showNotificationType == 0) {
            return true;
        }
        // In mode 1 the app must carry a Communication or Social label and be absent from the
        // predefined notification blacklist. Any other mode value also ends in false.
        if ((showNotificationType == 1) && (appAutoStartInfo !=null)) {
            if (((appAutoStartInfo.getLabel() != null) && (appAutoStartInfo.getLabel().equals("Communication") || appAutoStartInfo.getLabel().equals("Social")))
               && (!AutoStartPredefineList.isInNotificationBlackList(appAutoStartInfo.getPackageName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only for enabled apps. Type 1 is always due. Type 2 is due once the time since
     * its last start reaches autoStopTime, or the time since getLastStopTime when no start time is
     * recorded (0 or less). Example: with 3 days (259,200,000 ms), a last start 4 days ago
     * (345,600,000 ms) is due. Other types are never due.
     */
    private boolean isTimeToStopApp(AppAutoStartInfo appAutoStartInfo, long curTime) {
        if (appAutoStartInfo == null) {
            LogUtil.logDebug("AutoStartGuardManager", "[isTimeToStopApp] appAutoStartInfo is null!!");
            return  false;
        } else {
            LogUtil.logDebug("AutoStartGuardManager", "[isTimeToStopApp] pkg: " + appAutoStartInfo.getPackageName() + ", enable: " + appAutoStartInfo.isEnabled() + ", auto: " + appAutoStartInfo.getAppType() + ", last launched: " + appAutoStartInfo.getLastStartTime() + ", installed date: " + appAutoStartInfo.getLastStopTime() + ", stop time: " + autoStopTime);
            if (appAutoStartInfo.isEnabled()) {
                switch (appAutoStartInfo.getAppType()) {
                    case 1:
                        return true;
                    case 2:
                        if (appAutoStartInfo.getLastStartTime() <= 0) {
                            if ((curTime - appAutoStartInfo.getLastStopTime()) >= autoStopTime) {
                                return true;
                            }
                        } else {
                            if ((curTime - appAutoStartInfo.getLastStartTime()) >= autoStopTime) {
                                return true;
                            }
                        }
                        break;
                }
            }
            return false;
        }
    }

    /**
     * Stages are persisted by ordinal and read back by stageFromOrdinal, so reordering or
     * inserting constants would change the meaning of stored values.
     */
    private enum GuardStage {
        NONE,
        WAIT_FOR_DATABASE_CREATED,
        UPDATE_AUTO_START_GUARD_CATEGORY,
        FINISH
    }
}
