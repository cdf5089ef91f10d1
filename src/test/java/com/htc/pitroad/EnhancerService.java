package com.htc.pitroad;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.os.UserHandle;

import com.htc.lib2.pitroadhspenhancerlib.IPitroadHSPEnhancerService;
import com.htc.lib2.pitroadhspenhancerlib.PitroadHspProcessObserver;
import com.htc.lib2.pitroadhspenhancerlib.PowerUsageSipper;

import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stand-in for the service of the maker's enhancer app (a system app of the phone, see
 * {@link Device}): each call that the app makes does the device's part through Robolectric's host,
 * read the way the app's callers (EnhancerServiceManager, HspBridge, PowerSupportUtil) read it.
 * The host's running processes are the ActivityManager's; the energy per app is what
 * {@link #reportPowerUsage} was given, none unless given.
 */
public class EnhancerService extends IPitroadHSPEnhancerService.Stub {

    private static final List<PowerUsageSipper> powerUsage = new ArrayList<>();
    /** The enhancer of the app that runs now. */
    private static volatile EnhancerService running;

    private final Context host;
    private final List<PitroadHspProcessObserver> callbacks = new ArrayList<>();

    EnhancerService(Context host) {
        this.host = host;
        synchronized (powerUsage) {
            powerUsage.clear();
        }
        running = this;
    }

    /** The energy that the device reports an app has used so far. */
    public static void reportPowerUsage(String packageName, int uid, double energy) {
        synchronized (powerUsage) {
            powerUsage.removeIf(sipper -> sipper.b == uid);
            PowerUsageSipper sipper = new PowerUsageSipper();
            sipper.b = uid;
            sipper.c = packageName;
            sipper.f = energy;
            powerUsage.add(sipper);
        }
    }

    /**
     * The device saw the process die (in the background, say): it leaves the host's running
     * processes, and the registered callbacks are told.
     */
    public static void reportProcessGone(int pid) throws RemoteException {
        running.end(process -> process.pid == pid);
    }

    private ActivityManager activityManager() {
        return (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /** The package's processes on the host whose importance is at most the given one. */
    private boolean hasProcess(String packageName, int uid, int importance) {
        for (RunningAppProcessInfo process : getRunningProcesses()) {
            if (process.importance <= importance && (uid < 0 || process.uid == uid)
                    && process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName)) {
                return true;
            }
        }
        return false;
    }

    private int uidOf(String packageName) {
        try {
            return host.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean checkPermission() {
        return true;
    }

    /** Whether the package still runs in the foreground under the uid. */
    @Override
    public boolean checkPermission(int uid, String packageName) {
        return hasProcess(packageName, uid, RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE);
    }

    @Override
    public List<RunningAppProcessInfo> getRunningProcesses() {
        List<RunningAppProcessInfo> processes = activityManager().getRunningAppProcesses();
        return processes == null ? new ArrayList<>() : new ArrayList<>(processes);
    }

    @Override
    public synchronized void registerCallback(PitroadHspProcessObserver callback) {
        callbacks.add(callback);
    }

    @Override
    public synchronized void unregisterCallback(PitroadHspProcessObserver callback) {
        callbacks.removeIf(known -> known.asBinder() == callback.asBinder());
    }

    /** Force-stops the package on the host; its processes go, and the callbacks are told. */
    @Override
    public void addPackage(String packageName) throws RemoteException {
        activityManager().forceStopPackage(packageName);
        end(process -> process.pkgList != null && Arrays.asList(process.pkgList).contains(packageName));
    }

    /** The host's running processes that end go, and the callbacks are told of each. */
    private void end(Predicate<RunningAppProcessInfo> ends) throws RemoteException {
        List<RunningAppProcessInfo> left = new ArrayList<>();
        List<RunningAppProcessInfo> gone = new ArrayList<>();
        for (RunningAppProcessInfo process : getRunningProcesses()) {
            (ends.test(process) ? gone : left).add(process);
        }
        shadowOf(activityManager()).setProcesses(left);
        List<PitroadHspProcessObserver> told;
        synchronized (this) {
            told = new ArrayList<>(callbacks);
        }
        for (RunningAppProcessInfo process : gone) {
            for (PitroadHspProcessObserver callback : told) {
                callback.onProcessUpdate(process.pid, process.uid, process);
            }
        }
    }

    /** Lets the package draw over other apps, or not. */
    @Override
    public void setPackageEnabled(String packageName, boolean value) {
        AppOpsManager appOps = (AppOpsManager) host.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, uidOf(packageName), packageName,
                value ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (packageName.equals(host.getPackageName())) {
            ShadowSettings.setCanDrawOverlays(value);
        }
    }

    /** Gives the package usage access, or takes it. */
    @Override
    public void setPackageLocked(String packageName, boolean value) {
        AppOpsManager appOps = (AppOpsManager) host.getSystemService(Context.APP_OPS_SERVICE);
        int uid = packageName.equals(host.getPackageName()) ? android.os.Process.myUid() : uidOf(packageName);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName,
                value ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Whether the package runs where the user would notice a stop (foreground to perceptible). */
    @Override
    public boolean isPackageProtected(String packageName) {
        return hasProcess(packageName, -1, RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE);
    }

    /** Whether the package is in the foreground. */
    @Override
    public boolean isPackageEnabled(String packageName) {
        return hasProcess(packageName, -1, RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
    }

    /** Whether a widget of the package is on the home screen. */
    @Override
    public boolean isPackageBlocked(String packageName) {
        AppWidgetManager widgets = AppWidgetManager.getInstance(host);
        for (AppWidgetProviderInfo provider : widgets.getInstalledProviders()) {
            if (provider.provider.getPackageName().equals(packageName)
                    && widgets.getAppWidgetIds(provider.provider).length > 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether the enhancer reaches the storage folder. */
    @Override
    public boolean containsPackage(String directory) {
        return new File(directory).isDirectory();
    }

    /** Deletes the file for the app. */
    @Override
    public boolean isPackageExcluded(String path) {
        return new File(path).delete();
    }

    /** The enhancer holds the permissions it acts with for the app. */
    @Override
    public boolean addPackages(List<String> permissions) {
        return true;
    }

    /**
     * Clears each package's cache as the device does: the cache that the host's storage statistics
     * count goes, and so do the files in its cache folders; then the observer is told.
     */
    @Override
    public void clearPackageData(List<String> packageNames, IPackageDataObserver observer) throws RemoteException {
        StorageStatsManager storage = host.getSystemService(StorageStatsManager.class);
        for (String packageName : packageNames) {
            boolean cleared = false;
            try {
                ApplicationInfo info = host.getPackageManager().getApplicationInfo(packageName, 0);
                UserHandle user = UserHandle.getUserHandleForUid(info.uid);
                try {
                    StorageStats counted = storage.queryStatsForPackage(info.storageUuid, packageName, user);
                    StorageStats left = new StorageStats();
                    left.codeBytes = counted.getAppBytes();
                    left.dataBytes = counted.getDataBytes() - counted.getCacheBytes();
                    shadowOf(storage).addStorageStats(info.storageUuid, packageName, user, left);
                } catch (PackageManager.NameNotFoundException | IOException e) {
                    // the host counts no storage for the package
                }
                if (info.dataDir != null) {
                    deleteContents(new File(info.dataDir, "cache"));
                }
                deleteContents(new File(Environment.getExternalStorageDirectory(), "Android/data/" + packageName + "/cache"));
                cleared = true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed: nothing to clear
            }
            if (observer != null) {
                observer.onRemoveCompleted(packageName, cleared);
            }
        }
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            deleteContents(file);
            file.delete();
        }
    }

    /** Frees the storage that the apps' caches hold. */
    @Override
    public void flush() {
        host.getPackageManager().freeStorageAndNotify(Long.MAX_VALUE, null);
    }

    /**
     * Battery time left in microseconds, as the device's battery statistics count it (the app
     * divides by 1000 for the milliseconds it formats), from the host's battery: -1 while charging
     * or when unknown.
     */
    @Override
    public long getCacheSize(int type) {
        BatteryManager battery = (BatteryManager) host.getSystemService(Context.BATTERY_SERVICE);
        long charge = battery.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        long current = battery.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);
        if (battery.isCharging() || charge <= 0 || current >= 0) {
            return -1;
        }
        return charge * 3600000000L / -current;
    }

    @Override
    public List<PowerUsageSipper> getPowerUsageList(int type) {
        synchronized (powerUsage) {
            return new ArrayList<>(powerUsage);
        }
    }

    /** The phone's serial. */
    @Override
    public String getDescription() {
        return Build.getSerial();
    }
}
