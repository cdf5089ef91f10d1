/*
 * Decides whether an app belongs to a blacklist made of a bundled config list plus vendor system
 * apps. The config store is chosen once at construction: version 0 by default, version 1 when the
 * resource API version reads 1. Each lookup first reads the app's manifest metadata; a true
 * boolean under the opt-out key excludes the app whatever else holds. Otherwise an app matches if
 * its package is in the store, or if it is a system app whose package starts with the vendor
 * prefix.
 */
package com.htc.pitroad.optfgapp.lister;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.pitroad.optfgapp.config.list.BlackListVer0;
import com.htc.pitroad.optfgapp.config.list.BlackListVer1;
import com.htc.pitroad.optfgapp.config.list.ConfigList;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.optfgapp.util.ResUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

public class LocalBlackLister extends AbstractLister {

    private ConfigList blacklistStore;
    private LogUtil logger;
    /**
     * Manifest metadata key that an app sets to true to opt out of this blacklist.
     */
    private final String notInBlacklistKey = "com.htc.pitroad.ofa.NOT_IN_BLACKLIST";

    private final String tag = OfaUtils.buildTag("ListerLocalBlack");

    public LocalBlackLister(Context context) {
        super(context);

        blacklistStore = new BlackListVer0();

        // Any failure reading the version keeps the version 0 store.
        try {
            int version = ResUtils.getChangeResApiVersion();
            if (version == 1) {
                blacklistStore = new BlackListVer1();
            }
        } catch (Exception e) {
            Log.w(tag, "[ListerLocalBlack] getVersion error.");
        }
    }

    @Override
    public List<AppOptInfo> handleList(List<AppOptInfo> appList) {
        // Keeps the input objects themselves, in input order.
        List<AppOptInfo> result = new LinkedList<AppOptInfo>();

        for (AppOptInfo app : appList) {
            if (belongsToList(app)) {
                result.add(app);
            }
        }

        return result;
    }

    @Override
    public boolean belongsToList(AppOptInfo appInfo) {
        if (isNotInListByMetaData(appInfo)) {
            return false;
        }
        return (blacklistStore.getItemMap().containsKey(appInfo.getPkgName())
                || isVendorAppInSystem(appInfo));
    }

    @Override
    public AppOptInfo getFromList(AppOptInfo app) {
        if (isNotInListByMetaData(app)) {
            return null;
        }
        // Vendor system apps get a new entry with the third argument true. Other apps return the
        // store's entry, or null when the package is absent.
        if (isVendorAppInSystem(app)) {
            AppOptInfo result = new AppOptInfo(app.getPkgName(), app.getKind(), true);
            return result;
        } else {
            return (AppOptInfo) blacklistStore.getItemMap().get(app.getPkgName());
        }
    }

    private boolean isNotInListByMetaData(AppOptInfo appInfo) {
        boolean result = false;

        if (appInfo == null
                || TextUtils.isEmpty(appInfo.getPkgName())) {
            return result;
        }

        // A failed read, such as a package that is not installed, is logged and treated as not
        // opted out.
        try {
            ApplicationInfo app = getContext().getPackageManager().getApplicationInfo(
                    appInfo.getPkgName(), PackageManager.GET_META_DATA);
            if (app != null && app.metaData != null) {
                result = app.metaData.getBoolean(notInBlacklistKey, false);
            }
            logger.logDebug(tag, "[isNotInListByMetaData] Pkg = " + appInfo.getPkgName()
                    + ", Result = " + result);
        } catch (Exception e) {
            logger.logWarning(tag, "[isNotInListByMetaData] Pkg = " + appInfo.getPkgName() + ", "
                    + e);
        }

        return result;
    }

    private boolean isVendorAppInSystem(AppOptInfo appInfo) {
        boolean result = true;

        if (appInfo == null || true == TextUtils.isEmpty(appInfo.getPkgName())) {
            return false;
        }

        // Both conditions are required: a package with the vendor prefix that is not a system app
        // gives false.
        if (appInfo.getPkgName().startsWith("com.htc.") && isInSystem(appInfo)) {
            logger.logDebug(tag, "[isVendorAppInSystem] True. Pkg = " + appInfo.getPkgName());
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    private boolean isInSystem(AppOptInfo appInfo) {
        boolean result = true;

        if (appInfo == null || true == TextUtils.isEmpty(appInfo.getPkgName())
                || getContext() == null) {
            return false;
        }

        PackageManager manager = getContext().getPackageManager();
        try {
            ApplicationInfo info = manager.getApplicationInfo(appInfo.getPkgName(), 0);
            // The app counts as system if either the system flag or the updated-system flag is
            // set. Only when both are clear is the result false, so an updated preinstalled app
            // still counts.
            if (((info.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                    && ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)) {
                result = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package the manager cannot find counts as not in the system.
            logger.logDebug(tag, "[isInSystem] NotFound Pkg = " + appInfo.getPkgName());
            result = false;
        }

        return result;

    }
}
