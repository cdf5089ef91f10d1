/*
 * Sorts apps by name, ignoring case, and takes no part in membership checks: belongsToList is
 * always false and getFromList always null.
 */
package com.htc.pitroad.optfgapp.lister;

import android.content.Context;

import com.htc.pitroad.optfgapp.model.AppOptInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SortLister extends AbstractLister {

    public SortLister(Context context) {
        super(context);
    }

    @Override
    public List<AppOptInfo> handleList(List<AppOptInfo> appList) {
        // Sorts the given list in place and returns the same list object.
        Collections.sort(appList, new Comparator() {

            @Override
            public int compare(Object obj1, Object obj2) {
                AppOptInfo app1 = (AppOptInfo) obj1;
                AppOptInfo app2 = (AppOptInfo) obj2;
                return compareApps(app1, app2);
            }

            public int compareApps(AppOptInfo app1, AppOptInfo app2) {
                String name1 = app1.getKind();
                String name2 = app2.getKind();

                // If either app lacks a kind, both are compared by package name instead, so a pair
                // is never compared by mixed keys. If a package name is also null, the two compare
                // as equal.
                if (name1 == null || name2 == null) {
                    name1 = app1.getPkgName();
                    name2 = app2.getPkgName();
                }

                return (name1 == null || name2 == null) ? 0 : name1.compareToIgnoreCase(name2);
            }
        });

        return appList;
    }

    @Override
    public boolean belongsToList(AppOptInfo appInfo) {
        return false;
    }

    @Override
    public AppOptInfo getFromList(AppOptInfo app) {
        return null;
    }

}
