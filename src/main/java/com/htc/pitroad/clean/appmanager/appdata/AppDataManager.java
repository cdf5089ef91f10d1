/*
 * Keeps one process-wide list of removable apps with their sizes and a size total in static
 * fields, built by a background scan and patched afterwards. loadInstalledApps or loadPackages
 * builds a fresh AppDataList off the main thread, reports progress to a ScanListener, and swaps
 * list, total and locale in only when the task finishes uncancelled. addApp and removeApp edit
 * that list in place and notify the OnDataChangedListener. refreshLocale re-reads sizes and launch
 * dates and relabels entries after a locale change, while sortList orders any entry list by one of
 * three modes.
 */
package com.htc.pitroad.clean.appmanager.appdata;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.htc.pitroad.clean.JunkInfo;
import com.htc.pitroad.clean.PackageUtil;
import com.htc.pitroad.clean.appmanager.customization.UninstallBlockList;
import com.htc.pitroad.clean.appmanager.customization.UninstallButtonRules;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppDataManager {
    /**
     * Notified after addApp or removeApp changes the stored list, and at the end of refreshLocale.
     */
    public interface OnDataChangedListener {
        public void onDataChanged();
    }

    /**
     * onStart comes before the background work, onResult once per progress update, and onFinish
     * after the results have been stored; AsyncTask delivers all three on the main thread.
     */
    public interface ScanListener {
        void onStart();
        void onResult(JunkInfo scannedInfo);
        void onFinish();
    }

    public static List<String> pkgNames = null;
    
    /**
     * Null until the first load completes; addApp, removeApp and setAllSelected check for null and
     * do nothing before then.
     */
    private static ArrayList<AppEntry> appList = null;
    /**
     * Sum of dataSize over appList, adjusted by addApp and removeApp and replaced wholesale when a
     * task finishes.
     */
    private static long totalSize = 0;
    /**
     * Default locale captured when the last load or refresh built its list; refreshLocale compares
     * the current default against it to decide whether labels must be reloaded.
     */
    private static Locale locale = null;
    
    /**
     * Only the most recent load task is tracked, because each load overwrites this reference;
     * cancelLoad therefore reaches only that one.
     */
    private static AsyncTask loadTask = null;
    private static AsyncTask localeTask = null;
    
    /**
     * Kept for callers through getSortType and setSortType; sortList takes its mode as a parameter
     * and does not read this field.
     */
    private static int sortType = 0;
    
    private static OnDataChangedListener listener = null;
    
    public static void setListener(OnDataChangedListener processListener) {
        listener = processListener;
    }
    
    public static void clearListener() {
        listener = null;
    }
    
    /**
     * Adds one package synchronously on the caller's thread. A name already in the list logs a
     * warning and returns, and a package that cannot be resolved or has a size of 0 adds nothing
     * and sends no notification. Unlike the loads, it applies none of the system, self or
     * uninstall-blocked filters, stores lastUpdateTime rather than firstInstallTime, and leaves
     * cacheSize at 0.
     */
    public static void addApp(final Context context, final String newPkgName) {
        if (appList != null) {
            for(AppEntry child: appList){                    
                if(child.packageName.equals(newPkgName)){
                    LogUtil.logWarning("AppDataMgr", "this package already exist in mAppData!");
                    return;
                }
            }
            PackageInfo tempPkgInfo = null;
            try {
                tempPkgInfo = context.getPackageManager().getPackageInfo(newPkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            
            if(tempPkgInfo != null){
                long tmpSize = PackageUtil.getTotalSize(context, newPkgName);
                if(tmpSize > 0){
                    AppEntry appEntry = new AppEntry();
                    appEntry.label = tempPkgInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                    appEntry.dataSize = tmpSize;
                    appEntry.packageName = newPkgName;
                    appEntry.lastUpdateTime = tempPkgInfo.lastUpdateTime;
                    
                    appList.add(appEntry);
                    totalSize += appEntry.dataSize;
                    if (listener != null) {
                        listener.onDataChanged();
                    }
                }
            }                            
        }
    }
    
    /**
     * Removes the first entry with a matching package name and subtracts its size. Returning right
     * after the remove means the for-each never advances over the modified list. An unknown name
     * changes nothing and sends no notification.
     */
    public static void removeApp(String oldPkgName) {
        if (appList != null) {
            for(AppEntry child : appList){
                if(child.packageName.equals(oldPkgName)){
                    totalSize -= child.dataSize;
                    appList.remove(child);
                    if (listener != null) {
                        listener.onDataChanged();
                    }
                    return;
                }
            }
        }
    }
    
    /**
     * cancel(true) may interrupt the worker thread, and a cancelled AsyncTask skips onPostExecute,
     * so the stored list keeps its previous contents; the background loops also poll isCancelled
     * and stop early.
     */
    public static void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }
    
    public static void cancelLocaleLoad() {
        if (localeTask != null) {
            localeTask.cancel(true);
            localeTask = null;
        }
    }
    
    /**
     * Scans only the given names. A name that does not resolve is skipped with no count and no
     * progress update, so the final dirCount can stay below errorCount: with 10 names of which 2
     * are not installed, the last update shows dirCount 8 and errorCount 10. The local listener
     * shadows the static OnDataChangedListener, and the pkgNames parameter shadows the static
     * field.
     */
    public static void loadPackages(final Context context, final AppInfoServiceConnection aisConnection, ScanListener scanListener, final String[] pkgNames) {
        final ScanListener listener = scanListener;
        loadTask = new AsyncTask<Object, JunkInfo, AppDataList>() {
            @Override
            protected AppDataList doInBackground(Object... params) {
                PackageManager pm = context.getPackageManager();
                AppDataList aList = new AppDataList();
                int count = 0;
                for (String packageName : pkgNames) {
                    if (isCancelled()) break;
                    
                    PackageInfo pkgInfo = null;
                    try {
                        pkgInfo = pm.getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    
                    String appName = null;
                    boolean isSystem = false;
                    
                    if (pkgInfo != null) {
                        count++;
                        appName = pkgInfo.applicationInfo.loadLabel(pm).toString();
                        // An entry is kept only if the package is non-system, is not this app, is
                        // not uninstall-blocked and reports a positive total size.
                        isSystem = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
                        boolean isSelfPackage = context.getApplicationContext().getPackageName().equals(pkgInfo.packageName);
                        boolean isUninstallDisabled = isUninstallDisabled(context, pkgInfo.packageName);
                        if (!isSystem && !isSelfPackage && !isUninstallDisabled) {
                            long tmpSize = PackageUtil.getTotalSize(context, pkgInfo.packageName);
                            if (tmpSize > 0) {
                                AppEntry appEntry = new AppEntry();
                                appEntry.label = appName;
                                appEntry.dataSize = tmpSize;
                                appEntry.packageName = pkgInfo.packageName;
                                // The load stores firstInstallTime in lastUpdateTime and takes
                                // cacheSize from the service connection.
                                appEntry.lastUpdateTime = pkgInfo.firstInstallTime;
                                appEntry.cacheSize = aisConnection.getCacheSize(pkgInfo.packageName);
                                aList.addEntry(appEntry);
                            }
                        }
                        else {
                            LogUtil.logInfo("AppDataMgr","exclude pkg : " + packageName);
                        }                        
                        // update progress
                        JunkInfo scannedInfo = new JunkInfo();
                        // Progress reuses JunkInfo fields: path carries the app label, fileCount
                        // the entries kept so far, size their running total, dirCount the packages
                        // resolved so far and errorCount the number of names requested.
                        scannedInfo.path = appName;
                        scannedInfo.fileCount = aList.getEntries().size();
                        scannedInfo.size = aList.getTotalSize();
                        scannedInfo.dirCount = count;
                        scannedInfo.errorCount = pkgNames.length;
                        
                        publishProgress(scannedInfo);
                    }
                }
                
                LogUtil.logInfo("AppDataMgr", "get 3 app no : " + aList.getEntries().size());
                
                return aList;
            }
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (listener != null) {
                    listener.onStart();
                }
            }

            protected void onProgressUpdate(JunkInfo... values) {
                if (listener != null) {
                    listener.onResult(values[0]);
                }
            };
            
            @Override
            protected void onPostExecute(AppDataList aList) {
                super.onPostExecute(aList);
                // Replaces the static list, total and locale in one step on the main thread; a
                // cancelled task never gets here.
                appList = aList.getEntries();
                totalSize = aList.getTotalSize();
                locale = aList.locale;
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    public static void loadInstalledApps(final Context context, final AppInfoServiceConnection aisConnection, ScanListener scanListener) {
        final ScanListener listener = scanListener;
        // Every installed package is counted and produces a progress update, including excluded
        // ones, so on a full run dirCount reaches errorCount. For example, with 120 packages of
        // which 30 are kept, the last update has fileCount 30, dirCount 120 and errorCount 120.
        loadTask = new AsyncTask<Object, JunkInfo, AppDataList>() {
            @Override
            protected AppDataList doInBackground(Object... params){
                PackageManager pm = context.getPackageManager();
                List<PackageInfo> pkgs = pm.getInstalledPackages(0);
                AppDataList aList = new AppDataList();
                int count = 0;
                for(PackageInfo pkgInfo: pkgs){
                    if (isCancelled()) break;
                    count++;
                    String appName = pkgInfo.applicationInfo.loadLabel(pm).toString();
                    boolean isSystem = (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
                    boolean isSelfPackage = context.getApplicationContext().getPackageName().equals(pkgInfo.packageName);
                    boolean isUninstallDisabled = isUninstallDisabled(context, pkgInfo.packageName);
                    if (!isSystem && !isSelfPackage && !isUninstallDisabled) {
                        long tmpSize = PackageUtil.getTotalSize(context, pkgInfo.packageName);
                        if(tmpSize > 0){
                            AppEntry appEntry = new AppEntry();
                            appEntry.label = appName;
                            appEntry.dataSize = tmpSize;
                            appEntry.packageName = pkgInfo.packageName;
                            appEntry.lastUpdateTime = pkgInfo.firstInstallTime;
                            appEntry.cacheSize = aisConnection.getCacheSize(pkgInfo.packageName);
                            aList.addEntry(appEntry);
                        } 
                    }
                    
                    // update progress
                    JunkInfo scannedInfo = new JunkInfo();
                    scannedInfo.path = appName;
                    scannedInfo.fileCount = aList.getEntries().size();
                    scannedInfo.size = aList.getTotalSize();
                    scannedInfo.dirCount = count;
                    scannedInfo.errorCount = pkgs.size();
                    
                    publishProgress(scannedInfo);
                }
                return aList;
            }
            
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (listener != null) {
                    listener.onStart();
                }
            }
            
            protected void onProgressUpdate(JunkInfo... values) {
                if (listener != null) {
                    listener.onResult(values[0]);
                }
            };
            
            @Override
            protected void onPostExecute(AppDataList aList) {
                super.onPostExecute(aList);
                appList = aList.getEntries();
                totalSize = aList.getTotalSize();
                locale = aList.locale;
                if (listener != null) {
                    listener.onFinish();
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Replaces the static listener with processListener, which gets onDataChanged when the task
     * finishes. The task works on a new ArrayList holding the same AppEntry objects as appList, so
     * size and label changes show through appList while it runs. It expects a completed load
     * beforehand, because it copies appList and formats the stored locale.
     */
    public static void refreshLocale(final Context context, final AppInfoServiceConnection aisConnection, OnDataChangedListener processListener) {
        AppDataManager.listener = processListener;
        localeTask = new AsyncTask<Object, Object, AppDataList>() {
            @Override
            protected AppDataList doInBackground(Object... params) {
                AppDataList aList = new AppDataList(appList, totalSize);
                // Labels are reloaded only when the current default locale differs from the one
                // stored by the last load or refresh.
                boolean localeChanged = !aList.locale.equals(locale);
                LogUtil.logDebug("AppDataMgr", String.format("localeChanged(%b) , current(%s) and previous(%s)", localeChanged, aList.locale.toString(),
                        locale.toString()));
                PackageManager pm = context.getPackageManager();
                // The total is rebuilt from scratch. An entry whose fresh size is not positive
                // keeps its old dataSize but adds nothing: fresh sizes of 40, 0 and 25 give a
                // total of 65.
                long total = 0;
                int count = 0;
                for(AppEntry child : aList.getEntries()) {
                    if (isCancelled()) break;
                    count++;
                    long tmpSize = PackageUtil.getTotalSize(context, child.packageName);
                    if(tmpSize > 0){ 
                        long cacheSize = aisConnection.getCacheSize(child.packageName);
                        child.dataSize = tmpSize;
                        child.cacheSize = cacheSize;
                        total += tmpSize;
                    }
                    // A package that is no longer installed raises NameNotFoundException here and
                    // keeps its old label.
                    if (localeChanged) {
                        PackageInfo info = null;
                        try {
                            info = pm.getPackageInfo(child.packageName, 0);
                            if (info != null){
                                String oldName = child.label;
                                child.label = info.applicationInfo.loadLabel(pm).toString();
                                LogUtil.logDebug("AppDataMgr", "update appName due to locale changed origin:"+oldName+" -> "+child.label);
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Overrides the total copied in the constructor with the recomputed sum.
                aList.setTotalSize(total);
                return aList;
            }
            
            @Override
            protected void onPostExecute(AppDataList aList) {
                super.onPostExecute(aList);
                appList = aList.getEntries();
                totalSize = aList.getTotalSize();
                locale = aList.locale;
                if (listener != null) {
                    listener.onDataChanged();
                }
            }
        };
        // execute() runs on AsyncTask's default serial executor, whereas the loads use
        // THREAD_POOL_EXECUTOR.
        localeTask.execute();
    }
    
    public static ArrayList<AppEntry> getAppList() {
        return appList;
    }
    
    public static long getTotalSize() {
        return totalSize;
    }

    public static void setAllSelected(boolean selectAll) {
        if (appList != null) {
            for(AppEntry appEntry: appList) {
                appEntry.selected = selectAll;
            }
        }
    }
    
    public static int getSortType() {
        return sortType;
    }
    
    public static void setSortType(int type) {
        sortType = type;
    }
    
    /**
     * Sorts the given list in place. A null list is ignored, and any mode other than 0, 1 or 2
     * leaves the order unchanged.
     */
    public static void sortList(int sortType, List<AppEntry> appList) {
        if (appList != null) {
            switch(sortType){
                // Mode 0 orders by descending dataSize because right is compared to left: sizes 5,
                // 20 and 10 become 20, 10, 5.
                case 0:// descend size
                    Collections.sort(appList, new Comparator<AppEntry>(){
                        public int compare(AppEntry object1, AppEntry object2) {
                            return compareEntries(object1, object2);
                        }
                        public int compareEntries(AppEntry object1, AppEntry object2) {
                            Long left = object1.dataSize;
                            Long right = object2.dataSize;
                            return right.compareTo(left);
                        }
                    });
                    break;
                // Mode 1 sorts twice, first by label and then by cacheSize, which holds the launch
                // date. Collections.sort is stable, so entries with equal cacheSize stay in label
                // order: B(100), a(50), C(100) becomes a(50), B(100), C(100).
                case 1: // ascend cacheSize as time, ties by app name
                    Collections.sort(appList, new Comparator<AppEntry>(){
                        public int compare(AppEntry object1, AppEntry object2) {
                            return compareEntries(object1, object2);
                        }
                        public int compareEntries(AppEntry object1, AppEntry object2) {
                            return object1.label.compareToIgnoreCase(object2.label);
                        }                
                    });
                    
                    Collections.sort(appList, new Comparator<AppEntry>(){
                        public int compare(AppEntry object1, AppEntry object2) {
                            return compareEntries(object1, object2);
                        }
                        public int compareEntries(AppEntry object1, AppEntry object2) {
                            // Going through Calendar and Date compares the same millisecond values
                            // as comparing the longs directly.
                            Calendar tmpCal1 = Calendar.getInstance();
                            tmpCal1.setTimeInMillis(object1.cacheSize);
                            Calendar tmpCal2 = Calendar.getInstance();
                            tmpCal2.setTimeInMillis(object2.cacheSize);
                            
                            return tmpCal1.getTime().compareTo(tmpCal2.getTime());
                        }                
                    });
                    break;
                // Mode 2 compares labels ignoring case, so "apple" comes before "Banana".
                case 2: // ascend app name
                    Collections.sort(appList, new Comparator<AppEntry>(){
                        public int compare(AppEntry object1, AppEntry object2) {
                            return compareEntries(object1, object2);
                        }
                        public int compareEntries(AppEntry object1, AppEntry object2) {
                            return object1.label.compareToIgnoreCase(object2.label);
                        }                
                    });
                    break;
            }
        }
    }
    
    /**
     * Runs two independent checks, the device rules first and then the block list, each in its own
     * try. It returns true as soon as either check reports the package. An exception is logged and
     * treated as "not blocked" by that check only, so the second check still decides after the
     * first fails, and the method returns false when neither reports the package.
     */
    private static boolean isUninstallDisabled(Context context, String targetPackageName) {
        boolean BLOCKED_BY_ACC = true;
        try {
            if (UninstallButtonRules.isUninstallButtonDisabled(context, targetPackageName)) {
                LogUtil.logInfo("AppDataMgr", "HtcUninstallButtonDisabledSet.contains(): " + targetPackageName);
                return BLOCKED_BY_ACC;
            }
        } catch (SecurityException e) {
            LogUtil.logError("AppDataMgr", "HtcUninstallButtonDisabledSet SecurityException!");
            e.printStackTrace();
        } catch (Exception e) {
            LogUtil.logError("AppDataMgr", "HtcUninstallButtonDisabledSet Exception!"); 
            e.printStackTrace();
        }

        try {
            if (UninstallBlockList.containsValue(UninstallBlockList.getUninstallButtonBlockList(), targetPackageName)) {
                LogUtil.logInfo("AppDataMgr", "HtcAppsFeatureFlags blocked by ACC: " + targetPackageName);
                return BLOCKED_BY_ACC;
            }
        } catch (SecurityException  e) {
            LogUtil.logError("AppDataMgr", "HtcAppsFeatureFlags SecurityException!");
            e.printStackTrace();
        } catch (Exception e) {
            LogUtil.logError("AppDataMgr", "HtcAppsFeatureFlags Exception!"); 
            e.printStackTrace();
        }
        
        return false;
    }
}
