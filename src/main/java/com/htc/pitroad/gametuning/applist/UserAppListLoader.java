/*
 * Reads the user's saved app list from a private SharedPreferences file, where each key is a
 * package name and each value a Boolean. It turns the installed ones into AppItems of list type 1
 * and delivers them to the callback on initialize. Its onItemFilter marks matching keys as
 * selected, then drops result items whose own selected flag is set. release is overridden to only
 * log, so calling it neither runs onDeInitialize nor clears the base context.
 */
package com.htc.pitroad.gametuning.applist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.htc.pitroad.gametuning.engine.AppItem;

import java.util.LinkedList;
import java.util.Map;

public class UserAppListLoader extends AppListLoaderBase {

    private static final String DEBUG_TAG = "GT UserAppListLoader";
    /**
     * Name of the preferences file that getPreferenceItems reads; this class only reads it.
     */
    private final String PrefsName = "preference_store_list";
    private AppListCallback callback = null;
    private Activity activity;

    public UserAppListLoader(Activity activity) {
        super(activity, "GT UserAppListLoader");
        this.activity = activity;
    }

    @Override
    protected void onInitialize() {
        Log.d(DEBUG_TAG, "[onInitialize]");
        AppItem[] list = getPreferenceItems();
        if (callback != null) {
            // list type 1 marks the user list
            callback.onLoaded(1, list);
        }
    }

    @Override
    protected void onDeInitialize() {
        Log.d(DEBUG_TAG, "[onDeInitialize]");
        callback = null;
    }

    @Override
    public void release() {
        Log.d(DEBUG_TAG, "[release]");
    }

    @Override
    protected AppItem[] onItemFilter(AppItem[] keyInfo, AppItem[] resultInfo) {
        Log.w(DEBUG_TAG, "[onItemFilter] keyInfo size: " + keyInfo.length + " resultInfo size: " + resultInfo.length);
        LinkedList<AppItem> tempList = new LinkedList<AppItem>();
        for (AppItem item : resultInfo) {
            // Side effect: each key whose package name occurs in resultInfo gets its selected flag
            // set to true, so keyInfo is changed for the caller.
            for (AppItem key : keyInfo) {
                if (item.getPackageName().equals(key.getPackageName())) {
                    key.setSelected(true);
                    break;
                }
            }
            tempList.add(item);
        }

        // This pass tests each result item's own flag, not the key's. For example, items com.a
        // (unselected) and com.b (selected) give just com.a, unless a key is the same object as an
        // item.
        LinkedList<AppItem> tempList2 = new LinkedList<AppItem>();
        for (AppItem item : tempList) {
            if (!item.isSelected()) {
                tempList2.add(item);
            }
        }

        return tempList2.toArray(new AppItem[tempList2.size()]);
    }

    /**
     * Returns null when there is no activity or the preferences or package manager cannot be
     * obtained. Otherwise it returns one item per stored package that is still installed, in the
     * map's iteration order.
     */
    private AppItem[] getPreferenceItems() {
        if (this.activity == null) {
            Log.w(DEBUG_TAG, "[getPreferenceItems] Activity is null, do nothing.");
            return null;
        }
        SharedPreferences prefs;
        try {
            prefs = this.activity.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);

        } catch (Exception e) {
            Log.w(DEBUG_TAG, "[getPreferenceItems] catch exception when get PreferenceItems");
            e.printStackTrace();
            return null;
        }
        Map<String, ?> keys = prefs.getAll();
        Log.d(DEBUG_TAG, "[getPreferenceItems] keys.size() : " + keys.size());

        LinkedList<AppItem> tempList = new LinkedList<AppItem>();
        PackageManager pkgMgr = null;
        try {
            this.activity.getApplicationInfo();
            pkgMgr = this.activity.getPackageManager();
        } catch (Exception e) {
            Log.w(DEBUG_TAG, "[getPreferenceItems] catch exception when getting pkgMgr");
            e.printStackTrace();
            return null;
        }
        int count = 0;
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            Log.d(DEBUG_TAG, "[getPreferenceItems] Key: " + entry.getKey() + " Value :" + entry.getValue()
                    + " count = " + count);
            try {
                ApplicationInfo packageInfo = pkgMgr.getApplicationInfo(entry.getKey(), PackageManager.GET_ACTIVITIES);
                // Each stored value must be a Boolean for this cast. Only NameNotFoundException is
                // caught, so a package that is no longer installed is logged and skipped.
                AppItem info = new AppItem(pkgMgr.getApplicationIcon(packageInfo), packageInfo.packageName,
                        String.valueOf(pkgMgr.getApplicationLabel(packageInfo)), (Boolean) entry.getValue(), false,
                        false, 1);
                tempList.add(info);
                // count rises only on success and appears only in the log line above.
                count++;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(DEBUG_TAG, "[getPreferenceItems] except not exist for " + entry.getKey() + " Value :"
                        + entry.getValue());
                e.printStackTrace();
            }
        }
        Log.w(DEBUG_TAG, "[getPreferenceItems] size = " + tempList.size());
        AppItem[] result = tempList.toArray(new AppItem[tempList.size()]);
        return result;
    }

    @Override
    protected void onCallback(AppListCallback callback) {
        if (callback == null) {
            Log.w(DEBUG_TAG, "[onCallback] is null, do nothing");
        } else {
            // The first non-null callback is kept; later ones are ignored until onDeInitialize
            // clears it.
            if (this.callback == null) {
                this.callback = callback;
            }
            Log.d(DEBUG_TAG, "[onCallback]");
        }
    }

}
