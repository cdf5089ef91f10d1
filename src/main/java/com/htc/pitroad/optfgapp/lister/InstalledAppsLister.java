/*
 * Snapshots the launchable apps installed on the device at construction and answers later queries
 * from that snapshot. The constructor asks the package manager for all installed applications. It
 * keeps those whose launch intent carries the launcher category and skips this app's own package.
 * Entries the local blacklist accepts are built with the extra true flag. handleList ignores its
 * argument and returns the stored list; belongsToList and getFromList scan it by package name.
 * Apps installed or removed later are not seen until a new instance is built.
 */
package com.htc.pitroad.optfgapp.lister;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class InstalledAppsLister extends AbstractLister {

    private static final String tag = OfaUtils.buildTag("ListerInstalledApps");
    private static LogUtil logger;

    /**
     * Filled once by the constructor; stays empty if the context was null.
     */
    private List<AppOptInfo> installedApps = new ArrayList<AppOptInfo>();
    private LocalBlackLister blackLister;

    public InstalledAppsLister(Context context) {
        super(context);

        if (getContext() == null) {
            logger.logWarning(tag, "[ListerInstalledApps] context null");
            return;
        }

        blackLister = new LocalBlackLister(context);

        PackageManager packageManager = getContext().getPackageManager();
        List<ApplicationInfo> appList = packageManager.getInstalledApplications(0);

        logger.logDebug(tag, "[ListerInstalledApps] Applist Size = " + appList.size());

        for (ApplicationInfo appInfo : appList) {

            Intent launchIntent = getContext().getPackageManager().getLaunchIntentForPackage(
                    appInfo.packageName);

            if (launchIntent != null) {
                Set<String> categories = launchIntent.getCategories();
                if (categories.contains(Intent.CATEGORY_LAUNCHER)) {
                    // This uses contains, not equals, so any package whose name includes this
                    // app's package name is skipped too: with own package a.b, both a.b and a.b.c
                    // are left out.
                    if (appInfo.packageName.contains(getContext().getPackageName())) {
                        continue;
                    }

                    String appName = String.valueOf(getContext().getPackageManager()
                            .getApplicationLabel(appInfo));
                    logger.logDebug(tag,
                            "[ListerInstalledApps] ------------------------------------------------ ");
                    logger.logDebug(tag, "[ListerInstalledApps] pkgName = " + appInfo.packageName);
                    logger.logDebug(tag, "[ListerInstalledApps] appName = " + appName);
                    AppOptInfo appOptInfo = new AppOptInfo(appInfo.packageName, appName);

                    // A blacklisted app stays in the list but is rebuilt with the third
                    // constructor argument set to true.
                    if (blackLister.belongsToList(appOptInfo)) {
                        logger.logDebug(tag,
                                "[ListerInstalledApps] It is BlackList or Forced Disabled");
                        appOptInfo = new AppOptInfo(appInfo.packageName, appName, true);
                    }

                    installedApps.add(appOptInfo);
                }

            }
        }

        logger.logDebug(tag, "[getInstalledAppList] Result list Size = " + installedApps.size());
    }

    @Override
    public List<AppOptInfo> handleList(List<AppOptInfo> appList) {
        // Returns the internal list itself, so changes made by a caller alter what later queries
        // see.
        return installedApps;
    }

    @Override
    public boolean belongsToList(AppOptInfo appInfo) {
        if (appInfo == null
                || TextUtils.isEmpty(appInfo.getPkgName())) {
            return false;
        }

        for (AppOptInfo installedApp : installedApps) {
            // Matches on the package name, as the other listers do; labels need not be unique.
            if (installedApp.getPkgName().equals(appInfo.getPkgName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public AppOptInfo getFromList(AppOptInfo app) {
        if (app == null
                || TextUtils.isEmpty(app.getPkgName())) {
            return null;
        }

        for (AppOptInfo installedApp : installedApps) {
            // Returns the stored entry, which carries the label and flag set at construction,
            // rather than the argument.
            if (installedApp.getPkgName().equals(app.getPkgName())) {
                return installedApp;
            }
        }

        return null;
    }

}
