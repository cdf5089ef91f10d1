/*
 * Local whitelist strategy, kind 1, last in the engine's chain. For each candidate the user has
 * not switched, it checks whether the package is optimized now and whether the local white lister
 * contains it. A listed app that is not yet optimized is optimized at its looked-up resolution,
 * and an unlisted app that is optimized is reverted. Only newly optimized apps are returned for
 * the notification. Through VersionedAutoOptStrategy it runs when the version stored in OFA_PREFS
 * differs from the current one, and writing that version also turns the reset strategy off.
 */
package com.htc.pitroad.optfgapp.model.strategy;

import android.content.Context;
import android.util.Log;

import com.htc.pitroad.optfgapp.lister.LocalWhiteLister;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.AutoOptEngine;
import com.htc.pitroad.optfgapp.store.AppOptStore;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.optfgapp.util.ResUtils;
import com.htc.pitroad.optfgapp.whitelist.lookup.ResolutionLookup;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AutoOptWhitelistStrategy extends VersionedAutoOptStrategy{

	private static final String tag = OfaUtils.buildTag("AutoOptzerLocalWhite");
	private static LogUtil logger;

	public AutoOptWhitelistStrategy() {
	}

	@Override
	public int getKind() { return 1; }

    @Override
    public List<AppOptInfo> selectApps(Context context, List<AppOptInfo> candidates) {

        // Bad input returns this empty list rather than null.
        List<AppOptInfo> optimizedList = new ArrayList<AppOptInfo>();

        Log.d(tag, "[onHandleTheApps]");

        if (candidates != null) {
            logger.logDebug(tag, "[onHandleTheApps] candidates size = " + candidates.size());
        }

        if (null == context || null == candidates) {
            logger.logDebug(tag, "[onHandleTheApps] failed.");
            return optimizedList;
        }

        LocalWhiteLister localWhiteLister = new LocalWhiteLister(context);
        for (AppOptInfo app : candidates) {
            logger.logDebug(tag, "[onHandleTheApps] ------------------------------------------------- ");
            logger.logDebug(tag, "[onHandleTheApps] pkgName = " + app.getPkgName());
            logger.logDebug(tag, "[onHandleTheApps] appName = " + app.getKind());
            if (true == AppOptStore.isOnceSwitchedByUser(context, app.getPkgName())) {
                logger.logDebug(tag, "[onHandleTheApps] it was switched by user. Ignore optimization the following process");
                continue;
            }

            boolean isAppOpt = false;
            // A failed check counts as not optimized, so a listed package is then optimized and an
            // unlisted one is left alone.
            try {
                isAppOpt = ResUtils.isAppOptimized(context, app.getPkgName());
            } catch (Exception e) {
                logger.logDebug(tag, "[onHandleTheApps] exception when check it has been optimized.");
                isAppOpt = false;
            }
            logger.logDebug(tag, "[onHandleTheApps] Has been optimized = " + isAppOpt);

            // Listed and not optimized is optimized; listed and already optimized is left as is;
            // unlisted and optimized is reverted; unlisted and not optimized is left as is.
            if (localWhiteLister.belongsToList(app)) {

                if (false == isAppOpt) {
                    logger.logDebug(tag, "[onHandleTheApps] In white list and has not been optimized, so optimize it.");
                    try {
                        app.setResolution(ResolutionLookup.getCustomizedResolution(context, app.getPkgName()));
                        AutoOptEngine.optimizeApp(context, true, app);
                        optimizedList.add(app);
                    } catch (Exception e) {
                        Log.w(tag, "[onHandleTheApps] optimize failed. pkgName = " + app.getPkgName());
                    }
                }
            } else if (false == localWhiteLister.belongsToList(app) && true == isAppOpt){
                logger.logDebug(tag, "[onHandleTheApps] Not in white list but has been optimized, so de-optimize it.");
                try {
                    AutoOptEngine.optimizeApp(context, false, app);
                } catch (Exception e) {
                    Log.w(tag, "[onHandleTheApps] de-optimize failed. pkgName = " + app.getPkgName());
                }
            }
        }

        return optimizedList;
    }

    @Override
    String getPrefsName() {
        // This is the same file the reset strategy reads, so the saved version here ends the reset
        // runs.
        return "OFA_PREFS";
    }

    @Override
    String getVersionKey() {
        return "OFA_VERSION_NAME";
    }

    @Override
    String getTag() {
        return tag;
    }
}
