/*
 * Filters apps by whether ResUtils reports them as already optimized. handleList keeps only such
 * apps and marks them enabled in place. Any exception from the check is logged and counts as not
 * optimized.
 */
package com.htc.pitroad.optfgapp.lister;

import android.content.Context;
import android.util.Log;

import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.optfgapp.util.ResUtils;

import java.util.LinkedList;
import java.util.List;

public class OptimizedLister extends AbstractLister {

    private final String tag = OfaUtils.buildTag("ListerOptimized");

    public OptimizedLister(Context context) {
        super(context);
    }

    @Override
    public List<AppOptInfo> handleList(List<AppOptInfo> appList) {
        List<AppOptInfo> result = new LinkedList<AppOptInfo>();
        // The result holds the same objects as the input, so callers also see the enabled flag set
        // on their own list.
        for (AppOptInfo app : appList) {
            boolean isOptimized = false;
            try {
                isOptimized = ResUtils
                        .isAppOptimized(getContext(), app.getPkgName());
            } catch (Exception e) {
                Log.w(tag, "[handleList] failed. pkgName = " + app.getPkgName());
            }

            if (isOptimized) {
                app.setEnabled(true);
                result.add(app);
            }
        }
        return result;
    }

    @Override
    public boolean belongsToList(AppOptInfo appInfo) {
        boolean isOptimized = false;
        try {
            isOptimized = ResUtils
                    .isAppOptimized(getContext(), appInfo.getPkgName());
        } catch (Exception e) {
            Log.w(tag, "[belongsTheList] failed. pkgName = " + appInfo.getPkgName());
        }
        return isOptimized;
    }

    @Override
    public AppOptInfo getFromList(AppOptInfo app) {
        // Returns the argument unchanged without checking membership; callers needing that check
        // use belongsToList.
        return app;
    }

}
