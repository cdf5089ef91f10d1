/*
 * Decides which installed apps belong in the auto-start guard list and keeps each package's stored
 * guard value in the app database in step with that decision. An app qualifies when its info can
 * be read, it is neither in the must-be-hidden set nor under a low uid, it is not a system or
 * updated system app, and, when the support type is 1, it has no widget receiver unless it is in
 * the displayed list. doUpgrade applies this check to every stored package, then records version 3
 * and the current support type, so needsUpgrade stays false until either changes.
 */
package com.htc.pitroad.autostart.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;

import com.htc.pitroad.appminer.appevent.EnhancerServiceManager;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.autostart.object.AutoStartPredefineList;
import com.htc.pitroad.util.LogUtil;

import java.util.List;

public class AutoStartGuardAppCategory {
    private static final String TAG = "AutoStartGuardAppCategory";

    //====================================================
    // [BEGIN]
    //      About The Category Versions
    //====================================================
    public static int getStoredVersion(final Context appContext) {
        return AutoStartGuardPrefs.getVersion(appContext);
    }

    public static void setNewestVersion(final Context appContext) {
        LogUtil.logDebug(TAG, "[setNewestVersion] now version: 3");
        // The 3 here must match the 3 in needsUpgrade, or doUpgrade would be requested on every
        // check or never again.
        AutoStartGuardPrefs.setVersion(appContext, 3);
    }

    public static int getStoredType(final Context appContext) {
        return AutoStartGuardPrefs.getType(appContext);
    }

    public static void setNewestType(final Context appContext) {
        // Stores the support type the enhancer service manager reports now, which is the value
        // needsUpgrade later compares against.
        AutoStartGuardPrefs.setType(appContext,
                EnhancerServiceManager.getInstance().getSupportType()
        );
    }

    public static boolean needsUpgrade(final Context appContext) {
        // With nothing stored, the version reads -1 and the type reads 0, so the first run
        // upgrades; a live support type of 1 against a stored 0 also upgrades.
        return getStoredVersion(appContext) < 3
                || getStoredType(appContext)
                != EnhancerServiceManager.getInstance().getSupportType();
    }

    public static void doUpgrade(final Context appContext) {
        LogUtil.logDebug(TAG, "[doUpgrade] version from: " + getStoredVersion(appContext) + " , to: 3");
        LogUtil.logDebug(TAG,
                "[doUpgrade] type from: " + getStoredType(appContext)
                + ", to: " + EnhancerServiceManager.getInstance().getSupportType()
        );

        // Covers every package the database holds; a null list skips the scan but still records
        // the new version and type.
        final List<AppInfoPackage> packages  = AppInfoDbHelper.getInstance(appContext).getPackageListAll();

        if (packages != null) {
            LogUtil.logDebug(TAG, "[doUpgrade] package num: " + packages.size());
            for (final AppInfoPackage app: packages) {
                if (app == null) {
                    LogUtil.logDebug(TAG, "[doUpgrade] app is null!");
                    continue;
                }
                String pkg = app.getPackageName();
                // Failing packages, including ones no longer installed, get guard value -1.
                if (!isAutoStartGuardApp(appContext, pkg)) {
                    LogUtil.logDebug(TAG, "[doUpgrade] hidden app: " + pkg);
                    AppInfoDbHelper.getInstance(appContext)
                            .setAutoStartGuard(pkg, -1,false);
                } else {
                    AppInfoPackage lookUp = AppInfoDbHelper.getInstance(appContext)
                            .getPackageByPackageName(pkg);
                    // Only a stored -1 is reset to 2, and any other stored value for a qualifying
                    // package is left as it is.
                    if (lookUp != null && lookUp.getAutoStartGuard() == -1) {
                        LogUtil.logDebug(TAG, "[doUpgrade] re open app: " + pkg);
                        AppInfoDbHelper.getInstance(appContext)
                                .setAutoStartGuard(pkg, 2,false);
                    }
                }
            }
        }

        // These writes run on background threads in AutoStartGuardPrefs, so a needsUpgrade call
        // made straight after may still read the old values.
        setNewestVersion(appContext);
        setNewestType(appContext);
    }
    //====================================================
    // [END]
    //      About The Category Versions
    //====================================================




