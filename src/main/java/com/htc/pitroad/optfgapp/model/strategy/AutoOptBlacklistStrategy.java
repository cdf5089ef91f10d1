/*
 * Local blacklist strategy, kind 2: each candidate found in the local black list has its
 * resolution reverted and is marked auto-disabled in the store. Through VersionedAutoOptStrategy
 * it acts only when the version stored in its own preference file differs from the current app
 * version. The engine removes the returned apps from its candidate list, so later whitelist
 * strategies never see them, and as kind 2 they are not notified.
 */
package com.htc.pitroad.optfgapp.model.strategy;

import android.content.Context;

import com.htc.pitroad.optfgapp.lister.AbstractLister;
import com.htc.pitroad.optfgapp.lister.LocalBlackLister;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.AutoOptEngine;
import com.htc.pitroad.optfgapp.store.AppOptStore;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

public class AutoOptBlacklistStrategy extends VersionedAutoOptStrategy {

	private static final String tag = OfaUtils.buildTag("AutoOptzerLocalBlack");
    private static LogUtil logger;

	public AutoOptBlacklistStrategy() {
		
	}
	
	@Override
	public int getKind() { return 2; }

    @Override
    List<AppOptInfo> selectApps(Context context, List<AppOptInfo> candidates) {

        // A new lister is created on each call, so it reads the list state current at that time.
        AbstractLister blackLister = new LocalBlackLister(context);

        List<AppOptInfo> disabledApps = new LinkedList<AppOptInfo>();
        for (AppOptInfo app : candidates) {
            boolean belongsToBlackList = false;
            if (blackLister.belongsToList(app)) {
                belongsToBlackList = true;
                logger.logDebug(tag, "[onHandleTheApps] it is in local black list. Pkg = " + app.getPkgName());
            }

            if (belongsToBlackList) {
                try {
                    // The app is reverted first and then marked. If optimizeApp throws, the app is
                    // neither marked nor returned, so it stays a candidate for the later
                    // strategies.
                    AutoOptEngine.optimizeApp(context, false, app);
                    AppOptStore.markAutoDisabled(context, app.getPkgName());
                    disabledApps.add(app);
                } catch (Exception e) {
                    logger.logDebug(tag, "[onHandleTheApps] Disable failed. Pkg = " + app.getPkgName());
                }
            }
        }

        return disabledApps;
    }

    @Override
    String getPrefsName() {
        // A separate preference file keeps this version apart from the local whitelist's, even
        // though both use the same key name.
        return "OFA_PREFS_FORCED_DISABLED";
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
