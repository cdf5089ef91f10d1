/*
 * Flags packages as games through setPackageGameFlags(String, boolean), a PackageManager method
 * found by reflection on the runtime PackageManager class and always called with true. The lookup
 * runs lazily on the first setGameCategory or syncAllGameApks call, and its result is cached in
 * two static fields. Every later call reuses that result, including a failed lookup.
 * handleInstalledApk flags one package whose appCategory is "Games", and syncAllGameApks flags
 * every package name in a list; when the method is missing, both only log.
 */
package com.htc.pitroad.appminer.database;

import android.content.Context;

import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PackageGameUtil {
    /**
     * Null until the lookup has run, then TRUE if the method was found and FALSE if it was not;
     * callers check it for null before reading booleanValue.
     */
    private static Boolean ms_setPackageGameFlags_exist = null;
    /**
     * Set only when the lookup succeeds, and reset to null when it fails.
     */
    private static Method ms_setPackageGameFlagsMethod = null;

    /**
     * The category is read from the package's appCategory property. packageInfo must not be null.
     */
    public static void handleInstalledApk(Context context, AppInfoPackage packageInfo) {
        LogUtil.logDebug("AppInfo_PkgUtil", "handleOneInstalledApk+");
        if (context == null) {
            LogUtil.logWarning("AppInfo_PkgUtil", "Context is null!!!");
        } else if (isGameCategory(packageInfo.getAppCategory())) {
            setGameCategory(context, packageInfo.getPackageName());
        } else {
            LogUtil.logDebug("AppInfo_PkgUtil", "pkg=" + packageInfo.getPackageName() + " is not a game app!");
        }
    }

    /**
     * A null or empty list only logs. Otherwise the availability checks run once up front, and
     * then each name goes to setGameCategory, which checks them again for every package.
     */
    public static void syncAllGameApks(Context context, String[] mPkgList) {
        LogUtil.logDebug("AppInfo_PkgUtil", "syncedAllInstalledGameApks+");
        if (context == null) {
            LogUtil.logWarning("AppInfo_PkgUtil", "Context is null!!!");
        } else if (mPkgList == null || mPkgList.length <= 0) {
            LogUtil.logDebug("AppInfo_PkgUtil", "[syncedAll] device has any one apk which category is game!!!");
        } else {
            if (ms_setPackageGameFlags_exist == null) {
                initSetPackageGameFlags(context);
            }
            LogUtil.logDebug("AppInfo_PkgUtil", "gamelist size =" + mPkgList.length);
            if (!ms_setPackageGameFlags_exist.booleanValue()) {
                LogUtil.logInfo("AppInfo_PkgUtil", "[syncedAll] without setPackageGameFlags method!!!");
            } else if (ms_setPackageGameFlagsMethod == null) {
                LogUtil.logInfo("AppInfo_PkgUtil", "[syncedAll] ms_SetPackageGameFlagsMethod is null");
            } else {
                for (int i = 0; i < mPkgList.length; i++) {
                    setGameCategory(context, mPkgList[i]);
                }
            }
        }
    }

    private static void initSetPackageGameFlags(Context context) {
        LogUtil.logDebug("AppInfo_PkgUtil", "init+");
        // Keeps the first result, so a second call never repeats the lookup.
        if (ms_setPackageGameFlagsMethod != null || ms_setPackageGameFlags_exist != null) {
            LogUtil.logDebug("AppInfo_PkgUtil", "ms_SetPackageGameFlagsMethod =" + ms_setPackageGameFlagsMethod + " ms_setPackageGameFlags_exist" + ms_setPackageGameFlags_exist);
        } else {
            // The method is not part of the public PackageManager API, so it is looked up by reflection
            try {
                // getMethod finds only public methods, declared or inherited, with exactly these
                // parameter types.
                ms_setPackageGameFlagsMethod = context.getPackageManager().getClass().getMethod("setPackageGameFlags", new Class[]{String.class, Boolean.TYPE});
                ms_setPackageGameFlags_exist = Boolean.valueOf(true);
            } catch (NoSuchMethodException e) {
                ms_setPackageGameFlags_exist = Boolean.valueOf(false);
                ms_setPackageGameFlagsMethod = null;
                LogUtil.logWarning("AppInfo_PkgUtil", e.getMessage());
            }
        }
    }

    public static void setGameCategory(Context context, String pkg) {
        LogUtil.logDebug("AppInfo_PkgUtil", "setPkgGemeCategory+ pkg=" + pkg);
        if (ms_setPackageGameFlags_exist == null) {
            initSetPackageGameFlags(context);
        }
        if (!ms_setPackageGameFlags_exist.booleanValue()) {
            LogUtil.logInfo("AppInfo_PkgUtil", "without setPackageGameFlags method");
        } else if (ms_setPackageGameFlagsMethod == null) {
            LogUtil.logInfo("AppInfo_PkgUtil", "ms_SetPackageGameFlagsMethod is null");
        } else {
            // Access and invocation failures for one package are logged and not rethrown, so
            // syncAllGameApks continues with the next package.
            try {
                Object lock = new Object();
                synchronized (lock) {
                    Object[] objArr = new Object[]{pkg, Boolean.valueOf(true)};
                    LogUtil.logDebug("AppInfo_PkgUtil", "setPackageGameFlags invoked");
                    ms_setPackageGameFlagsMethod.invoke(context.getPackageManager(), objArr);
                }
            } catch (IllegalAccessException e) {
                LogUtil.logException("AppInfo_PkgUtil", e.getMessage(), e);
            } catch (InvocationTargetException e2) {
                LogUtil.logException("AppInfo_PkgUtil", e2.getMessage(), e2);
            }
        }
    }

    /**
     * Exact, case-sensitive match: "Games" gives true, while "games" or null give false.
     */
    private static boolean isGameCategory(String category) {
        LogUtil.logDebug("AppInfo_PkgUtil", "isGameCategory+ category=" + category);
        if ("Games".equals(category)) {
            return true;
        }
        return false;
    }
}
