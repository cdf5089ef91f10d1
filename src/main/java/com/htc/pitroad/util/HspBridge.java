/*
 * Sends privileged operations to a bound remote service, either a separately installed enhancer
 * app or the HSP package, through IPitroadHSPEnhancerService. isSupported must run first: it
 * probes the enhancer and then HSP, and caches supportFlag, supportType and enhancerVersion. Those
 * fields choose the bind target and gate every later call. Each operation binds, polls in
 * waitForConnection until the connection callback sets service, makes one remote call, and unbinds
 * in a finally block. All public operations are synchronized on the single instance and share
 * these fields.
 */
package com.htc.pitroad.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.htc.lib2.HmsCompatibility;
import com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPEnhancerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge class dealing with dispatching transaction between boost+ and HSP.
 * It's singleton and thread safeness.
 *
 * This class should always be called on non-main thread for the reason that it will block the calling thread
 * to wait connection established.
 */
public class HspBridge {
    private static final String ORIGIN = "HSPBridge";

    /**
     * Minimum version of the pitroad enhancer service.
     */
    private static final double REQUIRE_HSPENHANCER_SUPPORT_VERSION_GENERAL = 1.0;
    /**
     * Operations that need a newer enhancer compare enhancerVersion with these values using a
     * strict greater-than.
     */
    private static final double REQUIRE_HSPENHANCER_SUPPORT_VERSION_FOR_USAGE_STATS_OPS = 1.3;
    private static final double REQUIRE_HSPENHANCER_SUPPORT_VERSION_FOR_BATTERY_TIME_REMAINING = 1.4;

    /**
     * Created eagerly when the class loads, and getInstance always returns this one object.
     */
    private static HspBridge instance = new HspBridge();
    /**
     * Volatile because the connection callback writes it while the calling thread polls it in
     * waitForConnection.
     */
    private volatile IPitroadHSPEnhancerService service;
    private static Uri enhancerUri = Uri.parse("content://com.htc.pitroad.enhancerservice.provider");
    private ServiceConnection connection = new HspServiceConnection();
    private Context appContext = null;
    /**
     * Null means no definite answer yet, either never probed or the last probe timed out. True or
     * false is cached for the process lifetime.
     */
    private Boolean supportFlag = null;
    /**
     * Set by waitForConnection when polling gives up, and cleared at the start of every bind.
     */
    private boolean timedOut = false;
    private boolean bound = false;
    /**
     * Besides recording the result, this value picks the package, action and class that bind
     * targets. The probes set it temporarily before binding.
     */
    private int supportType = 0; // 0:unknown 1:hspenhancer 2:HSP
    /**
     * Enhancer version read from meta-data, kept only after a successful enhancer probe and reset
     * to 0 when neither service is usable.
     */
    private float enhancerVersion = 0;

