/*
 * Reads one package's storage use through StorageStatsManager. It resolves the package's
 * ApplicationInfo to get its uid and storage volume UUID, then queries the stats for the user that
 * owns that uid. It returns either the cache bytes or the app bytes plus data bytes. A missing
 * service, an unknown package or an I/O error gives 0, and each successful query logs its elapsed
 * time.
 */
package com.htc.pitroad.clean;

import android.annotation.TargetApi;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import com.htc.pitroad.util.LogUtil;

import java.io.IOException;

@TargetApi(26)
public class StorageStatsUtil {

    private static final String TAG = "NewStorageStatsManagerUtil";

    /**
     * 通过android8.0提供的API来查询IO存储文件大小
     * @param context
     *      用于获取系统服务的上下文
     * @param pkgName
     *      包名
     * @param cacheFlag
     *      statistics cache or data+app files size
     * @return statistics file size.
     *
     */
    public static long getPackageStorageSize(Context context, String pkgName, boolean cacheFlag) {

        long taskStartTime = System.currentTimeMillis();
        long maxLength = 0;
        // getSystemService(Class) needs API 23, which the API 26 target covers; a null service
        // leaves the result at 0.
        StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(StorageStatsManager.class);
        if(storageStatsManager == null) {
            LogUtil.logDebug(TAG, "can't get the StorageStatsManager servuce");
        } else {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo stats;
            try {
                stats = pm.getApplicationInfo(pkgName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logError(TAG, "can't find the pkg name " + pkgName + " and error msg=" + e.getMessage());
                return maxLength;
            }
            // The user handle is derived from the app's uid, so the query is made for the user
            // that owns that uid.
            UserHandle user = UserHandle.getUserHandleForUid(stats.uid);
            StorageStats storageStats;
            try {
                storageStats = storageStatsManager.queryStatsForPackage(stats.storageUuid, pkgName, user);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logError(TAG, "can't find the pkg name " + pkgName + " and error msg=" + e.getMessage());
                return maxLength;
            } catch (IOException e) {
                LogUtil.logError(TAG, "queryStatsForPackage invoke io error and error msg=" + e.getMessage());
                return maxLength;
            }

            // Example: 40 MB of app bytes and 10 MB of data bytes give 50 MB; cache mode returns
            // only the cache bytes.
            if(!cacheFlag) {
                //app and data files.
                maxLength += storageStats.getAppBytes() + storageStats.getDataBytes();
            } else {
                maxLength = storageStats.getCacheBytes();
            }
            LogUtil.logDebug(TAG, "[getPackageSize] take t=[" + (System.currentTimeMillis() - taskStartTime)
                    +"] and size=["+maxLength+"]");
        }
        return maxLength;
    }
}