    //====================================================
    // [BEGIN]
    //      The Checking Method
    //====================================================
    public static boolean isAutoStartGuardApp(final Context context, final String strPkgName){
        //====================================================
        // [STEP]
        //      Prepare To Check Other Conditions
        //====================================================
        if(context == null){
            // Without a context nothing can be looked up, so the app is simply not guarded.
            LogUtil.logDebug(TAG, "[isAutoStartGuardApp] context is null");
            return false;
        }
        //====================================================
        // [STEP]
        //      Check Lists
        //====================================================
        ApplicationInfo appInfo = getVisibleAppInfo(context, strPkgName);


        if(appInfo == null){
            LogUtil.logDebug(TAG, "[isAutoStartGuardApp] appInfo is null, pkg=" + strPkgName);
            return false;
        }

        // (1) must be hidden list
        if(isInMustBeHiddenList(appInfo)){
            LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t ---------------");
            LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t packagename      = " + appInfo.packageName);
            LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t in hiddenList    = " + true);
            LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t ---------------");
            return false;
        }

        // (2) in displayed list
        boolean inDisplayedList = isInDisplayedList(context, appInfo.packageName);
        // (3) widget
        boolean isWidgetApp = isWidgetApp(context, appInfo.packageName);

        // (4) launcher
        boolean isLauncherApp = isLauncherApp(context, appInfo.packageName);
        //====================================================
        // [STEP]
        //      DbgMsg For Debug
        //====================================================
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t ---------------");
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t app_uid          = " + appInfo.uid);
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t app_label        = " + appInfo.loadLabel(context.getPackageManager()));
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t packagename      = " + appInfo.packageName);
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t sourceDir        = " + appInfo.sourceDir);
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t in displayedList = " + inDisplayedList);
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t launcher         = " + isLauncherApp);
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t widget           = " + isWidgetApp);
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t flag_system      = " + ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t flag_updated_system  = " + ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
        LogUtil.logDebug(TAG,"[isAutoStartGuardApp] \t ---------------");

        // System and updated-system packages are always excluded; otherwise, for example, a widget
        // app outside the displayed list gives false under support type 1 and true under any other
        // type.
        return (!isProtectedPackage(appInfo) && (inDisplayedList
                ||((EnhancerServiceManager.getInstance().getSupportType() == 1
                && isWidgetApp)? false: true)));
    }

