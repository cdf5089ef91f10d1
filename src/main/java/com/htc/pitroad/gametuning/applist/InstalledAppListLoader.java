/*
 * Builds the list of installed apps that have a launcher entry, excluding this app, as AppItems of
 * list type 3, and delivers it to the callback on initialize. Its onItemFilter removes apps from
 * such a list using keys from the game or user list, and the first key's priority chooses the
 * rule. onDeInitialize does not clear the callback, so the first callback registered is the one
 * that stays in use.
 */
package com.htc.pitroad.gametuning.applist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.util.LogUtil;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class InstalledAppListLoader extends AppListLoaderBase {

    private static final String DEBUG_TAG = "GT InstalledAppListLoader";
    private AppListCallback callback = null;
    /**
     * This field is separate from the base class's activity field and is the one the methods here
     * read; the constructor sets both to the same object.
     */
    private Activity activity;
    private LogUtil logHelper2;

    public InstalledAppListLoader(Activity activity) {
        super(activity, DEBUG_TAG);
        this.activity = activity;
    }

    /**
     * Returns null when there is no activity or the installed list cannot be read. An exception
     * for a single package is logged and that package is skipped, so one bad entry does not end
     * the scan.
     */
    private AppItem[] getInstalledList() {
        if (this.activity == null) {
            Log.w(DEBUG_TAG, "[getInstallList] Activity is null, do nothing.");
            return null;
        }

        List<ApplicationInfo> pkgAppsList = null;
        PackageManager pkgMgr = null;
        try {
            pkgAppsList = this.activity.getPackageManager().getInstalledApplications(0);
            Log.d(DEBUG_TAG, "[getInstallList] Launch icon apps: " + "pkgAppsList size: " + pkgAppsList.size());
            pkgMgr = this.activity.getPackageManager();
        } catch (Exception e) {
            Log.w(DEBUG_TAG, "[getInstallList] exception: " + e.getMessage());
            return null;
        }

        LinkedList<AppItem> tempList = new LinkedList<AppItem>();
        for (ApplicationInfo packageInfo : pkgAppsList) {
            try {
                Intent category_intent = pkgMgr.getLaunchIntentForPackage(packageInfo.packageName);
                // Packages with no launch intent are left out.
                if (category_intent != null) {
                    Set<String> categories = category_intent.getCategories();
                    logHelper2.logDebug(DEBUG_TAG, "[getInstallList] applicationInfo.packageName: [" + packageInfo.packageName + "]"
                            + "categories=[" + categories.toString() + "]");
                    // This is a substring test on this app's package name, so with own package
                    // "com.x", both "com.x" and "com.x.helper" are left out.
                    if (categories.contains("android.intent.category.LAUNCHER")
                            && !packageInfo.packageName.contains(activity.getPackageName())) {
                        // list type 3 marks the installed list
                        AppItem info = new AppItem(pkgMgr.getApplicationIcon(packageInfo), packageInfo.packageName,
                                String.valueOf(pkgMgr.getApplicationLabel(packageInfo)), false, false, false,
                                3);
                        tempList.add(info);
                    }
                }
            } catch (Exception e) {
                Log.w(DEBUG_TAG, "[getInstallList] exception: " + e.getMessage());
            }
        }
        int size = tempList.size();
        Log.d(DEBUG_TAG, "[getInstallList] size: " + size);
        AppItem[] result = tempList.toArray(new AppItem[size]);
        return result;
    }

    @Override
    protected void onCallback(AppListCallback callback) {
        Log.d(DEBUG_TAG, "[onCallback] ");
        if (this.callback == null && callback != null) {
            this.callback = callback;
        }
    }

    @Override
    protected void onInitialize() {
        Log.d(DEBUG_TAG, "[onInitialize] ");
        if (callback != null) {
            callback.onLoaded(3, getInstalledList());
        }
    }

    @Override
    protected void onDeInitialize() {
        Log.d(DEBUG_TAG, "[onDeInitialize]");
        Log.d(DEBUG_TAG, "[onDeInitialize]");
    }

    /**
     * Returns resultInfo itself when keyInfo is empty. Otherwise it returns a new array, which
     * keeps the same content when the first key's priority is neither 1 nor 2. The first key alone
     * decides the rule, so keys of mixed priority are all treated by it.
     */
    @Override
    protected AppItem[] onItemFilter(AppItem[] keyInfo, AppItem[] resultInfo) {
        Log.d(DEBUG_TAG, "[onItemFilter]");
        if (keyInfo.length != 0) {
            LinkedList<String> tempList = new LinkedList<String>();
            LinkedList<AppItem> resultList = new LinkedList<AppItem>();
            for (AppItem item : resultInfo) {
                resultList.add(item);
                tempList.add(item.getPackageName());

            }

            // keys from the game list drop only unselected matches, keys of type 1 drop every match
            if (keyInfo[0].getPriority() == 2) {
                // Example: keys com.a (unselected) and com.b (selected) against results com.a,
                // com.b and com.c leave com.b and com.c. With priority-1 keys, the same keys would
                // leave only com.c.
                for (AppItem item : keyInfo) {
                    for (Iterator<AppItem> i = resultList.iterator(); i.hasNext();) {
                        String item1 = i.next().getPackageName();
                        // Matching is by whole package name, so key "com.game" leaves
                        // "com.game.lite".
                        if (item1.equals(item.getPackageName()) && !item.isSelected()) {
                            // Removing through the iterator allows deletion while walking the
                            // list; calling resultList.remove here would make the next step throw
                            // ConcurrentModificationException.
                            i.remove();
                        }
                    }
                }
            } else if (keyInfo[0].getPriority() == 1) {
                for (AppItem item : keyInfo) {
                    for (Iterator<AppItem> i = resultList.iterator(); i.hasNext();) {
                        String item1 = i.next().getPackageName();
                        if (item1.equals(item.getPackageName())) {
                            i.remove();
                        }
                    }
                }
            }
            Log.d(DEBUG_TAG, "[onItemFilter]");
            resultInfo = (AppItem[]) resultList.toArray(new AppItem[resultList.size()]);
        }
        return resultInfo;
    }
}
