/*
 * Matches apps against the bundled AppWhitelist store, which is keyed by package name. handleList
 * returns the matching input apps after enabling them and copying any non-zero customized
 * resolution from the stored entry. belongsToList and getFromList are plain lookups in the same
 * store.
 */
package com.htc.pitroad.optfgapp.lister;

import android.content.Context;

import com.htc.pitroad.optfgapp.config.list.AppWhitelist;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.LinkedList;
import java.util.List;

public class LocalWhiteLister extends AbstractLister {

    private AppWhitelist whiteStore;

    private final String tag = OfaUtils.buildTag("ListerLocalWhite");

    private LogUtil logger;

    public LocalWhiteLister(Context context) {
        super(context);
        whiteStore = new AppWhitelist();
    }

    @Override
    public List<AppOptInfo> handleList(List<AppOptInfo> appList) {
        logger.logDebug(tag, "[handleList] ");
        List<AppOptInfo> result = new LinkedList<AppOptInfo>();

        for (AppOptInfo app : appList) {
            if (whiteStore.getItemMap().containsKey(app.getPkgName())) {
                logger.logDebug(
                        tag,
                        "[handleList] -----------------------------------------------------------");
                logger.logDebug(tag, "[handleList] belongs to whitelist pkgName  = "
                        + app.getPkgName());
                logger.logDebug(tag, "[handleList] belongs to whitelist appName  = "
                        + app.getKind());

                // The stored entry's resolution overrides the app's own only when non-zero; a zero
                // leaves the app's resolution unchanged.
                int customizedRes = ((AppOptInfo) whiteStore.getItemMap().get(app.getPkgName()))
                        .getResolution();
                logger.logDebug(tag, "[handleList] belongs to whitelist cstm res = "
                        + customizedRes);

                if (customizedRes != 0) {
                    logger.logWarning(tag, "[handleList] customized res ");
                    app.setResolution(customizedRes);
                }

                // This changes the caller's objects: matching apps come back enabled, and those
                // same objects make up the result.
                app.setEnabled(true);
                result.add(app);
            }
        }

        return result;
    }

    @Override
    public boolean belongsToList(AppOptInfo appInfo) {
        return (whiteStore.getItemMap().containsKey(appInfo.getPkgName()));
    }

    @Override
    public AppOptInfo getFromList(AppOptInfo app) {
        // Returns the store's entry, not the argument; null when the package is not whitelisted.
        return (AppOptInfo) whiteStore.getItemMap().get(app.getPkgName());
    }

}
