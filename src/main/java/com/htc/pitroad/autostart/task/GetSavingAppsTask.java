/*
 * Loads the auto-start apps in the background, labels each through the package manager, regroups
 * them by saved type into the activity's map, then calls the activity back on the UI thread.
 * Before loading it waits up to five seconds for the app-info service to be ready, and a listener
 * that notifies the shared lock can wake it early.
 */
package com.htc.pitroad.autostart.task;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.htc.pitroad.autostart.model.SavingApp;
import com.htc.pitroad.autostart.util.AutoStartUtils;
import com.htc.pitroad.autostart.ui.AutoStartActivity;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The Class GetSavingAppsTask.
 */
public class GetSavingAppsTask extends AsyncTask<Void, Void, Void> {
    private AutoStartActivity activity = null;
    private TreeMap<Integer, List<SavingApp>> savedAppsByType = null;
    private Object lock = new Object();

    @Override
    protected Void doInBackground (Void... v) {
        return loadSavingApps(v);
    }

    @Override
    protected void onPostExecute(Void v) {
        finishLoading(v);
    }

    /**
     * Instantiates a new gets the saving apps task.
     *
     * @param activity
     *            the activity
     */
    public GetSavingAppsTask(final AutoStartActivity activity) {
        this.activity = activity;
        // Results reach the activity only through this map, which the background step clears and
        // refills in place.
        this.savedAppsByType = activity.getGroupedItems();
    }

    /**
     * Do in background.
     * 
     * @param noOne
     *            unused
     * @return the void
     */
    protected Void loadSavingApps(Void... noOne) {
        if (!isCancelled()) {
        LogUtil.logDebug("AutoStart_GetSavingAppsTask", "doInBackground+");
        // Checking, registering and waiting all hold the lock, so a listener call on another
        // thread blocks until wait() releases it and its notify cannot be missed.
        synchronized(lock) {
            if(!AppInfoServiceHelper.getInstance().isAutoStartAppsReady()) {
                LogUtil.logDebug("AutoStart_GetSavingAppsTask", "doInBackground to wait DB ready");
                AppInfoServiceHelper.getInstance().setAutoStartListener(dbReadyListener);
                try {
                    // On timeout or interruption, loading goes ahead anyway with whatever list the
                    // service has, which may be null.
                    lock.wait(5000);
                } catch (InterruptedException e) {
                    LogUtil.logException("AutoStart_GetSavingAppsTask", e.getMessage(), e);
                }
                LogUtil.logDebug("AutoStart_GetSavingAppsTask","doInBackground, waiting is over");
                // The listener is unregistered in both cases, so a later ready event cannot notify
                // this task.
                AppInfoServiceHelper.getInstance().setAutoStartListener(null);
            }
        }
        final List<SavingApp> savingAppsList = AutoStartUtils.getSavingApps(activity);

        final ArrayList<SavingApp> savedAppsByTypeCache[] = new ArrayList[3];

        if (savingAppsList != null && savingAppsList.size() != 0) {
            PackageManager pckMgr = activity.getPackageManager();
            if (!isCancelled()) {
                for (int ii = 0; ii < savedAppsByTypeCache.length; ++ii) {
                    savedAppsByTypeCache[ii] = new ArrayList<SavingApp>();
                }
                // The map is cleared only for a non-empty list on a live task, so a null or empty
                // list keeps the previous grouping.
                savedAppsByType.clear();

                ApplicationInfo appInfo = null;
                for (final SavingApp savingApp : savingAppsList) {
                    // Cancelling mid-loop leaves the map cleared and empty.
                    if (isCancelled()) {
                        return null;
                    }
                    if (savingApp.packageName != null && savingApp.packageName.length() != 0) {
                        try {
                            appInfo =
                                    pckMgr.getApplicationInfo(
                                            savingApp.packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            LogUtil.logException("AutoStart_GetSavingAppsTask", e.getMessage(), e);
                            // An uninstalled package is skipped and does not stop the load.
                            continue; // next one
                        }

                        final String label = appInfo.loadLabel(pckMgr).toString();
                        savingApp.label = label;
                        if (savingApp.label != null && savingApp.label.length() != 0) {
                            // The bucket is indexed by getSavedType(), which clamps values above
                            // 2.
                            savedAppsByTypeCache[savingApp.getSavedType()].add(savingApp);
                        }
                    }
                }

                // Only non-empty buckets get a key, so a type with no apps is absent from the map
                // rather than mapped to an empty list.
                for (int ii = 0; ii < savedAppsByTypeCache.length; ++ii) {
                    if (savedAppsByTypeCache[ii].size() > 0) {
                        AutoStartUtils.sortByLabel(savedAppsByTypeCache[ii]);
                        savedAppsByType.put(ii, savedAppsByTypeCache[ii]);
                    }
                }
            }
        } else {
            LogUtil.logWarning("AutoStart_GetSavingAppsTask", "No any saving apps");
        }
        }
        return null;
    }

    /**
     * On post execute.
     * 
     * @param noOne
     *            unused
     */
    protected void finishLoading(Void noOne) {
        LogUtil.logDebug("AutoStart_GetSavingAppsTask", "onPostExecute+");
        // AsyncTask calls onCancelled instead of this after cancel(), so the activity hears only
        // of loads that were not cancelled.
        activity.onTaskFinished();
    }

    private AppInfoServiceHelper.AutoStartListener dbReadyListener = new AppInfoServiceHelper.AutoStartListener() {
        @Override
        public void onAutoStartReady() {
            LogUtil.logDebug("AutoStart_GetSavingAppsTask", "onDataBaseReady+");
            synchronized(lock) {
                lock.notify();
            }
        }
    };

}
