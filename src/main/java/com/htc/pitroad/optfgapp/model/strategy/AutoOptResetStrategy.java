/*
 * Reset strategy, kind 0, first in the engine's chain. When needed, it reverts the resolution of
 * every candidate that the optimized lister reports, undoing earlier optimizations. Both paths of
 * handleApps return null, so no candidate is removed from the engine's list and none is counted
 * for the notification. Later strategies therefore still see every app. This strategy stores no
 * version of its own.
 */
package com.htc.pitroad.optfgapp.model.strategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.htc.pitroad.optfgapp.lister.OptimizedLister;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.AutoOptEngine;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.List;

public class AutoOptResetStrategy extends AutoOptStrategy {
    private static final String tag = OfaUtils.buildTag("AutoOptzerResetApps");
    private static LogUtil logger;

    public AutoOptResetStrategy() {

	}

    @Override
    public int getKind() { return 0; }

    // A reset is needed while the local white list has never stored a version
    @Override
    public boolean isNeeded(Context context){

        boolean needReset = false;

        // A null context leaves needReset false, so the reset is skipped.
        if(context == null){
            logger.logDebug(tag, "[IsNeededToHandle] Paras error.");
        }else{
            String versionName = "";
            // Reads the same file and key that the local whitelist strategy writes in saveVersion,
            // so this stays needed until that strategy has run handleApps once.
            SharedPreferences prefs = context.getSharedPreferences("OFA_PREFS", Context.MODE_PRIVATE);
            versionName = prefs.getString("OFA_VERSION_NAME", "not_init");
            if ("not_init".equals(versionName)) {
                needReset = true;
            }
            logger.logDebug(tag, "[IsNeededToHandle] " + needReset);
        }

        return needReset;
    }

    @Override
    public List<AppOptInfo> handleApps(Context context, List<AppOptInfo> candidates){

        Log.d(tag, "[handleTheApps] ");

        if(null == context || null == candidates){
            logger.logDebug(tag, "[handleTheApps] failed.");
            return null;
        }

        logger.logDebug(tag, "[handleTheApps] candidates size = " + candidates.size());

        OptimizedLister lister = new OptimizedLister(context);
        for(AppOptInfo app : candidates){
            // A failure on one package is logged and skipped, so the remaining packages are still
            // reverted.
            if(lister.belongsToList(app)){

                logger.logDebug(tag, "[handleTheApps] ---------- disable optimized app ----------");
                logger.logDebug(tag, "[handleTheApps] appPkg  = " + app.getPkgName());
                logger.logDebug(tag, "[handleTheApps] appName = " + app.getKind());

                try {
                    AutoOptEngine.optimizeApp(context, false, app);
                } catch (Exception e) {
                    logger.logDebug(tag, "[handleTheApps] failed");
                }
            }
        }

        // Returning null makes the engine skip both its removeAll step and its notification step
        // for this strategy.
        return null;
    }
}
