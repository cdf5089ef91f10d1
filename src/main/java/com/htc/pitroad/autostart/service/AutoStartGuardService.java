/*
 * A started Android service that force-stops packages named by
 * AutoStartGuardManager.getStopAutoStartAppList. Static helpers send action intents;
 * onStartCommand checks platform support and whether the guard is enabled, then turns each action
 * into a numbered message on the worker handler from HandlerService, and handleWorkerMessage
 * dispatches those numbers to the perform methods. Process-death callbacks and foreground-app
 * events also arrive as worker messages (21 and 23), while the screen-off receiver calls
 * performStopAllApps directly outside the worker thread. Every stop path synchronizes on lock and
 * ends in forceStopPackage, which skips packages that are missing, stopped, flagged 0x1000000,
 * widget-bound, the live wallpaper, the default launcher or the default input method.
 */
package com.htc.pitroad.autostart.service;

import android.app.ActivityManager;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;

import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.appevent.EnhancerServiceManager;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.autostart.guard.AutoStartGuardManager;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AutoStartGuardService extends HandlerService
        implements AppInfoNotifier.AppInfoListener, EnhancerServiceManager.ProcessObserver {

    /**
     * startService returning null means no matching service component, which is only logged;
     * exceptions are caught and logged, so callers never see a failure.
     */
    public static void startSelf(Context context) {
        Intent intent = new Intent(context, AutoStartGuardService.class);
        intent.setAction("com.htc.pitroad.autostartguard.action.START_SELF");
        try {
            if (context.startService(intent) == null) {
                LogUtil.logError("AutoStartGuardService",
                        "ERROR: Failed to start self!!! (error=the service does not exist) ...");
            }
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardService",
                    "ERROR: Failed to start self!!! (error=" + ex.getMessage() + ") ...", ex);
        }
    }

    /**
     * The STOP_SELF intent still passes the support and enabled checks in onStartCommand; the
     * service calls stopSelf whichever way those checks go.
     */
    public static void requestStopSelf(Context context) {
        Intent intent = new Intent(context, AutoStartGuardService.class);
        intent.setAction("com.htc.pitroad.autostartguard.action.STOP_SELF");
        try {
            if (context.startService(intent) == null) {
                LogUtil.logError("AutoStartGuardService",
                        "ERROR: Failed to stop self!!! (error=the service does not exist) ...");
            }
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardService",
                    "ERROR: Failed to stop self!!! (error=" + ex.getMessage() + ") ...", ex);
        }
    }

    /**
     * forced selects message 5, which may stop running and foreground packages, instead of message
     * 3, which stops only packages that are neither.
     */
    public static void requestStopAllApps(Context context, boolean forced) {
        Intent intent = new Intent(context, AutoStartGuardService.class);
        intent.setAction("com.htc.pitroad.autostartguard.action.STOP_ALL_APPS");
        intent.putExtra("force_stop", forced);
        try {
            if (context.startService(intent) == null) {
                LogUtil.logError("AutoStartGuardService",
                        "ERROR: Failed to stop all apps!!! (error=the service does not exist) ...");
            }
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardService",
                    "ERROR: Failed to stop all apps!!! (error=" + ex.getMessage() + ") ...", ex);
        }
    }

    /**
     * The package name and forced flag travel as extras that performStopPackage reads back; an
     * empty name is ignored there.
     */
    public static void requestStopPackage(Context context, String pkg, boolean forced) {
        Intent intent = new Intent(context, AutoStartGuardService.class);
        intent.setAction("com.htc.pitroad.autostartguard.action.STOP_PACKAGE");
        intent.putExtra("stop_package", pkg);
        intent.putExtra("force_stop", forced);
        try {
            if (context.startService(intent) == null) {
                LogUtil.logError("AutoStartGuardService",
                        "ERROR: Failed to stop app(pkg=" + pkg
                                + ")!!! (error=the service does not exist) ...");
            }
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardService",
                    "ERROR: Failed to stop app(pkg=" + pkg + ")!!!(error=" + ex.getMessage()
                            + ") ...", ex);
        }
    }

    /**
     * Serializes all stop paths, because the screen receiver calls performStopAllApps from outside
     * the worker thread while worker messages call the others.
     */
    private final Object lock = new Object();

    private PackageManager packageManager;
    /**
     * Supplies running and foreground state, widget bindings and the actual force stop; set to
     * null in onDestroy.
     */
    private EnhancerServiceManager foregroundTracker;

    @Override
    public void onCreate() {
        LogUtil.logDebug("AutoStartGuardService", "onCreate().");
        // super.onCreate creates workerHandler, so it exists before the listeners registered below
        // can post to it.
        super.onCreate();

        this.packageManager = this.getPackageManager();
        this.foregroundTracker = EnhancerServiceManager.getInstance();
        AppInfoNotifier.getInstance().registerListener(this);
        this.foregroundTracker.addProcessObserver(this);

        registerScreenStatusReceiver();
    }

    @Override
    public void onDestroy() {
        LogUtil.logDebug("AutoStartGuardService", "onDestroy().");
        // Callbacks are detached before super.onDestroy quits the worker looper, so none posts to
        // a handler that is being released.
        this.foregroundTracker.removeProcessObserver(this);
        this.packageManager = null;
        this.foregroundTracker = null;
        AppInfoNotifier.getInstance().unregisterListener(this);

        unregisterScreenStatusReceiver();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int ret = START_NOT_STICKY;
        LogUtil.logDebug("AutoStartGuardService", "[onStartCommand] start");

        super.onStartCommand(intent, flags, startId);
        // The system passes a null intent when it restarts a service that returned START_STICKY;
        // nothing is done then.
        if (intent == null) {
            return ret;
        }
        // If the platform is unsupported or the guard is disabled, the service stops itself
        // whatever action was requested.
        if (!AutoStartGuardManager.isSupported(this)){
            LogUtil.logDebug("AutoStartGuardService", "[onStartCommand] The pitroad platform enhancer isn't supported on this device!!!");
            stopSelf();
            return ret;
        }

        if (!AutoStartGuardManager.getInstance(this).isEnabled()) {
            LogUtil.logDebug("AutoStartGuardService", "[onStartCommand] The auto start guard is disabled!!!");
            stopSelf();
            return ret;
        }

        String intentAction = intent.getAction();
        LogUtil.logDebug("AutoStartGuardService", "[onStartCommand] action=" + intentAction);

        if ("com.htc.pitroad.autostartguard.action.START_SELF".equals(intentAction)) {
            LogUtil.logDebug("AutoStartGuardService", "[onStartCommand] Start self");
            // These numbers are the cases of handleWorkerMessage: 1 start sweep, 32 update
            // finished, 5 or 3 stop all, 10 stop one package.
            Message.obtain(workerHandler, 1).sendToTarget();
            // START_REDELIVER_INTENT asks the system to resend this intent if the process is
            // killed before the work completes.
            ret = START_REDELIVER_INTENT;
        } else if ("com.htc.pitroad.autostartguard.action.STOP_SELF".equals(intentAction)) {
            LogUtil.logDebug("AutoStartGuardService", "[onStartCommand] Stop self");
            stopSelf();
        } else if ("com.htc.pitroad.autostartguard.action.APP_UPDATE_FINISH".equals(intentAction)) {
            LogUtil.logDebug("AutoStartGuardService", "[onStartCommand] App update finished");
            Message.obtain(workerHandler, 32).sendToTarget();
            ret = START_REDELIVER_INTENT;
        } else if ("com.htc.pitroad.autostartguard.action.STOP_ALL_APPS".equals(intentAction)) {
            boolean forceStop = intent.getBooleanExtra("force_stop", false);
            LogUtil.logDebug("AutoStartGuardService", "[onStartCommand] Stop all apps, forced=" + forceStop);
            if (forceStop) {
                Message.obtain(workerHandler, 5).sendToTarget();
            } else {
                Message.obtain(workerHandler, 3).sendToTarget();
            }
            ret = START_REDELIVER_INTENT;
        } else if ("com.htc.pitroad.autostartguard.action.STOP_PACKAGE".equals(intentAction)) {
            LogUtil.logDebug("AutoStartGuardService", "[onStartCommand] Stop one app");
            // The whole intent goes in msg.obj so the worker thread reads the package and forced
            // extras itself.
            Message.obtain(workerHandler, 10, intent).sendToTarget();
            ret = START_STICKY;
        } else {
            // Unknown actions are logged but still return START_STICKY.
            ret = START_STICKY;
            LogUtil.logError("AutoStartGuardService", "[onStartCommand] ERROR: Failed to handle this intent!!!  (act=" + intentAction + ").");
        }

        return ret;
    }

    /**
     * Starting runs one sweep with forced and foreground both false, so only packages that are
     * neither running nor foreground are stopped.
     */
    protected void performStartSelf() {
        performStopAllApps(false, false);
        LogUtil.logDebug("AutoStartGuardService", "[performStartSelf] - END");
    }

    protected void performStopPackage(Intent intent) {
        if (intent != null) {
            try {
                String pkg = intent.getStringExtra("stop_package");
                boolean forced = intent.getBooleanExtra("force_stop", false);
                if (!TextUtils.isEmpty(pkg)) {
                    performStopApp(pkg, forced);
                }
            } catch (Exception ex) {
                LogUtil.logException("AutoStartGuardService", "[performStopPackage] ERROR: Failed to handle for package removing!!!", ex);
            }
        }
    }

    protected void stopApp(String pkg) {
        performStopApp(pkg, false);
    }

    /**
     * Without forced, a running package is left alone; with forced it goes straight to
     * forceStopPackage, whose own exemptions still apply.
     */
    protected void performStopApp(String pkg, boolean forced) {
        synchronized (lock) {
            if (!forced && foregroundTracker.isPackageRunning(pkg)) {
                LogUtil.logDebug("AutoStartGuardService",
                        "[performStopApp] cannot Stop - this package is running. (pkg=" + pkg + ").");
                return;
            }

            forceStopPackage(pkg);
        }
    }

    protected void performStopBackgroundApp(String pkg) {

        synchronized (lock) {

            // Only the foreground check applies here, so a package running in the background is
            // stopped.
            if (foregroundTracker.isPackageInForeground(pkg)) {
                LogUtil.logDebug("AutoStartGuardService",
                        "[performStopBackgroundApp] cannot Stop - this package isn't background. (pkg="
                                + pkg + ").");
                return;
            }

            forceStopPackage(pkg);
        }
    }

    /**
     * Handles message 21. The dead packages come from processInfo.pkgList when it is present,
     * otherwise from getPackagesForUid; a package is stopped only if it is in the stop list and no
     * longer runs under this uid. Example: dead packages {a, b}, stop list {b, c}, b not running:
     * only b is stopped.
     */
    protected void performStopAppForProcessDied(int pid,
            int uid, ActivityManager.RunningAppProcessInfo processInfo) {

        synchronized (lock) {

            String[] pkgs = null;
            if (processInfo != null && processInfo.pkgList != null && processInfo.pkgList.length > 0) {
                pkgs = new String[processInfo.pkgList.length];
                for (int k = 0; k < processInfo.pkgList.length; k++) {
                    pkgs[k] = processInfo.pkgList[k];
                }
            }
            else {
                try {
                    // getPackagesForUid can return null; the empty check below handles that as
                    // well as a failed lookup.
                    pkgs = packageManager.getPackagesForUid(uid);
                } catch (Exception e) {
                    LogUtil.logException("AutoStartGuardService",
                            "[performStopAppForProcessDied] ERROR: Failed to get packages for uid.", e);
                }
            }

            if (pkgs == null || pkgs.length == 0) {
                LogUtil.logDebug("AutoStartGuardService",
                        "[performStopAppForProcessDied] DIED - cannot find any died packages. (pid=" + pid
                            + ", uid=" + uid + ").");
                return;
            }

            LogUtil.logDebug("AutoStartGuardService",
                    "[performStopAppForProcessDied] DIED - find some died packages. (pid=" + pid
                        + ", uid=" + uid + ", count=" + pkgs.length + ").");

            // get packages need to be stopped
            String[] stopAppList = AutoStartGuardManager.getInstance(this).getStopAutoStartAppList();
            if (stopAppList == null || stopAppList.length == 0) {
                LogUtil.logDebug("AutoStartGuardService",
                        "[performStopAppForProcessDied] DIED - cannot find any packages need to be STOPPED.");
                return;
            }

            LogUtil.logDebug("AutoStartGuardService",
                    "[performStopAppForProcessDied] DIED - find some packages need to be STOPPED. (count="
                            + stopAppList.length + ").");

            // get foreground for the died packages.
            HashMap<String, Boolean> died_packageStates = new HashMap<String, Boolean>();
            for (int i = 0; i < pkgs.length; i++) {
                String pkg = pkgs[i];
                // The stored flag is whether the package still runs under this uid, not strictly
                // whether it is in the foreground.
                boolean fgd = foregroundTracker.isPackageRunningForUid(uid, pkgs[i]);

                died_packageStates.put(pkg, fgd);
                LogUtil.logDebug("AutoStartGuardService",
                        "[performStopAppForProcessDied] DIED - packages need to be STOPPED. (pkg=" + pkg
                                + ", foreground=" + fgd + ").");
            }

            // find package need to be stopped in packages
            for (int i = 0; i < stopAppList.length; i++) {
                String pkg = stopAppList[i];
                if (died_packageStates.containsKey(pkg)) {
                    Boolean fgd = died_packageStates.get(pkg);
                    // Unboxing is safe because each value was put from a primitive boolean for a
                    // key confirmed by containsKey.
                    if (!fgd) { // should be stopped - background
                        forceStopPackage(pkg);
                    }
                }
            }
        }
    }

    protected void performAppUpdateFinished() {
        if (checkSyncOpData()) {
            stopAllApps();
        }
        LogUtil.logDebug("AutoStartGuardService", " App update finished. - END.");
    }

    protected boolean checkSyncOpData() {
        boolean bRet = false;
        LogUtil.logDebug("AutoStartGuardService", " check sync OP data.");
        return bRet;
    }

    protected void stopAllApps() {
        performStopAllApps(false, false);
    }

    /**
     * forced allows stopping running packages; foreground allows stopping the last recorded or
     * current foreground package. Example: (false, false) spares both; (true, false) from
     * screen-off stops running packages but spares the foreground one; (true, true) from message 5
     * leaves only forceStopPackage's exemptions.
     */
    protected void performStopAllApps(boolean forced, boolean foreground) {

        synchronized (lock) {

            // get packages need to be stopped
            String[] apkList = AutoStartGuardManager.getInstance(this).getStopAutoStartAppList();
            if (apkList == null || apkList.length == 0) {
                return;
            }

            LogUtil.logDebug("AutoStartGuardService", "stop all apps. (FORCED="
                    + forced + ", FOREGROUND=" + foreground + ").");

            // The last foreground app recorded through message 23 is read once, before the loop,
            // and compared with each package.
            String lastForegroundPkg = AutoStartGuardManager.getInstance(this).getLastForegroundApp();
            for (int i = 0; i < apkList.length; i++) {

                String pkg = apkList[i];

                // not forced: running packages are kept
                if (!forced && foregroundTracker.isPackageRunning(pkg)) {
                    LogUtil.logDebug("AutoStartGuardService",
                            "cannot stop - this package is running. (pkg=" + pkg + ").");
                    continue;
                }

                // foreground not allowed: the last or current foreground package is kept
                if (!foreground
                        && ((lastForegroundPkg != null && lastForegroundPkg.equals(pkg)) || foregroundTracker
                                .isPackageInForeground(pkg))) {
                    LogUtil.logDebug("AutoStartGuardService",
                            "cannot stop - this package is foreground. (pkg=" + pkg + ").");
                    continue;
                }
                forceStopPackage(pkg);
            }
        }
    }

    /**
     * Serves messages 7 and 9; unlike performStopAllApps, running background packages are stopped
     * too.
     */
    protected void performStopBackgroundApps() {

        synchronized (lock) {

            // get packages need to be stopped
            String[] apkList = AutoStartGuardManager.getInstance(this).getStopAutoStartAppList();
            if (apkList == null || apkList.length == 0) {
                return;
            }

            LogUtil.logDebug("AutoStartGuardService", "stop all background apps.");

            for (int i = 0; i < apkList.length; i++) {

                String pkg = apkList[i];

                if (foregroundTracker.isPackageInForeground(pkg)) {
                    LogUtil.logDebug("AutoStartGuardService",
                            "cannot stop - this package isn't background. (pkg=" + pkg + ").");

                    continue;
                }

                forceStopPackage(pkg);
            }
        }
    }

    /**
     * Records the package reported by onAppInfoEvent so later sweeps with foreground false spare
     * it.
     */
    protected void setForegroundPackage(String pkg) {
        AutoStartGuardManager.getInstance(this).setLastForegroundApp(pkg);
    }

    /**
     * Returns null on any failure, including a package that is not installed, and forceStopPackage
     * treats null as not found.
     */
    private ApplicationInfo queryApplicationInfo(String pkg) {
        ApplicationInfo appInfo = null;
        try {
            appInfo = packageManager.getApplicationInfo(pkg, 0);
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardService",
                    "ERROR: Failed to get application info!!! (pkg=" + pkg
                            + ").", ex);
        }

        return appInfo;
    }

    private void forceStopPackage(String pkg) {
        if (pkg == null) {
            LogUtil.logDebug("AutoStartGuardService", "[forceStopPackage] The package is null.");
            return;
        }

        ApplicationInfo appInfo = queryApplicationInfo(pkg);
        // Only an installed package with FLAG_STOPPED clear and bit 0x1000000 clear goes on; an
        // already stopped package needs no action.
        if (appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0
                && (appInfo.flags & 0x1000000) == 0) {
            // Exemptions are checked in turn (bound widget, live wallpaper, default launcher,
            // default input method) and any match returns without stopping.
            if (foregroundTracker.isBoundWidgetPackage(pkg)) {
                LogUtil.logDebug("AutoStartGuardService",
                        "[forceStopPackage] The package is using widget, it can not be stopped. (pkg="
                                + pkg + ").");
                return;
            }

            // getWallpaperPackageName returns null for a static wallpaper, and pkg.equals(null) is
            // false, so no package is spared then.
            String wallpaperPkg = getWallpaperPackageName();
            if (pkg.equals(wallpaperPkg)) {
                LogUtil.logDebug("AutoStartGuardService",
                        "[forceStopPackage] The package is default wallpaper, it can not be stopped. (pkg="
                                + pkg + ").");
                return;
            }

            if (isDefaultLauncher(pkg)) {
                LogUtil.logDebug("AutoStartGuardService",
                        "[forceStopPackage] The package is default launcher, it can not be stopped. (pkg="
                                + pkg + ").");
                return;
            }

            String inputPkg = getDefaultInputMethodPackage();
            if (pkg.equals(inputPkg)) {
                LogUtil.logDebug("AutoStartGuardService",
                        "[forceStopPackage] The package is default input method, it can not be stopped. (pkg="
                                + pkg + ").");
                return;
            }

            LogUtil.logDebug("AutoStartGuardService",
                    "[forceStopPackage] Do FORCE STOP this package. (pkg=" + pkg + ").");
            foregroundTracker.forceStopPackage(pkg);
            // The notification is shown only after a stop is actually requested, never for skipped
            // packages.
            AutoStartGuardManager.getInstance(this).showNotification(pkg);
        } else {
            LogUtil.logDebug("AutoStartGuardService",
                    "[forceStopPackage] The package is not found, or it is STOPPED. (pkg=" + pkg
                            + ").");
        }
    }

    private String getWallpaperPackageName() {
        String pkg = null;
        try {
            WallpaperInfo wp = WallpaperManager.getInstance(this).getWallpaperInfo();
            if (wp != null) {
                pkg = wp.getPackageName();
            }
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardService", "[getWallpaperPackageName] error: " + ex.getMessage(), ex);
        }

        return pkg;
    }

    private boolean isDefaultLauncher(String pkg) {
        try {
            ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();
            List<ComponentName> prefActList = new ArrayList<ComponentName>();

            IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
            homeFilter.addCategory(Intent.CATEGORY_HOME);
            filters.add(homeFilter);

            // Fills prefActList with preferred HOME activities belonging to pkg; a non-empty list
            // means pkg is set as a preferred home app.
            packageManager.getPreferredActivities(filters, prefActList, pkg);
            if (prefActList != null && prefActList.size() > 0) {
                return true;
            }
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardService", "[isDefaultLauncher] error: " + ex.getMessage(), ex);
        }

        return false;
    }

    private String getDefaultInputMethodPackage() {
        // The setting holds a flattened component "package/class", and the package is the text
        // before the first slash, e.g. "pkg.name/.ImeService" gives "pkg.name".
        String activeImi = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.DEFAULT_INPUT_METHOD);

        if (TextUtils.isEmpty(activeImi)) {
            return null;
        }

        int nIndex = activeImi.indexOf('/');
        // A value with no slash is not a component name, so no default input method package is
        // reported.
        if (nIndex == -1) {
            return null;
        }

        return activeImi.split("/")[0];
    }

    @Override
    public void onProcessUpdated(int pid, int uid, ActivityManager.RunningAppProcessInfo processInfo) {
        if (processInfo != null) {
            LogUtil.logDebug("AutoStartGuardService", " The process is Died.  (pid=" + pid
                    + ", uid=" + uid + ", process=" + processInfo.processName + ").");
        } else {
            LogUtil.logDebug("AutoStartGuardService", " The process is Died.  (pid=" + pid
                    + ", uid=" + uid + ").");
        }
        // pid and uid ride in arg1 and arg2 and processInfo in obj, which may be null; the stop
        // logic then runs on the worker thread.
        Message.obtain(workerHandler, 21, pid, uid, processInfo).sendToTarget();
    }

    @Override
    public void onProcessChanged(int pid, int uid, int scheduleGroup, ActivityManager.RunningAppProcessInfo processInfo) {
    }

    @Override
    protected synchronized void handleUiMessage(Message msg) {
        LogUtil.logError("AutoStartGuardService",
                " ERROR: Failed to handle this UI Message!!! (msg=" + msg.what + ")");
    }

    @Override
    protected synchronized void handleWorkerMessage(Message msg) {
        // Cases that read msg.obj expect a String package name, except 10, which expects the
        // Intent, and 21, which expects a RunningAppProcessInfo or null.
        switch (msg.what) {

        case 1: {
            performStartSelf();
            break;
        }

        case 2: {
            String pkg = (String) msg.obj;
            stopApp(pkg);
            break;
        }

        case 3: {
            stopAllApps();
            break;
        }

        case 4: {
            String pkg = (String) msg.obj;
            performStopApp(pkg, true);
            break;
        }

        case 5: {
            performStopAllApps(true, true);
            break;
        }

        case 6:
        case 8: {
            String pkg = (String) msg.obj;
            performStopBackgroundApp(pkg);
            break;
        }

        case 7:
        case 9:
            performStopBackgroundApps();
            break;

        case 10:
            Intent intent = (Intent) msg.obj;
            performStopPackage(intent);
            break;

        case 21: {
            int pid = msg.arg1;
            int uid = msg.arg2;
            ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) msg.obj;
            performStopAppForProcessDied(pid, uid, info);
            break;
        }

        case 23: {
            String pkg = (String) msg.obj;
            setForegroundPackage(pkg);
            break;
        }

        case 32:
            performAppUpdateFinished();
            break;

        case 51:
            checkSyncOpData();
            break;

        default:
            LogUtil.logError("AutoStartGuardService",
                    " ERROR: Failed to handle this Message!!! (msg=" + msg.what + ")");
            break;
        }
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void onAppInfoEvent(AppInformation aAppInfo) {
        LogUtil.logDebug("AutoStartGuardService", "[onAppInfoEvent] foreground app: " + aAppInfo.getPackageName());
        // Only posts message 23, so the foreground record is written on the worker thread in order
        // with the other messages.
        Message.obtain(workerHandler, 23,
                aAppInfo.getPackageName()).sendToTarget();
    }
    
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                LogUtil.logDebug("AutoStartGuardService", "[ScreenStatusReceiver] ACTION_SCREEN_OFF");
                // Screen-off runs a forced sweep that still spares foreground packages; it runs on
                // the receiver's thread, and lock keeps it from interleaving with worker stops.
                performStopAllApps(true, false);
            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                LogUtil.logDebug("AutoStartGuardService", "[ScreenStatusReceiver] ACTION_SCREEN_ON");
            } 
        }
    };


    private void registerScreenStatusReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            // Registered on the application context, so unregistering must use the same context,
            // as unregisterScreenStatusReceiver does.
            getApplicationContext().registerReceiver(screenReceiver, intentFilter);
            LogUtil.logDebug("AutoStartGuardService", "[registerScreenStatusReceiver] registered");
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardService", "[registerScreenStatusReceiver] register failed", ex);
        }
    }
    
    private void unregisterScreenStatusReceiver() {
        try {
            if (screenReceiver != null) {
                // Unregistering a receiver that was never registered throws
                // IllegalArgumentException, which the catch below logs.
                getApplicationContext().unregisterReceiver(screenReceiver);
                LogUtil.logDebug("AutoStartGuardService", "[unregisterScreenStatusReceiver] unregistered");
            }
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardService", "[unregisterScreenStatusReceiver] unregister failed", ex);
        }
    }

}
