/*
 * Reads per-package rows through AppInfoDbHelper and power history through PowerDaoManager, and
 * turns them into values for callers: summed memory and data use, game and lock choices,
 * server-side rates and counts, auto-start guard info, power-usage rankings and battery capacity.
 * The per-process readers split each process's figures evenly across the packages that share it.
 * The setters load the package row, change fields on it and write it back. The class keeps no
 * state of its own; only AppPreferences is used as a cache, for battery capacity and the last full
 * sync time. Most entry points return 0, -1 or null when the context is null or the package name
 * is empty.
 */
package com.htc.pitroad.appminer.appevent;

import android.app.ActivityManager;
import android.content.Context;

import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.dao.AppInfoProcess;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.database.AppPreferences;
import com.htc.pitroad.autostart.util.AutoStartInfoConverter;
import com.htc.pitroad.autostart.guard.AutoStartGuardManager;
import com.htc.pitroad.autostart.object.AppAutoStartInfo;
import com.htc.pitroad.power.background.PowerDaoManager;
import com.htc.pitroad.power.background.PowerPolicyManager;
import com.htc.pitroad.power.dao.BackgroundHistory;
import com.htc.pitroad.power.dao.BackgroundHistory2;
import com.htc.pitroad.power.dao.UsageRecord;
import com.htc.pitroad.power.object.PowerOptStatus;
import com.htc.pitroad.power.object.PowerUsageAverage;
import com.htc.pitroad.power.object.PowerUsageHistory;
import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that read and write per-package rows through AppInfoDbHelper. gameTuning also
 * holds OFA, and autoStartGuard also holds OBA. syncGameTuningStatus and syncAppLockStatus hold
 * the pending-sync flags. Keep this mapping in step with every other reader of these fields.
 */
public class UsageCalculator {

    private static final String TAG = "UsageCalculator";

    /**
     * Sums the average memory of every process row of the package, splitting shared processes
     * between their packages. Returns 0 for a null context, an empty name, no rows, or rows that are all null.
     */
    public static long getAverageMemory(Context context, String packageName) {
        // The sum starts at 0, so every early return below yields 0, and a caller can't tell a
        // missing package from one whose rows hold no usage.
        long memory = 0;
        if (null == context) {
            LogUtil.logDebug(TAG, "[getAverageMemory] context is null!!");
            return memory;
        }

        if (null == packageName || packageName.equals("")) {
            LogUtil.logDebug(TAG, "[getAverageMemory] packageName is null or empty!!");
            return memory;
        }

        // AppInfoDbHelper.getInstance(context) is fetched again at each use instead of being held
        // in a local; the loop below skips any null entries in the returned array.
        AppInfoProcess[] processList = AppInfoDbHelper.getInstance(context).getProcessDataByPackageName(packageName);
        if (null == processList || processList.length == 0) {
            return memory;
        }

        for (AppInfoProcess item : processList) {
            if (null == item) {
                continue;
            }
            // The number of packages that share this process name decides the split; a count of 0
            // or 1 leaves the value whole, so no division by zero can happen here.
            long procToPkgCount = AppInfoDbHelper.getInstance(context)
                    .getPkgToProcsCountByProcessName(item.getProcessName());
            long pss = item.getMemoryAverage();
            // Integer division truncates: an average of 100 in a process shared by 3 packages adds
            // 33 to each of those packages' sums.
            if (procToPkgCount > 1) {
                pss = item.getMemoryAverage() / procToPkgCount;
            }
            memory += pss;
        }
        return memory;
    }

    /**
     * Sums the per-process peak memory in the same split way as getAverageMemory. When nothing is
     * recorded it falls back to the device memory class.
     */
    public static long getPeakMemory(Context context, String packageName) {
        long memory = 0;
        if (null == context) {
            LogUtil.logDebug(TAG, "[getPeakMemory] context is null!!");
            return memory;
        }

        if (null == packageName || packageName.equals("")) {
            LogUtil.logDebug(TAG, "[getPeakMemory] packageName is null or empty!!");
            return memory;
        }

        AppInfoProcess[] processList = AppInfoDbHelper.getInstance(context).getProcessDataByPackageName(packageName);
        if (null == processList || processList.length == 0) {
            return memory;
        }

        // Same per-process split as getAverageMemory, applied to the peak field instead of the
        // average.
        for (AppInfoProcess item : processList) {
            if (null == item) {
                continue;
            }
            long procToPkgCount = AppInfoDbHelper.getInstance(context)
                    .getPkgToProcsCountByProcessName(item.getProcessName());
            long heapSize = item.getMemoryPeak();
            if (procToPkgCount > 1) {
                // For example a peak of 90 in a process shared by 2 packages adds 45 to this
                // package's total.
                heapSize = item.getMemoryPeak() / procToPkgCount;
            }
            memory += heapSize;
        }

        //if there is no peak memory, use default value
        if ((-1 == memory) || (0 == memory)) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // getMemoryClass reports megabytes, so this converts to bytes: a memory class of 192
            // gives 192 * 1048576 = 201326592.
            memory = 1024 * 1024 * manager.getMemoryClass();
        }

