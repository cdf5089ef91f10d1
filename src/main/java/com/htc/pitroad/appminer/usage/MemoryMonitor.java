/*
 * Samples the memory use of each tracked process when usage is collected and keeps running figures
 * on the shared ProcessRecord objects. onCollectUsage asks ActivityManager for memory info on
 * every pid of a record and sums total PSS into currentMemory. It then folds that sum into
 * averageMemory and peakMemory, where -1 means not yet measured. The other event callbacks do
 * nothing and return false.
 */
package com.htc.pitroad.appminer.usage;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.util.ArrayMap;

import com.htc.pitroad.appminer.database.AppInfoUtil;
import com.htc.pitroad.appminer.database.FileSizeFormatter;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.util.LogUtil;

public class MemoryMonitor extends AppEventHandler {

    @Override
    public boolean onCollectUsage(Context context, long now, ArrayMap<String, ProcessRecord> processRecords) {
        boolean memoryRecordUpdated = false;
        // A null or empty map returns false; so does a null context or ActivityManager below.
        if (processRecords == null || processRecords.size() == 0) {
            return memoryRecordUpdated;
        }

        if (context == null) {
            LogUtil.logDebug("Memory", "context is null");
            return memoryRecordUpdated;
        }

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            LogUtil.logDebug("Memory", "activityManager is null");
            return memoryRecordUpdated;
        }

        for (int i = 0; i < processRecords.size(); i++) {
            ProcessRecord pr = processRecords.valueAt(i);
            if (pr != null) {
                int[] pids = AppInfoUtil.toIntArray(pr.pids);

                Debug.MemoryInfo[] memInos = null;
                // getProcessMemoryInfo gives one entry per requested pid, so several pids of one
                // process are summed into one figure.
                memInos = am.getProcessMemoryInfo(pids);
                if (memInos == null || memInos.length < 1) {
                    LogUtil.logDebug("Memory", "memory info array is empty. process:" + pr.processName);
                    continue;
                }

                // Reset before summing: if no entry gives a non-negative PSS the value stays 0,
                // and the average and peak below are left untouched.
                pr.currentMemory = 0;
                int idx = 0;
                for (Debug.MemoryInfo memInfo: memInos) {
                    // getTotalPss is in kilobytes, which is why the logging multiplies by 1024.
                    int mem = memInfo.getTotalPss();
                    if (mem >= 0) {
                        pr.currentMemory += mem;
                        LogUtil.logDebug("Memory", "  processName:" + pr.processName
                                + ", pid:" + pr.pids.get(idx) + ", memory:" + FileSizeFormatter.formatBytes(mem * 1024));
                        idx++;
                    }
                }

                if (pr.currentMemory > 0) {
                    // get memory usage successfully.
                    if (pr.averageMemory < 0) {
                        pr.averageMemory = pr.currentMemory;
                    }
                    else {
                        // Each sample carries half the weight, rounded up: average 100 and current
                        // 300 give ceil(400 / 2.0) = 200.
                        pr.averageMemory = (long)Math.ceil((pr.currentMemory + pr.averageMemory) / 2.0);
                    }

                    if (pr.peakMemory < 0) {
                        pr.peakMemory = pr.currentMemory;
                    }
                    else if (pr.currentMemory > pr.peakMemory) {
                        pr.peakMemory = pr.currentMemory;
                    }

                    LogUtil.logDebug("Memory", "  processName:" + pr.processName
                            + ", pids :" + AppInfoUtil.joinIntegers(pr.pids)
                            + ", mem: " + FileSizeFormatter.formatBytes(pr.currentMemory * 1024L)
                            + ", average:" + FileSizeFormatter.formatBytes(pr.averageMemory * 1024L)
                            + ", peak:" + FileSizeFormatter.formatBytes(pr.peakMemory * 1024L));
                }
            }
        }

        // Returns true once the loop has run, even if no record got a reading.
        memoryRecordUpdated = true;
        return memoryRecordUpdated;
    }

    @Override
    public boolean onAppInfoEvent(Context context, AppInformation info) {
        return false;
    }

    @Override
    public boolean onScreenOff(Context context, long timestamp, long duration) {
        return false;
    }

    @Override
    public boolean onScreenOn(Context context, long timestamp, long duration) {
        return false;
    }

    @Override
    public boolean onBootCompleted(Context context) {
        return false;
    }
}
