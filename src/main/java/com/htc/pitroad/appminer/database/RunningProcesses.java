/*
 * Builds the list of running processes as AppKey records, choosing a source by platform version
 * and HSP support. On SDK 23 and below, or when HSP is unsupported, it walks process ids through
 * ProcessHelper. Otherwise it asks HspBridge for RunningAppProcessInfo entries and also passes
 * that list to ProcessStateManager. In both paths AppKey.uid holds the pid, AppKey.type holds the
 * uid, and packageName holds the command line or process name.
 */
package com.htc.pitroad.appminer.database;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.htc.pitroad.appminer.appevent.ProcessStateManager;
import com.htc.pitroad.appminer.usage.AppKey;
import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class RunningProcesses {
    public static boolean isHspAvailable(Context context) {
        return HspBridge.getInstance().isSupported(context);
    }

    public static List<AppKey> getRunningProcesses(Context context) {
        return buildProcessList(context);
    }

    /**
     * Always returns a list, which is empty when the chosen source gives null.
     */
    private static List<AppKey> buildProcessList(Context context) {
        List<AppKey> processList = new ArrayList<>();
        if (Build.VERSION.SDK_INT <= 23 || !HspBridge.getInstance().isSupported(context)) {
            LogUtil.logInfo("ProcessUtil", "[generateRunningProcessIDList] Use proc file to get running process");
            // Passing null lets ProcessHelper size a new array itself.
            int[] processes = ProcessHelper.getInstance().getProcessIds(null);
            if (processes != null) {
                for (int i = 0; i < processes.length; i++) {
                    int pid = processes[i];
                    AppKey appKey = new AppKey();
                    appKey.uid = pid;
                    appKey.type = ProcessHelper.getInstance().getUid(pid);
                    // readCmdline may return null, which is stored as the packageName.
                    appKey.packageName = ProcessHelper.getInstance().readCmdline(pid);
                    processList.add(appKey);
                }
            }
        } else {
            LogUtil.logInfo("ProcessUtil", "[generateRunningProcessIDList] Use HSP to get running process");
            List<ActivityManager.RunningAppProcessInfo> progInfoList = HspBridge.getInstance().getRunningAppProcesses(context);
            if (progInfoList != null) {
                for (int i = 0; i < progInfoList.size(); i++) {
                    ActivityManager.RunningAppProcessInfo progInfo = progInfoList.get(i);
                    AppKey appKey = new AppKey();
                    appKey.uid = progInfo.pid;
                    appKey.type = progInfo.uid;
                    appKey.packageName = progInfo.processName;
                    processList.add(appKey);
                }
                // Only the HSP path sends this notification, and only when the list is non-null.
                ProcessStateManager.getInstance().notifyRefreshRunningProcess(progInfoList);
            }
        }
        return processList;
    }
}
