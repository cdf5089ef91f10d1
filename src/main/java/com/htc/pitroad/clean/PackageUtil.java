/*
 * Answers size questions about installed packages. Below API 26, cache and total sizes come from
 * the hidden PackageManager.getPackageSizeInfo: the calling thread blocks until an observer
 * callback stores its figure in the shared static cacheSizeResult. From API 26 on, they come from
 * StorageStatsUtil. External cache size is measured by pointing this app's own external cache path
 * at another package and summing the files found there.
 */
package com.htc.pitroad.clean;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Build;

import com.htc.pitroad.util.LogUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class PackageUtil {
    private static Method getPackageSizeInfoMethod;
    /**
     * Written by the observer callback and read by queryPackageSize after the wait ends; it holds
     * the figure of the most recently completed query.
     */
    static long cacheSizeResult;

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Linear scan over every installed package, compared by exact name.
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo info = packs.get(i);
            if (info.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    public static long getCacheSize(Context context, String packageName) {
        long size = 0;
        // API 26 is Android 8, where StorageStatsManager is available.
        if(Build.VERSION.SDK_INT < 26) {
            size = queryPackageSize(context, packageName, true);
        } else {
            //from android8 begin. we can use a new method instead.
            size = StorageStatsUtil.getPackageStorageSize(context, packageName, true);
        }
        return size;
    }

    public static long getExternalCacheSize(Context context, String packageName) {
        long size = 0;
        // Null when external storage is unavailable, in which case the result is 0.
        File mAppCache = context.getExternalCacheDir();
        if (mAppCache != null) {
            String path = mAppCache.toString();

            // Example: with this app's cache at /storage/emulated/0/Android/data/com.a/cache and
            // target com.b, the path becomes /storage/emulated/0/Android/data/com.b/cache. replace
            // rewrites every occurrence of the app's own package name.
            String currentPackageName = context.getApplicationContext().getPackageName();
            String expectedPackageName = packageName;

            // we should using expected package's path to check it's cache.
            String expectedPath = path.replace(currentPackageName, expectedPackageName);
            File file = new File(expectedPath);
            if(file != null && file.exists()) {
                // Only files found inside are counted; a missing directory gives 0.
                size = StorageManagerUtil.getFileSize(file);
                LogUtil.logInfo("PackageUtil", file.toString() + " size = " + size);
            }
        }
        return size;
    }


    /**
     * Below API 26 the total covers code, data and cache sizes, plus the external ones from API 14
     * on. From API 26 it is app bytes plus data bytes.
     */
    public static long getTotalSize(Context context, String packageName) {
        long size = 0;
        LogUtil.logDebug("PackageUtil", "[getTotalSizeSync] sdk version=[" + Build.VERSION.SDK_INT + "]");
        if(Build.VERSION.SDK_INT < 26) {
            //before android8
            size = queryPackageSize(context, packageName, false);
        }else {
            //from android8 begin. we can use a new method instead.
            size = StorageStatsUtil.getPackageStorageSize(context, packageName, false);
        }
        return size;
    }

    // Calls the hidden PackageManager.getPackageSizeInfo via reflection and blocks until the observer reports back.
    private static long queryPackageSize(Context context, final String packageName, final boolean cacheOnly){
        // The method is looked up once and cached. If the lookup fails it stays null, invoke
        // throws, and the catch below returns 0.
        if (getPackageSizeInfoMethod == null) {
            try{
                getPackageSizeInfoMethod = context.getPackageManager().
                    getClass().
                        getMethod("getPackageSizeInfo", new Class[]{
                            String.class,
                            IPackageStatsObserver.class});
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

        }

        try {
            final Object object = new Object();
            // The caller holds the monitor while invoking, and wait releases it. The observer's
            // synchronized block therefore cannot enter and notify before this thread is waiting,
            // so a fast callback cannot be missed.
            synchronized(object){
                getPackageSizeInfoMethod.invoke(context.getPackageManager(),
                        new Object[]{packageName,
                                new IPackageStatsObserver.Stub() {
                                    @Override
                                    public void onGetStatsCompleted(PackageStats packageStats, boolean succeeded) {
                                        // Cache-only mode adds the external cache only from API 14
                                        // on.
                                        if (cacheOnly){
                                            if (Build.VERSION.SDK_INT >= 14) {
                                                cacheSizeResult = packageStats.cacheSize + packageStats.externalCacheSize;
                                                LogUtil.logDebug("PackageUtil", packageName + " cacheSize = " + packageStats.cacheSize +
                                                                         ", externalCacheSize = " + packageStats.externalCacheSize);
                                            }
                                            else {
                                                cacheSizeResult = packageStats.cacheSize;
                                                LogUtil.logDebug("PackageUtil", packageName + " cacheSize = " + packageStats.cacheSize);
                                            }
                                        }
                                        else {
                                            // Full mode sums every code, data, cache, media and
                                            // OBB figure that PackageStats reports.
                                            if (Build.VERSION.SDK_INT >= 14)
                                                cacheSizeResult = packageStats.cacheSize + packageStats.dataSize + packageStats.codeSize +
                                                        packageStats.externalCacheSize + packageStats.externalDataSize + packageStats.externalCodeSize +
                                                        packageStats.externalMediaSize + packageStats.externalObbSize;
                                            else
                                                cacheSizeResult = packageStats.cacheSize + packageStats.dataSize + packageStats.codeSize;
                                        }
                                        synchronized(object){
                                             object.notify();
                                        }
                                    }
                                }
                        });
                // Waits with no timeout, so the thread stays blocked until the observer calls
                // back.
                object.wait();
            }
        } catch (Exception e){
            e.printStackTrace();
            // Any failure, including a method that could not be found, yields 0.
            return 0;
        }
        // The value stored by the observer for this query.
        return cacheSizeResult;
    }
}