        return memory;
    }

    /**
     * Sums the getDataUsageLast1stDay field over every process row of the package, dividing shared
     * processes by their package count as above; returns 0 on a null context, an empty name or no
     * rows.
     */
    public static long getDataUsageWithOneDay(Context context, String packageName) {
        long dataUsageWithOneDay = 0;
        if (null == context) {
            LogUtil.logDebug(TAG, "[getDataUsageWithOneDay] context is null!!");
            return dataUsageWithOneDay;
        }

        if (null == packageName || packageName.equals("")) {
            LogUtil.logDebug(TAG, "[getDataUsageWithOneDay] packageName is null or empty!!");
            return dataUsageWithOneDay;
        }

        AppInfoProcess[] processList = AppInfoDbHelper.getInstance(context).getProcessDataByPackageName(packageName);
        if (null == processList || processList.length == 0) {
            return dataUsageWithOneDay;
        }

        for (AppInfoProcess item : processList) {
            if (null == item) {
                continue;
            }
            long procToPkgCount = AppInfoDbHelper.getInstance(context)
                    .getPkgToProcsCountByProcessName(item.getProcessName());
            // Only the last-first-day field is read here, so the getDataUsageToday value is not
            // part of this result.
            long dataUsage = item.getDataUsageLast1stDay();
            if (procToPkgCount > 1) {
                dataUsage = item.getDataUsageLast1stDay() / procToPkgCount;
            }
            dataUsageWithOneDay += dataUsage;
        }
        return dataUsageWithOneDay;
    }

    /**
     * Sums seven per-day fields (today plus the six days before it) over every process row of the
     * package, splitting shared processes; returns 0 on a null context, an empty name or no rows.
     */
    public static long getDataUsageWithOneWeek(Context context, String packageName) {
        long dataUsageWithOneWeek = 0;
        if (null == context) {
            LogUtil.logDebug(TAG, "[getDataUsageWithOneWeek] context is null!!");
            return dataUsageWithOneWeek;
        }

        if (null == packageName || packageName.equals("")) {
            LogUtil.logDebug(TAG, "[getDataUsageWithOneWeek] packageName is null or empty!!");
            return dataUsageWithOneWeek;
        }

        AppInfoProcess[] processList = AppInfoDbHelper.getInstance(context).getProcessDataByPackageName(packageName);
        if (null == processList || processList.length == 0) {
            return dataUsageWithOneWeek;
        }

        for (AppInfoProcess item : processList) {
            if (null == item) {
                continue;
            }
            long procToPkgCount = AppInfoDbHelper.getInstance(context)
                    .getPkgToProcsCountByProcessName(item.getProcessName());
            // The seven days are added first and the split applied once: days holding 1 through 7
            // give 28, and a process shared by 2 packages then adds 14.
            long bgRx = item.getDataUsageToday() + item.getDataUsageLast1stDay() + item.getDataUsageLast2ndDay()
                    + item.getDataUsageLast3rdDay() + item.getDataUsageLast4thDay() + item.getDataUsageLast5thDay()
                    + item.getDataUsageLast6thDay();
            if (procToPkgCount > 1) {
                bgRx = bgRx / procToPkgCount;
            }
            dataUsageWithOneWeek += bgRx;
        }
        return dataUsageWithOneWeek;
    }

    /**
     * Returns the stored last-used value of the package row, or 0 when the context, the name, the
     * row or that value is missing.
     */
    public static long getAPPLastLaunchDate(Context context, String packageName) {
        long lastLaunchDate = 0;
        if (null == context) {
            LogUtil.logDebug(TAG, "[getDataUsageWithOneWeek] context is null!!");
            return lastLaunchDate;
        }

        if (null == packageName || packageName.equals("")) {
            LogUtil.logDebug(TAG, "[getAPPLastLaunchDate] packageName is null or empty!!");
            return lastLaunchDate;
        }

        AppInfoPackage app = AppInfoDbHelper.getInstance(context).getPackageByPackageName(packageName);
        // getLastUsed returns an object that can be null, so it is checked before being unboxed
        // into the long.
        if ((null != app) && (null != app.getLastUsed())) {
            lastLaunchDate = app.getLastUsed();
        }
        return lastLaunchDate;
    }

    /**
     * Returns the names of packages that the helper selects for the Games category using
     * tuningCount, in the order the helper gives them; null on a null context or a null helper
     * list, an empty array for an empty list.
     */
    public static String[] getGameAppListByCount(Context context, long tuningCount) {
        // The same category literal is used by all three game-list methods and must match the
        // category stored in the package rows.
        final String CATEGORY_GAME = "Games";
        String[] gameAppList = null;
        if (null == context) {
            LogUtil.logDebug(TAG, "[getGameAppListByCount] context is null!!");
            return gameAppList;
        }

        List<AppInfoPackage> packageList = AppInfoDbHelper.getInstance(context).getPackageListByCategoryAndTime(CATEGORY_GAME, tuningCount);
        if (null != packageList){
            ArrayList<String> gamePackages = new ArrayList<String>();
            for(AppInfoPackage item : packageList){
                LogUtil.logDebug(TAG, "[getGameAppListByCount] package:"+item.getPackageName()+", category:"+item.getAppCategory()+", count:"+item.getServerGameTuningCount());
                gamePackages.add(item.getPackageName());
            }

            // toArray with a zero-length array returns a new String[] sized to the list.
            gameAppList = gamePackages.toArray(new String[0]);
        }else{
            LogUtil.logDebug(TAG, "[getGameAppListByCount] empty list");
        }

        return gameAppList;
    }

    /**
     * Same shape as getGameAppListByCount, but the helper selects Games packages by tuningRate;
     * null on a null context or a null helper list.
     */
    public static String[] getGameAppListByRate(Context context, double tuningRate) {
        final String CATEGORY_GAME = "Games";
        String[] gameAppList = null;
        if (null == context) {
            LogUtil.logDebug(TAG, "[getGameAppListByRate] context is null!!");
            return gameAppList;
        }

        List<AppInfoPackage> packageList = AppInfoDbHelper.getInstance(context).getPackageListByCategoryAndRate(CATEGORY_GAME, tuningRate);
        if (null != packageList){
            ArrayList<String> gamePackages = new ArrayList<String>();
            for(AppInfoPackage item : packageList){
                LogUtil.logDebug(TAG, "[getGameAppListByRate] package:"+item.getPackageName()+", category:"+item.getAppCategory()+", rate:"+item.getServerGameTuningRate());
                gamePackages.add(item.getPackageName());
            }

            gameAppList = gamePackages.toArray(new String[0]);
        }else{
            LogUtil.logDebug(TAG, "[getGameAppListByRate] empty list");
        }

        return gameAppList;
    }

    /**
     * Returns every package the helper lists under the Games category, with no count or rate
     * filter; null on a null context or a null helper list.
     */
    public static String[] getGameAppList(Context context) {
        final String CATEGORY_GAME = "Games";
        String[] gameAppList = null;
        if (null == context) {
            LogUtil.logDebug(TAG, "[getGameAppList] context is null!!");
            return gameAppList;
        }

        List<AppInfoPackage> packageList = AppInfoDbHelper.getInstance(context).getPackageListByCategory(CATEGORY_GAME);
        if (null != packageList){
            ArrayList<String> gamePackages = new ArrayList<String>();
            for(AppInfoPackage item : packageList){
                LogUtil.logDebug(TAG, "[getGameAppList] package:"+item.getPackageName()+", category:"+item.getAppCategory());
                gamePackages.add(item.getPackageName());
            }

            gameAppList = gamePackages.toArray(new String[0]);
        }else{
            LogUtil.logDebug(TAG, "[getGameAppList] empty list");
        }

        return gameAppList;
    }

    /**
     * Stores the choice as 1 when isGame is true and -1 otherwise, so this method never writes the
     * 0 value; an unknown package returns without writing anything.
     */
    public static void setGameTuning(Context context, String packageName, boolean isGame) {
        if (null == context) {
            LogUtil.logDebug(TAG, "[setGameTuning] context is null!!");
            return;
        }

        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[setGameTuning] The package name is invalid.");
            return;
        }

        LogUtil.logDebug(TAG, "[setGameTuning] packageName:" + packageName + ", no cache");
        AppInfoPackage packageItem = AppInfoDbHelper.getInstance(context).getPackageByPackageName(packageName);
        if (null == packageItem) {
            return;
        }
        //  0: for the auto tuning, 1: for the game tuning, -1: for the manual tuning
        //  check whether we have to sync the setting with server in the next time when we have internet permission
        //  only the status of the game tuning is changed, we will sync it with server
        int curGameTuing = packageItem.getGameTuning();
        // needSyncToServer is true only when the stored value changes: stored 0 with isGame false
        // becomes -1 and sets the flag, while stored 1 with isGame true stays 1 and writes false.
        int gameTuing = 0;
        boolean needSyncToServer = false;
        if (isGame) {
            gameTuing = 1;
            if (curGameTuing != gameTuing) {
                needSyncToServer = true;
            }
        } else {
            gameTuing = -1;
            if (curGameTuing != gameTuing) {
                needSyncToServer = true;
            }
        }
        LogUtil.logDebug(TAG, "[setGameTuning] packageName:" + packageName + ", gameTuing:" + gameTuing + ", needSyncToServer:" + needSyncToServer);
        packageItem.setGameTuning(gameTuing);
        packageItem.setSyncGameTuningStatus(needSyncToServer);
        // The whole row is written back in one updatePackage call, so the new value and its sync
        // flag are stored together.
        AppInfoDbHelper.getInstance(context).updatePackage(packageItem, true);
    }

    /**
     * Returns the stored gameTuning value; 0 is also returned for a null context, an invalid name
     * or an unknown package, so it can't be told apart from a stored 0.
     */
    public static int getGameTuning(Context context, String packageName) {
        if (null == context) {
            LogUtil.logDebug(TAG, "[getGameTuning] context is null!!");
            return 0;
        }

        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[getGameTuning] The package name is invalid.");
            return 0;
        }

        //  0: for the auto tuning, 1: for the game tuning, -1: for the manual tuning
        int gameTuing = 0;
        LogUtil.logDebug(TAG, "[getGameTuning] packageName:" + packageName + ", no cache");
        AppInfoPackage packageItem = AppInfoDbHelper.getInstance(context).getPackageByPackageName(packageName);

        if (null != packageItem) {
            gameTuing = packageItem.getGameTuning();
            LogUtil.logDebug(TAG, "[getGameTuning] packageName:" + packageName + ", gameTuing:" + gameTuing);
        }

        return gameTuing;
    }

    /**
     * Returns the server game-tuning rate of the package row, with the same 0 fallbacks as
     * getGameTuning.
     */
    public static double getGameTuningRate(Context context, String packageName) {
        if (null == context) {
            LogUtil.logDebug(TAG, "[getGameTuningRate] context is null!!");
            return 0;
        }

        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[getGameTuningRate] The package name is invalid.");
            return 0;
        }

        double gameTuningRate = 0;
        AppInfoPackage packageItem = AppInfoDbHelper.getInstance(context).getPackageByPackageName(packageName);

        if (null != packageItem) {
            // Read from serverGameTuningRate. An unknown package and a real rate of 0 both return 0.
            gameTuningRate = packageItem.getServerGameTuningRate();
        }

        return gameTuningRate;
    }

    /**
     * Returns the server game-tuning count of the package row, or 0 for a null context, an invalid
     * name or an unknown package.
     */
    public static long getGameTuningCount(Context context, String packageName) {
        if (null == context) {
            LogUtil.logDebug(TAG, "[getGameTuningCount] context is null!!");
            return 0;
        }

        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[getGameTuningCount] The package name is invalid.");
            return 0;
        }

        long gameTuningCount = 0;

        AppInfoPackage packageItem = AppInfoDbHelper.getInstance(context).getPackageByPackageName(packageName);
        if (null != packageItem) {
            gameTuningCount = packageItem.getServerGameTuningCount();
        }

        return gameTuningCount;
    }

    /**
     * Works like setGameTuning for the app-lock field: writes 1 or -1 and sets the sync flag only
     * when the stored value changes; an unknown package writes nothing.
     */
    public static void setAppLock(Context context, String packageName, boolean isLock) {
        if (null == context) {
            LogUtil.logDebug(TAG, "[setAppLock] context is null!!");
            return;
        }

        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[setAppLock] The package name is invalid.");
            return;
        }

        //  1: lock, -1: unlock
        AppInfoPackage packageItem = AppInfoDbHelper.getInstance(context).getPackageByPackageName(packageName);
        if (null == packageItem) {
            return;
        }
        int curAppLock = packageItem.getAppLock();
        // check whether we have to sync the setting with server in the next time when we have internet permission
        // only the status of the app lock is changed, we will sync it with server
        int appLock = -1;
        // For example a stored 0 with isLock true becomes 1 and sets the flag, because 0 differs
        // from both values this method writes.
        boolean needSyncToServer = false;
        if (isLock) {
            appLock = 1;
            if (curAppLock != appLock) {
                needSyncToServer = true;
            }
        } else {
            appLock = -1;
            if (curAppLock != appLock) {
                needSyncToServer = true;
            }
        }
        packageItem.setAppLock(appLock);
        packageItem.setSyncAppLockStatus(needSyncToServer);
        // The value and the sync flag reach the database in the same updatePackage call.
        AppInfoDbHelper.getInstance(context).updatePackage(packageItem, true);
    }

    /**
     * Returns the server app-lock rate of the package row, or 0 for a null context, an invalid
     * name or an unknown package.
     */
    public static double getAppLockRate(Context context, String packageName) {
        if (null == context) {
            LogUtil.logDebug(TAG, "[getAppLockRate] context is null!!");
            return 0;
        }

        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[getAppLockRate] The package name is invalid.");
            return 0;
        }

        double appLockRate = 0.0f;
        AppInfoPackage packageItem = AppInfoDbHelper.getInstance(context).getPackageByPackageName(packageName);

        if (null != packageItem) {
            // Read from the serverAppLockRate field. 0 is also returned for a missing package or an
            // invalid name.
            appLockRate = packageItem.getServerAppLockRate();
        }

        return appLockRate;
    }

    /**
     * Returns the server app-lock count of the package row, with the same 0 fallbacks as
     * getAppLockRate.
     */
    public static long getAppLockCount(Context context, String packageName) {
        if (null == context) {
            LogUtil.logDebug(TAG, "[getAppLockCount] context is null!!");
            return 0;
        }

        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[getAppLockCount] The package name is invalid.");
            return 0;
        }

        long appLockCount = 0;

        AppInfoPackage packageItem = AppInfoDbHelper.getInstance(context).getPackageByPackageName(packageName);
        if (null != packageItem) {
            appLockCount = packageItem.getServerAppLockCount();
        }

        return appLockCount;
    }

    /**
     * Returns the server device count stored with the game-tuning figures for the package, or 0
     * when it can't be read.
     */
    public static long getDevicesCount(Context context, String packageName) {
        if (null == context) {
            LogUtil.logDebug(TAG, "[getDevicesCount] context is null!!");
            return 0;
        }

        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[getDevicesCount] The package name is invalid.");
            return 0;
        }

        long appDevicesCount = 0L;

        AppInfoPackage packageItem = AppInfoDbHelper.getInstance(context).getPackageByPackageName(packageName);
        if (null != packageItem) {
            // Read from serverGameTuningDevices. 0 covers both no record and a real count of 0.
            appDevicesCount = packageItem.getServerGameTuningDevices();
        }

        return appDevicesCount;
    }

    /**
     * Lists third-party packages as "name:version" strings, for example "com.example.app:5"; null
     * on a null context or when the helper returns null.
     */
    public static String[] get3rdAppsAndVersion(Context context) {
        String[] appList = null;
        if (null == context) {
            LogUtil.logDebug(TAG, "[get3rdAppsAndVersion] context is null!!");
            return appList;
        }

        List<AppInfoPackage> packageList = AppInfoDbHelper.getInstance(context).getThirdPartyPackages();
        if (null != packageList){
            ArrayList<String> thirdPartyPackages = new ArrayList<String>();
            for(AppInfoPackage item : packageList){
                LogUtil.logDebug(TAG, "[get3rdAppsAndVersion] package:"+item.getPackageName()+", version:"+item.getVersion());
                thirdPartyPackages.add(item.getPackageName()+":"+item.getVersion());
            }

            appList = thirdPartyPackages.toArray(new String[0]);
        }else{
            LogUtil.logDebug(TAG, "[get3rdAppsAndVersion] empty list");
        }

        return appList;
    }

    /**
     * Lists third-party package names only; the category is logged but not returned; null on a
     * null context or a null helper list.
     */
    public static String[] get3rdApps(Context context) {
        String[] appList = null;
        if (null == context) {
            LogUtil.logDebug(TAG, "[get3rdApp] context is null!!");
            return appList;
        }

        List<AppInfoPackage> packageList = AppInfoDbHelper.getInstance(context).getThirdPartyPackages();
        if (null != packageList){
            ArrayList<String> thirdPartyPackages = new ArrayList<String>();
            for(AppInfoPackage item : packageList){
                LogUtil.logDebug(TAG, "[get3rdApps] package:"+item.getPackageName()+", category:"+item.getAppCategory());
                thirdPartyPackages.add(item.getPackageName());
            }

            appList = thirdPartyPackages.toArray(new String[0]);
        }else{
            LogUtil.logDebug(TAG, "[get3rdApps] empty list");
        }

        return appList;
    }

    /**
     * Packs isEnable and extra into one int with AutoStartInfoConverter.encodeType, stores it for
     * the package, then passes the updated package to AutoStartGuardManager.stopPackage; an
     * unknown package does nothing.
     */
    public static void setAutoStartGuard(Context context, String packageName, boolean isEnable, int extra) {
        if (null == context) {
            LogUtil.logDebug(TAG, "[setAutoStartGuard] context is null!!");
            return;
        }

        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[setAutoStartGuard] The package name is invalid.");
            return;
        }

        AppInfoPackage packageItem = AppInfoDbHelper.getInstance(context).getPackageByPackageName(packageName);
        if (null == packageItem) {
            LogUtil.logDebug(TAG, "[setAutoStartGuard] can't get AppInfoPackage from database (pkg=" + packageName + ").");
            return;
        }

        // Update the auto start guard enable state value
        int valueToStore = AutoStartInfoConverter.encodeType(isEnable, extra);
        LogUtil.logDebug(TAG, "[setAutoStartGuard] packageName:" + packageName + ", enable:" + isEnable + ", type: " + extra + ", status: " + valueToStore);
        // The value is stored through the helper's own setAutoStartGuard call instead of
        // updatePackage on the loaded row.
        AppInfoDbHelper.getInstance(context).setAutoStartGuard(packageName, valueToStore, true);
        // The loaded row is updated in memory after the write so that the AppAutoStartInfo built
        // on the next line carries the new guard value, not the one read from the database.
        packageItem.setAutoStartGuard(valueToStore);

        AutoStartGuardManager.getInstance(context).stopPackage(AutoStartInfoConverter.toAppAutoStartInfo(packageItem));
    }

    /**
     * Takes no Context, so the helper is reached through the no-argument getInstance; returns null
     * for an empty name or a package with no row.
     */
    public static AppAutoStartInfo getAutoStartInfo(String packageName) {
        AppAutoStartInfo info = null;
        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[getAutoStartInfo] package name is null or empty!!");
            return info;
        }

        AppInfoPackage packageItem = AppInfoDbHelper.getInstance().getPackageByPackageName(packageName);
        if (null != packageItem) {
            info = AutoStartInfoConverter.toAppAutoStartInfo(packageItem);
        } else {
            LogUtil.logDebug(TAG, "[getAutoStartInfo] can't get AppInfoPackage from database!! (pkg:" + packageName + ")");
        }
        return info;
    }

    /**
     * Converts each row chosen by getPackageListAllForAutoStartGuard(isAllApp); rows the converter
     * turns into null are dropped, so the result can be shorter than the row list. Null on a null
     * context or a null helper list.
     */
    public static List<AppAutoStartInfo> getAutoStartApps(Context context, boolean isAllApp) {
        List<AppAutoStartInfo> appList = null;
        if (null == context) {
            LogUtil.logDebug(TAG, "[getAutoStartApps] context is null!!");
            return appList;
        }

        List<AppInfoPackage> packageList = AppInfoDbHelper.getInstance(context).getPackageListAllForAutoStartGuard(isAllApp);
        if (null != packageList){
            appList = new ArrayList<>();
            for(AppInfoPackage item : packageList){
                LogUtil.logDebug(TAG, "[getAutoStartApps] package:"+item.getPackageName()+", auto start:"+item.getAutoStartGuard());
                AppAutoStartInfo info = AutoStartInfoConverter.toAppAutoStartInfo(item);
                if (null != info) {
                    appList.add(info);
                }
            }
            LogUtil.logDebug(TAG, "[getAutoStartApps] size: " +appList.size());
        }else{
            LogUtil.logDebug(TAG, "[getAutoStartApps] empty list");
        }

        return appList;
    }

    /**
     * Return package names with foreground or background power history in specify period.
     * @param usageType ( 1: foreground, 2: background)
     * @param periodStart start time slot
     * @param periodEnd end time slot
     * @return null or empty means no needed data to rank, otherwise need to rank
     */
    public static List<String> getPowerUsageAppList(int usageType, long periodStart, long periodEnd) {
        LogUtil.logDebug(TAG, "[getPowerUsageAppList] type: "+usageType+", start: "+periodStart+", end: "+periodEnd);
        List<String> appList = null;

        // Any usageType other than 1 or 2 leaves the result null, the same as having no history.
        if (usageType == 2) {
            appList = PowerDaoManager.getInstance().getBackgroundHistoryPackages(periodStart, periodEnd);
        } else if (usageType == 1) {
            // foreground
            appList = PowerDaoManager.getInstance().getForegroundHistoryPackages(periodStart, periodEnd);
        }
        return appList;
    }

    /**
     * Return foreground and background average usage of battery in specify period.
     * @param context   context
     * @param usageType ( 1: foreground, 2: background)
     * @param periodStart start time slot
     * @param periodEnd end time slot
     * @return null means no needed data to rank, otherwise need to rank
     */
    public static List<PowerUsageAverage> getPowerUsageAverageList(Context context,
                                                                   int usageType,
                                                                   long periodStart, long periodEnd) {
        LogUtil.logDebug(TAG, "[getPowerUsageAverageList] type: "+usageType+", start: "+periodStart+", end: "+periodEnd);
        List<PowerUsageAverage> powerUsageList = null;
        List<String> appNameList = null;

        // Package names are chosen from the history table exactly as in getPowerUsageAppList;
        // types other than 1 and 2 end with a null result.
        if (usageType == 2) {
            appNameList = PowerDaoManager.getInstance().getBackgroundHistoryPackages(periodStart, periodEnd);
        } else if (usageType == 1) {
            appNameList = PowerDaoManager.getInstance().getForegroundHistoryPackages(periodStart, periodEnd);
        }

        if (appNameList == null) {
            LogUtil.logDebug(TAG, "[getPowerUsageAverageList] empty history list");
        } else {
            LogUtil.logDebug(TAG, "[getPowerUsageAverageList] pkg list size: "+appNameList.size());
            // An empty history list returns null just like a missing one; only a non-empty list
            // creates the result below.
            if (appNameList.size() > 0) {
                // get applications list
                List<AppInfoPackage> appInfoList =
                        AppInfoDbHelper.getInstance().getPackageListByPackageNameList(appNameList);
                LogUtil.logDebug(TAG, "[getPowerUsageAverageList] app info list size: "+appInfoList.size());
                // The result is created before filtering, so a non-empty history can still give an
                // empty list when every package is filtered out.
                powerUsageList = new ArrayList<PowerUsageAverage>();

                // Only packages the helper returns rows for can appear, so history names with no
                // package row are not ranked.
                for (AppInfoPackage app : appInfoList) {
                    String pkgName = app.getPackageName();
                    // OBA is the same autoStartGuard field that setAutoStartGuard writes with the
                    // encoded guard value.
                    int oba = app.getAutoStartGuard();
                    // OFA is the same gameTuning field that setGameTuning writes. A package set
                    // as a game (value 1) is therefore left out of the foreground list.
                    int ofa = app.getGameTuning();
                    // Both local and server averages are read for every package; the type branch
                    // below picks which pair is compared.
                    double localBg = app.getBackgroundPower();
                    double serverBg = app.getServerBackgroundPower();
                    double localFg = app.getForegroundPower();
                    double serverFg = app.getServerForegroundPower();
                    LogUtil.logDebug(TAG, "[getPowerUsageAverageList] pkg: "+pkgName+", OBA: "+oba+", OFA: "+ofa+
                        ", background: "+localBg+", server-background: "+serverBg+ ", foreground: "+localFg+", server-foreground: "+serverFg);

                    // A background entry is kept only when isValidCode(oba) is false and
                    // decodeType(oba) is not -1; otherwise the package is skipped.
                    if (usageType == 2) {
                        // background
                        if((AutoStartInfoConverter.isValidCode(oba)==false) && AutoStartInfoConverter.decodeType(oba) != -1) {
                            // use the server value when it is below the threshold and above the local value
                            if (serverBg<0.00001 && localBg<serverBg){
                                powerUsageList.add(new PowerUsageAverage(pkgName, serverBg));
                            }else{
                                powerUsageList.add(new PowerUsageAverage(pkgName, localBg));
                            }
                        }
                    } else if (usageType == 1) {
                        // foreground
                        if (ofa != 1) {  // deny OFA application
                            // use the server value when it is below the threshold and above the local value
                            if (serverFg<0.00001 && localFg<serverFg) {
                                powerUsageList.add(new PowerUsageAverage(pkgName, serverFg));
                            }else{
                                powerUsageList.add(new PowerUsageAverage(pkgName, localFg));
                            }
                        }
                    }
                }
            }
        }

        return powerUsageList;
    }

    /**
     * Turns one package's history rows into slot and duration pairs: type 2 reads
     * BackgroundHistory start slot and duration, type 1 reads BackgroundHistory2 time slot and
     * usage. Other types, null lists and empty lists return null.
     */
    public static List<PowerUsageHistory> getPowerUsageHistoryList(int type, String pkgName,
                                                                   long startTime, long endTime) {
        LogUtil.logDebug(TAG, "[getPowerUsageHistoryList] pkg: "+pkgName+", type: "+type+", start: "+startTime+", end: "+endTime);
        List<PowerUsageHistory> historyList = null;

        if (type == 2) {
            List<BackgroundHistory> list =
                    PowerDaoManager.getInstance().getBackgroundHistoryList(pkgName, startTime, endTime);
            if (list == null) {
                LogUtil.logDebug(TAG, "[getPowerUsageHistoryList] empty background list");
            } else {
                LogUtil.logDebug(TAG, "[getPowerUsageHistoryList] history list size: "+list.size());
                if (list.size() > 0) {
                    historyList = new ArrayList<PowerUsageHistory>();
                    for (BackgroundHistory history : list) {
                        long slot = history.getStartTimeSlot();
                        long duration = history.getDuration();
                        LogUtil.logDebug(TAG, "[getPowerUsageAverageList] pkg: "+pkgName+", slot: "+slot+", duration: "+duration);
                        // The long duration is cast to int for the PowerUsageHistory constructor.
                        historyList.add(new PowerUsageHistory(slot, (int) duration));
                    }
                }
            }
        } else if (type == 1) {
            List<BackgroundHistory2> list =
                    PowerDaoManager.getInstance().getForegroundHistoryList(pkgName, startTime, endTime);
            if (list == null) {
                LogUtil.logDebug(TAG, "[getPowerUsageHistoryList] empty foreground list");
            } else {
                LogUtil.logDebug(TAG, "[getPowerUsageHistoryList] history list size: "+list.size());
                if (list.size() > 0) {
                    historyList = new ArrayList<PowerUsageHistory>();
                    for (BackgroundHistory2 history : list) {
                        long slot = history.getTimeSlot();
                        // For foreground rows the usage field is used as the duration.
                        long duration = history.getUsage();
                        LogUtil.logDebug(TAG, "[getPowerUsageAverageList] pkg: "+pkgName+", slot: "+slot+", duration: "+duration);
                        // Each foreground row becomes one entry in the order the DAO returns them,
                        // as in the background branch.
                        historyList.add(new PowerUsageHistory(slot, (int) duration));
                    }
                }
            }
        }

        return historyList;
    }

    /**
     * Return power policy status of application
     *
     * @return -1 when the status can't be read
     */
    public static int getAppPowerPolicyStatus(Context context, String packageName) {
        // The context is only null-checked; the lookup below does not use it.
        if (null == context) {
            LogUtil.logDebug(TAG, "[getAppPowerPolicyStatus] context is null!!");
            return -1;
        }

        if (null == packageName || packageName.isEmpty()) {
            LogUtil.logDebug(TAG, "[getAppPowerPolicyStatus] package name is null or empty!!");
            return -1;
        }

        int status = -1;
        // The no-argument getInstance is used here; -1 from a missing row can't be told apart from
        // a stored policy of -1.
        AppInfoPackage packageItem = AppInfoDbHelper.getInstance().getPackageByPackageName(packageName);
        if (null != packageItem) {
            status = packageItem.getPowerPolicy();
        } else {
            LogUtil.logDebug(TAG, "[getAppPowerPolicyStatus] can't get AppInfoPackage from database!! (pkg:" + packageName + ")");
        }
        return status;
    }

    /**
     * Set application is enabled for PPM or not.
     */
    public static boolean setAppPowerPolicy(String packageName, boolean isEnabled) {
        // Delegates entirely to PowerPolicyManager, always passing false as the third argument,
        // and returns its result unchanged.
        return PowerPolicyManager.getInstance().enablePowerPolicy(packageName, isEnabled, false);
    }

    /**
     * Return PPM application list
     *
     * @param type 0: filtered list, 1: applied list, 4: changed list since the last sync
     */
    public static List<String> getPowerPolicyList(Context context, int type) {
        // Collects package names from PowerDaoManager.getPowerProfileList, passing the type, the
        // names of packages with the matching power-policy status as a filter, and a last-sync
        // time. Returns a non-null list, possibly empty, whenever the context is non-null.
        LogUtil.logDebug(TAG, "[getPowerPolicyList] type: "+type);
        List<String> result = null;
        if (null == context) {
            LogUtil.logDebug(TAG, "[getPowerPolicyList] context is null!!");
            return result;
        }

        result = new ArrayList<String>();
        List<AppInfoPackage> list = null;
        List<String> filterAppList = null;
        long lastSyncData = 0;

        switch (type) {
            case 0:
                list = AppInfoDbHelper.getInstance().getAppInfoPackageByPowerPolicyStatus(0);
                break;
            case 1:
                list = AppInfoDbHelper.getInstance().getAppInfoPackageByPowerPolicyStatus(1);
                break;
            // Type 4 filters by the same status-0 packages as type 0 and also passes the last
            // full-data sync timestamp from AppPreferences; every other type passes 0.
            case 4:
                list = AppInfoDbHelper.getInstance().getAppInfoPackageByPowerPolicyStatus(0);
                AppPreferences pref = new AppPreferences(context);
                lastSyncData = pref.getLastSyncedAllDataTimestamp();
                break;
            default:
                // An unknown type leaves the filter null, yet the profile list is still queried
                // with that raw type value.
                list = null;
        }

        if (list != null) {
            filterAppList = new ArrayList<String>();
            for (AppInfoPackage appInfo : list) {
                filterAppList.add(appInfo.getPackageName());
            }
        } else {
            LogUtil.logDebug(TAG, "[getPowerPolicyList] filter app is null");
        }

        // The DAO gets the type, the filter list (null when the type was unknown) and the
        // timestamp, and its records supply the names returned.
        List<UsageRecord> recordList = PowerDaoManager.getInstance().getPowerProfileList(type, filterAppList, lastSyncData);
        if (recordList != null) {
            for (UsageRecord usageRecord : recordList) {
                result.add(usageRecord.getPackageName());
            }
        } else {
            LogUtil.logDebug(TAG, "[getPowerPolicyList] power profile list is null");
        }

        return result;
    }

    /**
     * Wraps one name in a list and returns the first status; returns null for an empty name or for
     * a package with no row.
     */
    public static PowerOptStatus getAppOptStatus(String packageName) {
        PowerOptStatus optStatus = null;
        if (packageName == null || packageName.isEmpty()) {
            return optStatus;
        }

        List<String> list = new ArrayList<String>();
        list.add(packageName);
        List<PowerOptStatus> optList = getAppOptStatusList(list, false);
        if (optList != null) {
            // get(0) is reached only for a non-null list, and getAppOptStatusList returns non-null
            // only when it added at least one entry.
            optStatus = optList.get(0);
        }
        return optStatus;
    }

    /**
     * Get OBA, OFA, Policy and power usage statuses of applications
     *
     * @param appList  null for all applications or package name list
     * @param isPolicy true for getting policy information
     * @return null means no needed application
     */
    public static List<PowerOptStatus> getAppOptStatusList(List<String> appList, boolean isPolicy) {
        // Builds one PowerOptStatus per package row, reusing its fields for the OFA, OBA, policy
        // and power values; null when the helper returns null or no rows.
        List<PowerOptStatus> statusList = null;
        List<AppInfoPackage> appInfoList = null;

        // get application list

        if (appList == null) {
            LogUtil.logDebug(TAG, "[getAppOptStatusList] app list is null, load all package");
            // all application
            appInfoList = AppInfoDbHelper.getInstance().getPackageListAll();
        } else {
            // specified application list
            appInfoList =
                    AppInfoDbHelper.getInstance().getPackageListByPackageNameList(appList);
        }

        // A null helper list and an empty one both end with a null result; only a non-empty list
        // builds statuses.
        if (appInfoList == null) {
            LogUtil.logDebug(TAG, "[getAppOptStatusList] app list is null or empty");
        } else {
            int size = appInfoList.size();
            LogUtil.logDebug(TAG, "[getAppOptStatusList] app list size: "+size);

            if (size > 0) {
                statusList = new ArrayList<PowerOptStatus>();
                for (AppInfoPackage app : appInfoList) {
                    String pkgName = app.getPackageName();
                    PowerOptStatus optStatus = new PowerOptStatus();
                    optStatus.setPackageName(pkgName); // package name
                    optStatus.setEnabled(app.getGameTuning()); // OFA
                    optStatus.setStatus(app.getAutoStartGuard());   // OBA
                    optStatus.setRemainingMinutes(app.getPowerPolicy()); // PP policy
                    optStatus.setEndLevel(app.getBackgroundPower(), app.getServerBackgroundPower()); // background power average
                    optStatus.setStartLevel(app.getForegroundPower(), app.getServerForegroundPower()); // foreground power average
                    // Recency is reset to zeros first, so every entry has defined values even when
                    // no profile lookup follows.
                    optStatus.updateRecent(0L, 0L);
                    // get policy information from power profile usage record
                    if (isPolicy && (app.getPowerPolicy() != -1)) {
                        UsageRecord record = PowerDaoManager.getInstance().getPowerProfile(pkgName);
                        if (record != null) {
                            // The record's start time is passed as the created time and its end
                            // time as the modified time.
                            long created = record.getStartTime();
                            long modified = record.getEndTime();
                            LogUtil.logDebug(TAG, "[getAppOptStatusList] pkg " +pkgName+", profile created: " + created + ", profile modified: " + modified);
                            optStatus.updateRecent(created, modified);
                        }
                    }
                    LogUtil.logDebug(TAG, "[getAppOptStatusList] pkg: " +pkgName+
                            ", OFA: " +optStatus.isEnabled()+ ", OBA: " +optStatus.isSuggested()+
                            ", OBA Type: " +optStatus.getState()+
                            ", Policy: " +optStatus.getRemainingMinutes()+ ", Policy Newed: " + optStatus.isRecent() +
                            ", BG Power: " +optStatus.getEndLevel()+ ", FG Power: " + optStatus.getStartLevel());

                    statusList.add(optStatus);
                }
            }
        }

        return statusList;
    }

    /**
     * Return device battery capacity
     *
     * @param refreshList force reading the capacity from the power profile
     */
    public static float getBatteryCapacity(Context context, boolean refreshList) {
        // The capacity is cached in AppPreferences and read from there on every call before any
        // refresh.
        AppPreferences pref = new AppPreferences(context);
        float capacity = pref.getBatteryCapacity();

        LogUtil.logDebug(TAG, "[getBatteryCapacity] forced: " +refreshList+", capacity: "+capacity);

        // read the capacity again
        if ((capacity < -1) || (refreshList == true)) {
            capacity = getDefaultBatteryCapacity(context);
            pref.setBatteryCapacity(capacity);
            LogUtil.logDebug(TAG, "[getBatteryCapacity] forced: " +refreshList+", ref capacity: "+capacity);
        }

        return capacity;
    }

    /**
     * Reads the capacity reflectively from the platform class
     * com.android.internal.os.PowerProfile, built with its Context constructor and queried with
     * getAveragePower("battery.capacity"). Any exception, such as a missing class, a missing
     * method or a failed cast, leaves the result at -1.
     */
    private static float getDefaultBatteryCapacity(Context context) {

        float capacity = -1;
        try {
            //Get PowerProfile instance object
            Class<?> userClass = Class.forName("com.android.internal.os.PowerProfile");
            Constructor<?> con = userClass.getConstructor(Context.class);
            Object powerProfile = con.newInstance(context);

            //Get battery capacity
            Method m1 = userClass.getMethod("getAveragePower", String.class);
            // invoke returns an Object, which is cast to Double and then narrowed to float.
            Double cap = (Double) m1.invoke(powerProfile, "battery.capacity");
            capacity = cap.floatValue();

        } catch (Exception e) {
            // PowerProfile not available, keep the default value
        }
        return capacity;
    }
}
