/*
 * Base for strategies that run once per version of this app. isNeeded compares a version string,
 * stored in a preference file named by the subclass, with the package's current versionName.
 * handleApps passes a copy of the candidates to selectApps and then saves the current version.
 * Subclasses supply the file, key, tag and selection. The save follows every selectApps call that
 * returns, even when nothing was handled, so a strategy that has run is not needed again until the
 * version changes.
 */
package com.htc.pitroad.optfgapp.model.strategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class VersionedAutoOptStrategy extends AutoOptStrategy{

    private static final String tag = OfaUtils.buildTag("AutoOptzerLocalBase");
    private static LogUtil logger;
    /**
     * Static, so one subclass that finds no stored version sets it for all of them; isNeeded only
     * ever sets it to true.
     */
    private static boolean notInitialized = false;

    @Override
    public List<AppOptInfo> handleApps(Context context, List<AppOptInfo> candidates){
        // The subclass iterates a copy, so the engine's list is not altered during selection. A
        // null candidates list throws NullPointerException here.
        List<AppOptInfo> result = selectApps(context, new ArrayList<AppOptInfo>(candidates));
        // Saved even when selectApps handled nothing or some apps failed.
        saveVersion(context);
        return result;
    }

    // Needed when no version was stored yet or the stored one differs from the current app version
    @Override
    public boolean isNeeded(Context context){

        // For example, with no stored value the read gives not_init and the result is true; stored
        // 2.0 against a current 2.1 gives true; 2.1 against 2.1 gives false.
        boolean result = true;

        if(context == null || TextUtils.isEmpty(getPrefsName()) || TextUtils.isEmpty(getVersionKey())){
            logger.logDebug(getTag(), "[IsNeededToHandle] Paras error.");
            return false;
        }

        String versionName = "";
        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        versionName = prefs.getString(getVersionKey(), "not_init");
        String newVersion = getVersionName(context);

        if ("not_init".equals(versionName)) {
            notInitialized = true;
        }else if(!newVersion.equals(versionName)){
            Log.d(getTag(), "[IsNeededToHandle] Existed Version = " + versionName
                    + ",  New Version = " + newVersion);
        }else{
            result = false;
        }

        Log.d(getTag(), "[IsNeededToHandle] Existed Version = " + versionName + ", " + result);

        return result;
    }

    protected void saveVersion(Context context) {

        if(context == null || TextUtils.isEmpty(getPrefsName()) || TextUtils.isEmpty(getVersionKey())){
            logger.logDebug(getTag(), "[setOptInitFlag] Paras error.");
            return;
        }

        String versionName = getVersionName(context);

        SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getVersionKey(), versionName);
        // commit writes synchronously, so the version is on disk before handleApps returns.
        editor.commit();

        logger.logDebug(getTag(), "[setOptInitFlag] VERSION_NAME = " + versionName);
    }

    protected String getVersionName(Context context){

        // This fallback is stored and compared like a real version, so when the lookup keeps
        // failing the strategy runs only once.
        String versionName = "defaultVersion";

        if(context != null){
            try {
                versionName = context.getApplicationContext().getPackageManager().getPackageInfo(
                        context.getApplicationContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                logger.logWarning(getTag(), "[getVersionName] failed.");
            }
        }

        return versionName;
    }

    abstract String getPrefsName();
    abstract List<AppOptInfo> selectApps(Context context, List<AppOptInfo> candidates);
    abstract String getVersionKey();
    abstract String getTag();
}