    /**
     * Null info counts as not protected, but isAutoStartGuardApp never passes null here because it
     * returns earlier.
     */
    private static boolean isProtectedPackage(final ApplicationInfo info) {
        if (info != null) {
            final int flags = info.flags;
            final int uid = info.uid;
            if (isSystemFlag(flags) || isUpdatedSystemFlag(flags) || isSystemUid(uid)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSystemFlag(final int flags) {
        return (flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    private static boolean isUpdatedSystemFlag(final int flags) {
        return (flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
    }

    private static boolean isSystemUid(final int uid) {
        return uid == Process.SYSTEM_UID;
    }

    private static boolean isInMustBeHiddenList(final ApplicationInfo appInfo){
        // Null info or an empty package name counts as hidden, which also guarantees a non-empty
        // name to the later checks.
        if(appInfo == null){
            LogUtil.logDebug(TAG, "[isInMustBeHiddenList] app info is null!");
            return true;
        }
        int uid = appInfo.uid;
        String pkg = appInfo.packageName;
        if (pkg == null || pkg.isEmpty()) {
            LogUtil.logDebug(TAG, "[isInMustBeHiddenList] package name is null or empty!");
            return true;
        }
        //(1) hard-coded hidden list based on package names
        if(AutoStartPredefineList.isInMustBeHiddenList(pkg)){
            return true;
        }
        //(2) System area
        if(uid >= 0 && uid <= Process.SYSTEM_UID){
            return true;
        }
        return false;
    }

    private static boolean isInDisplayedList(final Context context, final String pkg){
        // The displayed list is the single fixed package name here plus whatever isBaiduPackage
        // accepts.
        final boolean isShow = ("com.htc.android.omadm.service".equals(pkg) ||
                isBaiduPackage(context,pkg));
        return isShow;
    }

    private static boolean isBaiduPackage(final Context context, final String packageName) {
        boolean isBaiduPkg = false;
        // A case-insensitive name match decides at once; only otherwise are installed services
        // queried for the push-service intent, with one query per call.
        if (packageName.toLowerCase().contains("baidu")) {
            isBaiduPkg = true;
        } else {
            final Intent baiduIntent = new Intent("com.baidu.android.pushservice.action.PUSH_SERVICE");
            final List<ResolveInfo> intentServices = context.getPackageManager().queryIntentServices(baiduIntent,
                    512);
            for (int i = 0; i < intentServices.size(); ++i) {
                try {
                    // An entry with no serviceInfo throws here, and the catch logs it so the scan
                    // goes on with the next entry.
                    if (packageName.equals(intentServices.get(i).serviceInfo.packageName)) {
                        isBaiduPkg = true;
                        break;
                    }
                } catch (Exception e) {
                    LogUtil.logError(TAG, "[checkPackageInBaiduList] Failed to check Baidu releated packages." + e);
                }
            }
        }
        return isBaiduPkg;
    }

    private static ApplicationInfo getVisibleAppInfo(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);

            // Any lookup failure, including the flag bit tested here being set, is logged and ends
            // in null.
            if (appInfo != null && (appInfo.flags & 0x1000000) == 0) {
                return appInfo;
            } else {
                LogUtil.logWarning(TAG, "[getApplicationInfo] Warning: Failed to get this package info!!! (pkg=" + packageName + ").");
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logException(TAG,"[getApplicationInfo] Warning: Failed to get this package info!!! (pkg=" + packageName + ", error" + e.toString() + ") ...", e);
        } catch (Exception e) {
            LogUtil.logException(TAG,"[getApplicationInfo] Warning: Unknown error for getting this package info!!!(pkg=" + packageName + ", error" + e.toString() + ") ...", e);
        }

        return null;
    }

    public static boolean isWidgetApp(final Context appContext, final String pkg) {
        boolean isWidget = false;
        final Intent wdgtIntent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
        // Limiting the intent to this package counts only the app's own widget-update receivers,
        // and a null query result counts as none.
        wdgtIntent.setPackage(pkg);
        final List<ResolveInfo> wdgtReceivers = appContext.getPackageManager().queryBroadcastReceivers(wdgtIntent, 0);
        final int wdgtSize = wdgtReceivers == null? 0: wdgtReceivers.size();
        isWidget = (wdgtSize > 0 ? true: false);
        LogUtil.logWarning(TAG, "[isWidgetApp] widget size=" + wdgtSize + ", pkg=" + pkg);
        return isWidget;
    }

    public static boolean isLauncherApp(final Context appContext, final String pkgName) {
        boolean isLauncher = false;

        final Intent launcherIntent = new Intent("android.intent.action.MAIN");
        // An activity for MAIN with the HOME category inside this package marks the package as a
        // home-screen app.
        launcherIntent.addCategory("android.intent.category.HOME");
        launcherIntent.setPackage(pkgName);

        final List<ResolveInfo> List = appContext.getPackageManager().queryIntentActivities(
                launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);

        final int launcherNum = List == null ? 0 : List.size();
        isLauncher = (launcherNum > 0 ? true : false);

        LogUtil.logWarning(TAG, "[isLauncherApp] widget size=" + launcherNum + ", pkg=" + pkgName);

        return isLauncher;
    }
    //====================================================
    // [END]
    //      The Checking Method
    //====================================================
}
