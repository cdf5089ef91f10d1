/*
 * Combines three listers (a local whitelist, a database whitelist and a rating whitelist) into one
 * whitelist check. The constructor builds the set once. handleList, belongsToList and getFromList
 * each ask the member listers in turn and stop at the first hit. The members sit in a HashSet, so
 * the order they are asked in is not fixed. When two listers both match, which one's entry is
 * returned can vary.
 */
package com.htc.pitroad.optfgapp.lister;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.htc.pitroad.optfgapp.whitelist.impl.DbWhiteList;
import com.htc.pitroad.optfgapp.whitelist.impl.RatingWhiteList;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CompositeLister extends AbstractLister {

    /**
     * Stays null when the context was null; each public method then logs and returns an empty
     * list, false or null.
     */
    private Set<AbstractLister> listers;

    private final String tag = OfaUtils.buildTag("ListerAllWhite");

    private LogUtil logger;

    public CompositeLister(Context context) {
        super(context);
        this.createLists();
    }

    private void createLists() {
        if (getContext() == null) {
            Log.w(tag, "[createLists] context null");
            return;
        }

        // This guard means repeated calls build the set only once.
        if (listers == null) {
            listers = new HashSet<AbstractLister>();
            listers.add(new LocalWhiteLister(getContext()));
            listers.add(new DbWhiteList(getContext()));
            listers.add(new RatingWhiteList(getContext()));
        }
    }

    @Override
    public List<AppOptInfo> handleList(List<AppOptInfo> appList) {
        List<AppOptInfo> result = new ArrayList<AppOptInfo>();

        if (listers == null) {
            Log.w(tag, "[handleList] Lists null");
            return result;
        }

        // appList must be non-null. Each app is replaced in the result by the entry the first
        // matching lister returns, not by the input object itself; apps no lister knows are
        // dropped.
        for (AppOptInfo app : appList) {
            logger.logDebug(tag, "[handleList] pkgName = " + app.getPkgName());

            AppOptInfo inWhite = null;

            for (AbstractLister lister : listers) {
                inWhite = lister.getFromList(app);
                if (inWhite != null) {
                    break;
                }
            }

            if (inWhite == null) {
                logger.logDebug(tag, "[handleList] not in white lists.");
            } else {
                logger.logDebug(tag, "[handleList] in white lists.");
                result.add(inWhite);
            }
        }
        return result;
    }

    @Override
    public boolean belongsToList(AppOptInfo appInfo) {
        boolean result = false;

        // Null or empty package names are rejected here, so member listers never see them.
        if (appInfo == null || appInfo.getPkgName() == null
                || TextUtils.isEmpty(appInfo.getPkgName())) {
            Log.w(tag, "[belongsTheList] params error");
            return false;
        }

        if (listers == null) {
            Log.w(tag, "[belongsTheList] Lists null");
            return false;
        }

        // True as soon as any member accepts the app; false only when all reject it.
        for (AbstractLister lister : listers) {
            result = lister.belongsToList(appInfo);
            if (result) {
                break;
            }
        }
        logger.logDebug(tag, "[belongsTheList] pkgName = " + appInfo.getPkgName() + ", result = "
                + result);

        return result;
    }

    @Override
    public AppOptInfo getFromList(AppOptInfo app) {
        AppOptInfo result = null;
        if (app == null || app.getPkgName() == null
                || TextUtils.isEmpty(app.getPkgName())) {
            Log.w(tag, "[getFromTheList] params error");
            return result;
        }

        if (listers == null) {
            Log.w(tag, "[getFromTheList] Lists null");
            return result;
        }

        // Same first-hit search as handleList, for one app; null means no member lister has it.
        for (AbstractLister lister : listers) {
            result = lister.getFromList(app);
            if (result != null) {
                break;
            }
        }

        logger.logDebug(tag, "[getFromTheList] pkgName = " + app.getPkgName());

        if (result == null) {
            logger.logDebug(tag, "[getFromTheList] not in the list");
        } else {
            logger.logDebug(tag, "[getFromTheList] in the list");
        }

        return result;
    }

}
