/*
 * Server whitelist strategy, kind 1: optimizes candidates listed in a database-backed whitelist
 * once the updater reports a newer whitelist version. isNeeded asks the updater whether updates
 * are enabled and whether a new version exists. handleApps first loads the update into the
 * database and then filters the candidates through DbWhiteList. Each match is optimized at its
 * looked-up resolution, except packages the user once switched. The optimized apps are returned,
 * so the engine removes them from the candidates and lists them in the notification.
 */
package com.htc.pitroad.optfgapp.model.strategy;

import android.content.Context;
import android.util.Log;

import com.htc.pitroad.optfgapp.data.whitelist.updater.WhiteListUpdater;
import com.htc.pitroad.optfgapp.data.whitelist.updater.WhiteListUpdaterApi;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.AutoOptEngine;
import com.htc.pitroad.optfgapp.store.AppOptStore;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.optfgapp.whitelist.impl.DbWhiteList;
import com.htc.pitroad.optfgapp.whitelist.lookup.ResolutionLookup;
import com.htc.pitroad.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

public class AutoOptServerWhitelistStrategy extends AutoOptStrategy{

    private static final String tag = OfaUtils.buildTag("AutoOptzerServerDMWhite");
    private static LogUtil logger;

	public AutoOptServerWhitelistStrategy(){}

    @Override
    public int getKind() { return 1; }

    /**
     * The engine creates this strategy once and reuses it, so one updater serves every run.
     */
    private WhiteListUpdaterApi updateConfig = new WhiteListUpdater();

    @Override
    public boolean isNeeded(Context context) {

        boolean result = false;
        boolean newVersionExisted = false;

        if(null == context){

            return result;
        }

        // The stored update date is only logged and plays no part in the result.
        int existedVersion = updateConfig.getUpdatedDateInDb(context);
        boolean updateEnabled = updateConfig.isUpdateEnabled(context);
        logger.logDebug(tag, "[IsNeededToHandle] updatedDate = " + existedVersion);
        logger.logDebug(tag, "[IsNeededToHandle] updateEnabled = " + updateEnabled);

        // The new-version check runs only when updates are enabled, and both must hold for the
        // result to be true.
        if(true == updateEnabled){

            newVersionExisted = updateConfig.isNewVersionExisted(context);
            logger.logDebug(tag, "[IsNeededToHandle] newVersionExisted = " + newVersionExisted);
        }

        if(updateEnabled && newVersionExisted){

            result = true;
        }

        Log.d(tag, "[IsNeededToHandle] result = " + result);

        return result;
    }

    @Override
    public List<AppOptInfo> handleApps(Context context, List<AppOptInfo> newCandidates) {

        List<AppOptInfo> optimzedApps = new LinkedList<AppOptInfo>();

        // Returns an empty list rather than null on bad input, and the engine's size check then
        // skips removeAll.
        if(null == context || null == newCandidates || newCandidates.size() == 0){
            logger.logWarning(tag, "[optimizeTheApps] params error");
            return optimzedApps;
        }

        if(newCandidates.size() == 0 ){
            logger.logWarning(tag, "[optimizeTheApps] candidates 0");
            return optimzedApps;
        }

        // The update is written to the database before DbWhiteList reads it, so the filter sees
        // the new entries.
        updateConfig.initUpdateToDb(context, null);
        DbWhiteList whitelist = new DbWhiteList(context);
        List<AppOptInfo> optimizeApps = whitelist.handleList(newCandidates);

        if(optimizeApps == null || optimizeApps.size() == 0){
            logger.logWarning(tag, "[optimizeTheApps] needed to be opt is 0");
            return optimzedApps;
        }

        for (AppOptInfo app : optimizeApps) {
            logger.logDebug(tag, "[optimizeTheApps] ------------------------------------------------- ");
            logger.logDebug(tag, "[optimizeTheApps] pkgName = " + app.getPkgName());
            logger.logDebug(tag, "[optimizeTheApps] appName = " + app.getKind());
            // A package the user switched once is neither optimized nor returned, so it stays a
            // candidate; the local whitelist strategy skips it as well.
            if(true == AppOptStore.isOnceSwitchedByUser(context, app.getPkgName())){
                logger.logDebug(tag, "[optimizeTheApps] it was switched by user. Ignore optimization");
                continue;
            }
            try {
                // The resolution is set before optimizeApp reads it. If the lookup gives 0,
                // optimizeApp falls back to the screen height.
                app.setResolution(ResolutionLookup.getCustomizedResolution(context, app.getPkgName()));
                AutoOptEngine.optimizeApp(context, true, app);
                optimzedApps.add(app);
            } catch (Exception e1) {
                Log.w(tag, "[optimizeTheApps] failed. pkgName = " + app.getPkgName());
            }
        }

        return optimzedApps;
    }
}
