/*
 * Turns lists of package names into AppItem arrays through the package manager and hands them to
 * an AppListCallback along with a list type. A caller constructs a subclass, registers a callback
 * with setCallback, then calls initialize, which runs the subclass's onInitialize to build and
 * deliver its list. release runs onDeInitialize and then drops the context. filterItems lets a
 * subclass narrow one list against another; by default it returns the result array unchanged.
 */
package com.htc.pitroad.gametuning.applist;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.htc.pitroad.gametuning.engine.AppItem;
import com.htc.pitroad.util.LogUtil;

import java.util.LinkedList;

public abstract class AppListLoaderBase {

    /**
     * Receives a finished list together with the list type it was built for; the loaders here pass
     * 1, 2 or 3.
     */
    public interface AppListCallback {

        void onLoaded(int priority, AppItem[] appItems);
    }

    protected String tag = "GT AppListLoaderBase";
    protected Context context = null;
    protected Activity activity;
    private LogUtil logHelper;

    protected AppListLoaderBase(Activity activity, String debug_tag) {
        if (debug_tag != null) {
            tag = debug_tag;
        }
        Log.d(tag, "[AppListLoaderBase]");
        this.activity = activity;
        // The field starts null, so this branch runs on every construction. If activity is null
        // the call throws, the exception is logged and context stays null.
        if (context == null) {
            try {
                context = this.activity.getBaseContext();
            } catch (Exception e) {
                Log.w(tag, "[AppListLoaderBase] catch exception when generating AppListLoader");
                e.printStackTrace();
            }
        }
    }

    public void initialize() {
        onInitialize();
    }

    public void release() {
        onDeInitialize();
        // Context is only set in the constructor, so after release the loader has no context for
        // the rest of its life.
        context = null;
    }

    public AppItem[] filterItems(AppItem[] keyInfo, AppItem[] resultInfo) {
        return onItemFilter(keyInfo, resultInfo);
    }

    public void setCallback(AppListCallback callback) {
        Log.d(tag, "[setCallback] ");
        if (null != callback) {
            onCallback(callback);
        } else {
            Log.w(tag, "[setCallback] callback is null");
        }
    }

    public AppItem[] convertToAppInfo(String[] list, int priority) {
        return convertList2AppInfo(list, priority);
    }

    /**
     * Looks up each package name in order and keeps only the installed ones, each tagged with the
     * given priority. For example, ["a", "gone", "b"] with "gone" not installed gives two items, a
     * then b. Returns null when activity or list is null or the package manager cannot be
     * obtained, and an empty array for an empty list.
     */
    protected AppItem[] convertList2AppInfo(String[] list, int priority) {
        if (activity != null && list != null) {
            Log.d(tag, "[convertList2AppInfo]  list size: " + list.length);
            LinkedList<AppItem> tempList = new LinkedList<AppItem>();

            PackageManager pkgMgr;
            try {
                activity.getApplicationInfo();
                pkgMgr = activity.getPackageManager();
            } catch (Exception e) {
                Log.w(tag, "[convertList2AppInfo] catch exception when converting app list");
                e.printStackTrace();
                return null;
            }

            for (String item : list) {
                try {
                    ApplicationInfo packageInfo = pkgMgr.getApplicationInfo(item, PackageManager.GET_ACTIVITIES);
                    AppItem info = new AppItem(pkgMgr.getApplicationIcon(packageInfo), item,
                            String.valueOf(pkgMgr.getApplicationLabel(packageInfo)), false, false, false, priority);
                    tempList.add(info);
                } catch (PackageManager.NameNotFoundException e) {
                    logHelper.logWarning(tag, "[convertList2AppInfo] catch exception Game name: " + item);
                }

            }
            AppItem[] result = tempList.toArray(new AppItem[tempList.size()]);
            return result;
        } else {
            Log.w(tag, "[convertList2AppInfo] arg is null.");
            return null;
        }
    }

    protected AppItem[] onItemFilter(AppItem[] keyInfo, AppItem[] resultInfo) {
        return resultInfo;
    }

    protected abstract void onCallback(AppListCallback callback);

    protected abstract void onInitialize();

    protected abstract void onDeInitialize();

}