    private class HspServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // Callbacks arrive on the main thread, which is why callers of this class must be on
            // another thread while they wait.
            service = IPitroadHSPEnhancerService.Stub.asInterface(serviceBinder);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            bound = false;
        }
    }

    private HspBridge() {
    }

    public final static HspBridge getInstance() {
        return instance;
    }

    /**
     * Bind to HSP service.
     * @param context boost+ package context
     */
    private void bind(Context context) {

        // Clearing service makes waitForConnection wait for this new connection rather than a
        // stale one. Storing the application context lets unbind use the same context that was
        // bound.
        timedOut = false;
        service = null;

        appContext = context.getApplicationContext();

        Intent bindIntent = new Intent(getServiceAction());
        // supportType must already hold the intended target here: 1 binds the enhancer, any other
        // value binds HSP.
        bindIntent.setClassName(getServicePackage(), getServiceClassName());

        // Start the service
        bound = appContext.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbind to HSP service.
     */
    private void unbind() {

        // Only unbinds when bindService reported success and set bound.
        if (bound) {

            service = null;

            // release the connection
            appContext.unbindService(connection);

            bound = false;
        }
    }

    /**
     * Check and ensure HSP support enhancer related service.
     *
     * The pitroad enhancer service is checked first, then HSP.
     * @param context app context
     * @return true if support pitroad enhancer service otherwise false; on timeout false is returned
     *  and the result is not cached.
     */
    public synchronized boolean isSupported(Context context) {

        // A cached answer returns without binding. A timed-out probe is never cached, so the next
        // call probes again.
        if (supportFlag != null) {
            return supportFlag.booleanValue();
        }

        // The enhancer is preferred. HSP is tried only when the enhancer is missing, too old, or
        // reports not enabled.
        if (checkEnhancerVersion(context)) {
            supportType = 1;
            LogUtil.logDebug(ORIGIN, "Enhancer version=[" + enhancerVersion + "]");
            supportFlag = true;
        } else if (checkHspSupport(context)) {
            supportType = 2;
            supportFlag = true;
        } else {
            supportType = 0;
            enhancerVersion = 0;
            // A timeout during either probe gives false for this call but leaves supportFlag null,
            // so support is rechecked later instead of being denied for good.
            if (timedOut) {
                supportFlag = null;
                LogUtil.logDebug(ORIGIN, "Can't support by timeout");
                return false;
            }

            supportFlag = false;
        }

        LogUtil.logDebug(ORIGIN, "mSupportType=[" + supportType + "] and IsHSPEnhancerSupport=[" + supportFlag + "]");

        return supportFlag.booleanValue();
    }

    private boolean checkEnhancerVersion(Context context) {
        // The enhancer must be installed as a system app and report meta-data version 1.0 or above
        // before the remote isEnabled probe is tried.
        if (!isEnhancerInstalled(context)) {
            return false;
        }

        float version = readVersionMetaData(context);
        if (version < REQUIRE_HSPENHANCER_SUPPORT_VERSION_GENERAL) {
            return false;
        }

        // supportType is set to 1 only so that bind targets the enhancer, then reset, so only
        // isSupported commits the final type.
        supportType = 1;
        // start to test pitroad connection
        boolean supported = checkPermissionGranted(context);
        supportType = 0;

        // The version is kept only when the service answered that it is enabled.
        if (supported) {
            this.enhancerVersion  = version;
        }

        return supported;
    }

    private boolean checkHspSupport(Context context) {

        if (!isHspCompatible(context)) {
            return false;
        }

        supportType = 2;
        // bind clears timedOut, so a timeout from the earlier enhancer probe is saved and combined
        // back, and isSupported sees a timeout from either probe.
        boolean earlierTimeout = timedOut;
        boolean supported = checkPermissionGranted(context);
        timedOut = timedOut || earlierTimeout;
        supportType = 0;
        return supported;
    }

    private boolean checkPermissionGranted(Context context) {
        // Any exception, including a failed remote call, gives false. The finally block unbinds on
        // every path.
        boolean rt = false;
        try {
            bind(context);

            // Polls every 50 ms for about 6 s, which is at most 121 sleeps, longer than the 2 s
            // used by the regular operations.
            waitForConnection(50, 6000);

            if (service != null) {
                rt = service.isEnabled();
                LogUtil.logDebug(ORIGIN, " check permission granted and rt=[" + rt + "]");
            }

        } catch (Exception e) {
            LogUtil.logException(ORIGIN, e.getMessage(), e);
            rt = false;
        } finally {
            unbind();
        }
        return rt;
    }

    public synchronized void forceStop(Context context, String pkgName) {
        // Every operation below first requires a cached true support result. It then binds, waits
        // up to about 2 s and unbinds in finally. A RemoteException is printed and swallowed, and
        // a connection that never arrives silently skips the call.
        if (!supportFlag) {
            return;
        }

        bind(context);

        waitForConnection(50, 2000);

        try {
            if (service != null) {
                LogUtil.logDebug(ORIGIN, " start force stop ");
                // Force stop is carried out by passing the package name to the service's
                // addPackage.
                service.addPackage(pkgName);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            unbind();
        }
    }

    /**
     * Free up storage and notify user.
     */
    public synchronized void freeStorage(Context context) {
        if (!supportFlag) {
            LogUtil.logWarning(ORIGIN, "mIsHSPEnhancerSupport is false!");
            return;
        }
        bind(context);

        waitForConnection(50, 2000);

        try {
            if (service != null) {
                LogUtil.logDebug(ORIGIN, " start freeStorageAndNotify");
                // The remote flush result is not checked, and no notification is raised in this
                // class.
                service.flush();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            unbind();
        }
    }

    /**
     * Invoke hsp api to get running applications.
     *
     * @param context context
     * @return running app list, or null if not supported.
     */
    public synchronized List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context context) {
        LogUtil.logDebug(ORIGIN, " getRunningAppProcesses+ ");
        if (!supportFlag) {
            return null;
        }

        LogUtil.logDebug(ORIGIN, " getRunningAppProcesses to bind ");
        bind(context);

        waitForConnection(50, 2000);

        // Returns null only when unsupported. If the service did not connect, an empty list is
        // returned; otherwise the list comes from the service.
        List<ActivityManager.RunningAppProcessInfo> appList = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        try {
            if (service != null) {
                LogUtil.logDebug(ORIGIN, " start get running app process ");
                appList = service.getRunningProcesses();

                LogUtil.logDebug(ORIGIN, " gotten appList size=[" + appList.size() + "]");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            unbind();
        }

        return appList;
    }


    /*
    * @param value true:allow, false:deny
    */

    public synchronized void changeSystemAlertWindowOps(Context context, String pkgName, boolean value) {
        if (!supportFlag) {return;}

        bind(context);

        waitForConnection(50, 2000);

        try {
            if (service != null) {
                LogUtil.logDebug(ORIGIN, " start change system alert window ops, value:" + value);
                // The allow or deny flag is passed through to setPackageEnabled unchanged.
                service.setPackageEnabled(pkgName, value);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } finally {
            unbind();
        }
    }

    public synchronized void changeUsageStatsOps(Context context, String pkgName, boolean value) {
        if (!supportFlag ) {return;}

        // Only the enhancer path qualifies, and its version must be strictly above 1.3: 1.3 is
        // refused and 1.4 is accepted. A refused call only logs and never binds.
        if (1 == supportType && enhancerVersion > REQUIRE_HSPENHANCER_SUPPORT_VERSION_FOR_USAGE_STATS_OPS) {
            bind(context);

            waitForConnection(50, 2000);

            try {
                if (service != null) {
                    LogUtil.logDebug(ORIGIN, " start change get usage stats ops, value:" + value);
                    service.setPackageLocked(pkgName, value);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                unbind();
            }
        } else {
            LogUtil.logDebug(ORIGIN,"version not match , please check client code logic");
        }

    }

    public synchronized long getBatteryTimeRemaining(Context context, int type) {

        if (!supportFlag ) {return 0l;}
        long batteryTimeRemaining = 0l;
        // Needs the enhancer with a version strictly above 1.4. The result comes from
        // getCacheSize(type), and 0 is returned when unsupported, too old or not connected, so 0
        // does not tell these cases apart.
        if (1 == supportType && enhancerVersion > REQUIRE_HSPENHANCER_SUPPORT_VERSION_FOR_BATTERY_TIME_REMAINING) {
            bind(context);

            waitForConnection(50, 2000);

            try {
                if (service != null) {
                    LogUtil.logDebug(ORIGIN, " get battery time remaining, stats:" + type);

                    batteryTimeRemaining = service.getCacheSize(type);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                unbind();
            }
        } else {
            LogUtil.logDebug(ORIGIN,"version not match , please check client code logic");
        }

        return batteryTimeRemaining;
    }

    public synchronized boolean isSpecifiedPermissionGranted(Context context, List<String> permissions) {
        if (!supportFlag)
            return false;
        boolean isEnabled = false;
        // The strict check means an enhancer at exactly 1.0 passes isSupported, which uses at
        // least 1.0, but is refused by this and the following operations.
        if (1 == supportType && enhancerVersion > REQUIRE_HSPENHANCER_SUPPORT_VERSION_GENERAL) {
            bind(context);
            waitForConnection(50, 2000);
            try {
                if (null != service) {
                    LogUtil.logDebug(ORIGIN, "start to invoke isSpecifiedPermissionGranted");
                    // The whole permission list goes to addPackages, and its boolean answer is
                    // returned.
                    isEnabled = service.addPackages(permissions);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                unbind();
            }
        } else {
            LogUtil.logDebug(ORIGIN,"version not match , please check client code logic");
        }

        return isEnabled;
    }

    public synchronized void deleteApplicationCacheFiles(Context context, List<String> files, IPackageDataObserver observer) {
        if (!supportFlag)
            return;
        if (1 == supportType && enhancerVersion > REQUIRE_HSPENHANCER_SUPPORT_VERSION_GENERAL) {
            bind(context);
            waitForConnection(50, 2000);
            try {
                if (null != service) {
                    LogUtil.logDebug(ORIGIN, "start to invoke deleteApplicationCacheFiles");
                    // When the call is skipped or fails, nothing here invokes the observer, so
                    // callers must not wait on it in those cases.
                    service.clearPackageData(files, observer);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                unbind();
            }
        } else {
            LogUtil.logDebug(ORIGIN,"version not match , please check client code logic");
        }

    }

    public synchronized boolean checkStorageAccess(Context context, String directory) {
        if (!supportFlag) return false;
        boolean rt = false;

        if (1 == supportType && enhancerVersion > REQUIRE_HSPENHANCER_SUPPORT_VERSION_GENERAL) {
            bind(context);

            waitForConnection(50, 2000);

            try {
                if (service != null) {
                    LogUtil.logDebug(ORIGIN, "start to invoke checkStorageAccess");
                    // The directory string is passed to containsPackage, and false is returned on
                    // refusal or failure.
                    rt = service.containsPackage(directory);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                unbind();
            }
        } else {
            LogUtil.logDebug(ORIGIN,"version not match , please check client code logic");
        }

        return rt;
    }

    public synchronized boolean deleteFile(Context context, String filePath) {
        if (!supportFlag) return false;

        boolean rt = false;

        if (1 == supportType && enhancerVersion > REQUIRE_HSPENHANCER_SUPPORT_VERSION_GENERAL) {
            bind(context);

            waitForConnection(50, 2000);

            try {
                if (service != null) {
                    LogUtil.logDebug(ORIGIN, "start to invoke deleteFile:" + filePath);
                    // The file path is passed to isPackageExcluded, and its result is returned as
                    // the deletion outcome.
                    rt = service.isPackageExcluded(filePath);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                unbind();
            }
        } else {
            LogUtil.logDebug(ORIGIN,"version not match , please check client code logic");
        }

        return rt;
    }

    /**
     * Wait until the service connection binded.
     * Caller should ensure they are using this method on non-ui thread.
     *
     * @param sleepTime sleep period length
     * @param timeout timeout time, used for preventing long time blocked forever.
     */
    public void waitForConnection(int sleepTime, int timeout) {
        // Returns at once if service is already set. Elapsed time is counted by adding sleepTime
        // per loop instead of rereading the clock, so time spent outside the sleeps is ignored.
        // With 50 and 2000 it gives up after 41 sleeps, since 41 × 50 = 2050 > 2000, and sets
        // timedOut. An interrupt is only logged, and polling continues.
        long curTimeMS = System.currentTimeMillis();
        long initTime = curTimeMS;
        while (service == null) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                LogUtil.logException(ORIGIN, e.getMessage(), e);
            }

            curTimeMS += sleepTime;
            if (curTimeMS > timeout + initTime) {
                timedOut = true;
                LogUtil.logDebug(ORIGIN, " connection timeout :cur=[" + curTimeMS + "] init=[" + initTime + "]");
                break;
            }
        }
    }

    /**
     * Support type
     * 0:unknown or not supported
     * 1:enhancer, pitroad enhancer service is supported
     * 2:hsp, HSP is supported
     * @return support type.
     */
    public int getSupportType() {
        // Reflects the last definite isSupported outcome. It is 0 before isSupported runs or when
        // neither service qualifies.
        return supportType;
    }
    
    public float getEnhancerVersion() {
        return enhancerVersion;
    }

    /**
     * COMPATIBLE and HMS_APP_UPDATE_REQUIRED both count as usable. Any other status, or any
     * exception from the check, gives false.
     */
    private boolean isHspCompatible(Context context) {
        try {
            HmsCompatibility.Status status = HmsCompatibility.check(context);
            LogUtil.logDebug(ORIGIN, "status is " + status);
            switch (status) {
                case COMPATIBLE:
                case HMS_APP_UPDATE_REQUIRED:
                    return true;
            }
        } catch (Exception e) {
            LogUtil.logError(ORIGIN, e.getMessage());
        }
        return false;
    }

    private synchronized boolean isEnhancerInstalled(Context context) {

        PackageManager packageManager = context.getPackageManager();

        boolean ret = false;

        try {
            ApplicationInfo installApplicationInfo =
                    packageManager.getApplicationInfo("com.htc.pitroad.enhancerservice", 0);

            LogUtil.logDebug(ORIGIN, "app info flag=["
                    + Integer.toHexString(installApplicationInfo.flags) + "] app pcs name=["
                    + installApplicationInfo.processName + "]");

            // The enhancer counts as installed only with the system flag set, so a non-system
            // install is treated as absent.
            ret = ((installApplicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logError(ORIGIN, "pkg name not found :" + e.getMessage());
        }

        return ret;
    }

    /**
     * Read pitroad version from the application meta-data.
     *
     * @param context
     * @return 0 failed
     */
    private float readVersionMetaData(Context context) {

        float version = 0;

        try {
            PackageManager packageManager = context.getPackageManager();

            ApplicationInfo info = packageManager.getApplicationInfo("com.htc.pitroad.enhancerservice", PackageManager.GET_META_DATA);

            // Missing meta-data ends in the catch and returns 0, and a missing key also reads as
            // 0, so both fall below the 1.0 minimum.
            version = info.metaData.getFloat("pitroad_enhancerservice_version");

        } catch (Exception e) {
            LogUtil.logException(ORIGIN, e.getMessage(), e);
        }

        return version;
    }

    private String getServicePackage() {
        // These three getters agree on the target: supportType 1 selects the enhancer's package,
        // action and class, and any other value selects HSP's.
        String servicePackage = (supportType == 1) ? "com.htc.pitroad.enhancerservice" : "com.htc.sense.hsp";
        return servicePackage;
    }

    private String getServiceAction() {
        String serviceAction = (supportType == 1) ? "com.htc.boostplus.enhancer" : "com.htc.sense.hsp.enhancerservice";
        return serviceAction;
    }

    private String getServiceClassName() {
        String serviceClassName = (supportType == 1) ? "com.htc.pitroad.enhancerservice.PitroadEnhancerService" : "com.htc.sense.hsp.pitroadenhancerservice.PitroadHspEnhancerService";
        return serviceClassName;
    }
}
