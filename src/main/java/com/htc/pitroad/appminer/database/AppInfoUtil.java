/*
 * Converts between the app-info database objects and in-memory records. AppInfoProcess and
 * ProcessRecord are copied field by field in both directions. A ProcessRecord's package names are
 * expanded into KeyValuePair rows. A PackageManager PackageInfo becomes a fresh AppInfoPackage
 * with default server and sync values plus power usage looked up by uid. The remaining static
 * helpers do small conversions: safe division, finding a list index by process name, and joining
 * integers or permissions into strings. No state is kept between calls, and the single-object
 * converters log and return null for null input.
 */
package com.htc.pitroad.appminer.database;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.ArrayMap;

import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.dao.AppInfoProcess;
import com.htc.pitroad.appminer.dao.KeyValuePair;
import com.htc.pitroad.appminer.usage.ProcessRecord;
import com.htc.pitroad.autostart.util.AutoStartGuardAppCategory;
import com.htc.pitroad.power.background.PowerDaoManager;
import com.htc.pitroad.power.dao.StatRecord;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppInfoUtil {

    /**
     * Returns a / b as a double, giving 0.0 instead of an infinity or NaN when b is zero; for
     * example 3 and 4 give 0.75, and 5 and 0 give 0.0.
     */
    public static double safeDivide(long a, long b) {
        if (b == 0) {
            return 0.0d;
        }
        return ((double) a) / ((double) b);
    }

    /**
     * Linear search that compares only process names with equals, so it returns the first position
     * whose name matches ps even if other fields differ, or -1 when none matches; each list
     * element's process name must be non-null.
     */
    public static int indexOfProcess(List<AppInfoProcess> list, AppInfoProcess ps) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getProcessName().equals(ps.getProcessName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds ",a,b,..." by putting a comma before every value and then drops the first character,
     * so [3, 14] gives "3,14"; the list must not be empty.
     */
    public static String joinIntegers(ArrayList<Integer> ints) {
        String rets = "";
        Iterator it = ints.iterator();
        while (it.hasNext()) {
            rets = rets + "," + ((Integer) it.next()).intValue();
        }
        return rets.substring(1);
    }

    /**
     * Copies the list in order into a new primitive array of the same size; an empty list gives an
     * empty array.
     */
    public static int[] toIntArray(ArrayList<Integer> ints) {
        int[] arr = new int[ints.size()];
        for (int i = 0; i < ints.size(); i++) {
            arr[i] = ((Integer) ints.get(i)).intValue();
        }
        return arr;
    }

    /**
     * Makes one pair per package name in the record, with the package name as packageName and the
     * shared process name as processName. A null record gives null, not an empty list.
     */
    public static List<KeyValuePair> toProcessPackages(ProcessRecord ps) {
        if (ps == null) {
            LogUtil.logDebug("AppInfoUtil", "ProcessData is null");
            return null;
        }
        List<KeyValuePair> retlist = new ArrayList();
        // The pairs follow the order of ps.packageNames, and a record with no package names gives
        // an empty list.
        for (String pn : ps.packageNames) {
            KeyValuePair pair = new KeyValuePair();
            pair.setPackageName(pn);
            pair.setProcessName(ps.processName);
            retlist.add(pair);
        }
        return retlist;
    }

    /**
     * Copies the memory and usage fields of ps into ret, or into a new record named after ps when
     * ret is null; an existing ret keeps its own processName. A null ps gives null even when ret
     * is given, and ret is then left unchanged.
     */
    public static ProcessRecord fillProcessData(ProcessRecord ret, AppInfoProcess ps) {
        ProcessRecord processRecord = null;
        if (ps == null) {
            LogUtil.logDebug("AppInfoUtil", "AppInfoProcess is null");
        } else {
            if (ret == null) {
                processRecord = new ProcessRecord();
                processRecord.processName = ps.getProcessName();
            } else {
                processRecord = ret;
            }
            processRecord.averageMemory = ps.getMemoryAverage();
            processRecord.peakMemory = ps.getMemoryPeak();
            // memoryHistory must have at least 7 slots; slots 0 to 6 hold dataUsageToday and
            // dataUsageLast1stDay to dataUsageLast6thDay.
            processRecord.memoryHistory[0] = ps.getDataUsageToday();
            processRecord.memoryHistory[1] = ps.getDataUsageLast1stDay();
            processRecord.memoryHistory[2] = ps.getDataUsageLast2ndDay();
            processRecord.memoryHistory[3] = ps.getDataUsageLast3rdDay();
            processRecord.memoryHistory[4] = ps.getDataUsageLast4thDay();
            processRecord.memoryHistory[5] = ps.getDataUsageLast5thDay();
            processRecord.memoryHistory[6] = ps.getDataUsageLast6thDay();
            // startTime, totalTime, lastUpdate and lastDuration take the last-collect, last-boot,
            // last-collect-date and last-launch values; toAppInfoProcess maps them back the same
            // way, so a round trip keeps them.
            processRecord.startTime = ps.getDataUsageLastCollect();
            processRecord.totalTime = ps.getDataUsageLastBoot();
            processRecord.lastUpdate = ps.getDataUsageLastCollectDate();
            processRecord.lastDuration = ps.getLastLaunchDate();
        }
        return processRecord;
    }

    /**
     * Calls fillProcessData with no target record, so it always builds a new ProcessRecord, or
     * returns null for a null ps.
     */
    public static ProcessRecord toProcessData(AppInfoProcess ps) {
        return fillProcessData(null, ps);
    }

    /**
     * Builds a new AppInfoProcess from ps, including processName, using the same field pairs as
     * fillProcessData in the opposite direction.
     */
    public static AppInfoProcess toAppInfoProcess(ProcessRecord ps) {
        AppInfoProcess ret;
        if (ps == null) {
            LogUtil.logDebug("AppInfoUtil", "ProcessData is null");
            ret = null;
        } else {
            ret = new AppInfoProcess();
            ret.setProcessName(ps.processName);
            ret.setMemoryAverage(ps.averageMemory);
            ret.setMemoryPeak(ps.peakMemory);
            ret.setDataUsageToday(ps.memoryHistory[0]);
            ret.setDataUsageLast1stDay(ps.memoryHistory[1]);
            ret.setDataUsageLast2ndDay(ps.memoryHistory[2]);
            ret.setDataUsageLast3rdDay(ps.memoryHistory[3]);
            ret.setDataUsageLast4thDay(ps.memoryHistory[4]);
            ret.setDataUsageLast5thDay(ps.memoryHistory[5]);
            ret.setDataUsageLast6thDay(ps.memoryHistory[6]);
            ret.setDataUsageLastBoot(ps.totalTime);
            ret.setDataUsageLastCollect(ps.startTime);
            ret.setDataUsageLastCollectDate(ps.lastUpdate);
            ret.setLastLaunchDate(Long.valueOf(ps.lastDuration));
        }
        return ret;
    }

    /**
     * Converts the map's values in index order and ignores the keys; a null value in the map
     * becomes a null entry in the result.
     */
    public static List<AppInfoProcess> toAppInfoProcessList(ArrayMap<String, ProcessRecord> ps) {
        if (ps == null) {
            LogUtil.logDebug("AppInfoUtil", "ProcessData List is null");
            return null;
        }
        List<AppInfoProcess> retlist = new ArrayList();
        for (int i = 0; i < ps.size(); i++) {
            retlist.add(toAppInfoProcess((ProcessRecord) ps.valueAt(i)));
        }
        return retlist;
    }

    /**
     * Returns null when either argument is null. Otherwise the result gets the package's identity
     * and system flag, zero or false for the server, sync, app-lock and game-tuning properties,
     * powerPolicy -1, and power and auto-start-guard values looked up from other managers.
     */
    public static AppInfoPackage buildAppInfo(Context context, PackageInfo packageInfo) {
        if (context == null) {
            LogUtil.logDebug("AppInfoUtil", "Context is null");
            return null;
        } else if (packageInfo == null) {
            LogUtil.logDebug("AppInfoUtil", "PackageInfo is null");
            return null;
        } else {
            StatRecord uPowerUsage;
            PackageManager packageManager = context.getPackageManager();
            AppInfoPackage temp = new AppInfoPackage();
            temp.setPackageName(packageInfo.packageName);
            temp.setLabel(packageManager.getApplicationLabel(packageInfo.applicationInfo).toString());
            temp.setVersion(packageInfo.versionName);
            temp.setVersionCode(packageInfo.versionCode);
            // The targetSdk property holds targetSdkVersion, and uid (set below) holds the real app
            // uid; the debug log further down reads them back that way.
            temp.setTargetSdk(packageInfo.applicationInfo.targetSdkVersion);
            // Bit 0 of applicationInfo.flags is ApplicationInfo.FLAG_SYSTEM, and the ternary only
            // turns the masked bit into a boolean; for example, flags 5 give true and flags 4 give
            // false.
            boolean isSystemApp = ((packageInfo.applicationInfo.flags & 1) > 0 ? 1 : 0) != 0;
            temp.setSystem(isSystemApp);
            temp.setServerAppLockRate(0.0d);
            temp.setServerAppLockCount(0L);
            temp.setServerAppLockDevices(0L);
            temp.setServerGameTuningRate(0.0d);
            temp.setServerGameTuningCount(0L);
            temp.setServerGameTuningDevices(0L);
            temp.setServerMemoryAverage(0L);
            temp.setServerMemoryPeak(0L);
            temp.setAppLock(0);
            temp.setGameTuning(0);
            temp.setSyncAppLockStatus(false);
            temp.setSyncGameTuningStatus(false);
            temp.setSyncMemoryStatus(false);
            // The permission property holds the requested permissions joined with "|", and it can
            // be null.
            temp.setPermission(joinPermissions(packageInfo));
            // installedDate is stamped with the current time and is logged as the installed date.
            // The upgrade path overwrites it with the stored INSTALLED_DATE.
            temp.setInstalledDate(Long.valueOf(System.currentTimeMillis()));
            temp.setAutoStopNotification(false);
            temp.setUid(packageInfo.applicationInfo.uid);
            temp.setPowerPolicy(-1);
            temp.setServerBackgroundPower(0.0d);
            temp.setSyncBackgroundPowerStatus(false);
            temp.setServerForegroundPower(0.0d);
            temp.setSyncForegroundPowerStatus(false);
            // If the uid has no stored power usage, both foregroundPower and backgroundPower fall
            // back to 0.
            uPowerUsage = PowerDaoManager.getInstance().getUidPowerUsage(Long.valueOf((long) packageInfo.applicationInfo.uid));
            if (uPowerUsage != null) {
                // Foreground power comes from the record's CPU usage, and background power comes
                // from its energy value.
                temp.setForegroundPower(uPowerUsage.getCpuUsage().doubleValue());
                temp.setBackgroundPower(uPowerUsage.getEnergy().doubleValue());
            } else {
                temp.setForegroundPower(0.0d);
                temp.setBackgroundPower(0.0d);
            }
            boolean isAutoStartGuardApp = AutoStartGuardAppCategory.isAutoStartGuardApp(context, packageInfo.packageName);
            // autoStartGuard is 0 for auto-start-guard apps and -1 for others. moveOldValue
            // restores the old AUTO_START_GUARD value only when this is not -1.
            if (isAutoStartGuardApp) {
                temp.setAutoStartGuard(0);
            } else {
                temp.setAutoStartGuard(-1);
            }
            LogUtil.logDebug("AppInfoUtil", "AppInfo: appname=" + temp.getLabel() + ", uid=" + temp.getUid() + ", targetSDK=" + temp.getTargetSdk() + ", PackageName=" + temp.getPackageName() + ", VersionName=" + temp.getVersion() + ", VersionCode=" + temp.getVersionCode() + ", Builtin=" + temp.isSystem() + ", AutoStartGuard=" + ((boolean) isAutoStartGuardApp) + ", installedDate=" + temp.getInstalledDate());
            return temp;
        }
    }

    /**
     * Builds one entry per PackageInfo in list order, so the result size equals the input size; an
     * entry is null wherever buildAppInfo returns null. The input list must be non-null.
     */
    public static List<AppInfoPackage> buildAppInfoList(Context context, List<PackageInfo> packageInfo) {
        List<AppInfoPackage> retlist = new ArrayList();
        for (int i = 0; i < packageInfo.size(); i++) {
            retlist.add(buildAppInfo(context, (PackageInfo) packageInfo.get(i)));
        }
        return retlist;
    }

    /**
     * Puts "|" before each requested permission and then drops the first character, so ["A", "B"]
     * gives "A|B".
     */
    public static String joinPermissions(PackageInfo packageInfo) {
        if (packageInfo.requestedPermissions == null) {
            LogUtil.logDebug("AppInfoUtil", "Permission is null");
            return null;
        }
        StringBuilder retsb = new StringBuilder();
        for (String perName : packageInfo.requestedPermissions) {
            retsb.append("|" + perName.toString());
        }
        return retsb.substring(1);
    }
}
