/*
 * Lists app processes by scanning the /proc directory and turning each numeric entry into an
 * AndroidAppProcess. The list can also be wrapped into ActivityManager.RunningAppProcessInfo
 * objects. A separate helper reads a process's oom_adj value straight from /proc. Entries that are
 * not numbers, or whose process data cannot be read, are left out, so the result holds only
 * processes that parsed.
 */
package com.htc.pitroad.boost.process;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.htc.pitroad.boost.model.AndroidAppProcess;
import com.htc.pitroad.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProcessManager {

    public static List<AndroidAppProcess> getAppProcesses() {

        List<AndroidAppProcess> androidProcesses = new ArrayList<AndroidAppProcess>();

        // Entries with non-numeric names, such as self, fail parseInt and are skipped, so only pid
        // directories are read.
        for (File file : new File("/proc").listFiles()) {

            if (file.isDirectory()) {

                int pid;

                try {
                    pid = Integer.parseInt(file.getName());
                } catch (NumberFormatException e) {
                    continue;
                }

                // A process can exit between listing and reading. Either exception drops just that
                // pid and the scan continues.
                try {
                    AndroidAppProcess process = new AndroidAppProcess(pid);
                    androidProcesses.add(process);

                } catch (AndroidAppProcess.ProcessReadException e) {
                    // skip processes that cannot be read
                } catch (IOException e) {
                    // skip processes that cannot be read
                }
            }
        }

        return androidProcesses;
    }

    public static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(Context ctx) {

        List<AndroidAppProcess> procList = getAppProcesses();
        List<ActivityManager.RunningAppProcessInfo> infos = new ArrayList<ActivityManager.RunningAppProcessInfo>();

        PackageManager pm = ctx.getPackageManager();
        for (AndroidAppProcess proc : procList) {
            // The package list comes from the process uid, so it holds every package that shares
            // that uid.
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(proc.processName, proc.pid,
                    pm.getPackagesForUid(proc.uid));
            info.uid = proc.uid;
            // importance is set to 0 for every entry instead of being read from the system.
            info.importance = 0;
            infos.add(info);
        }

        return infos;
    }

    /**
     * Reads the first value of /proc/&lt;pid&gt;/oom_adj, 99 when it cannot be read.
     */
    public static int getOomAdj(int pid) {
        // 99 is returned whenever the file is missing, empty or unparsable. An empty file makes
        // readLine return null, and the resulting exception on split is caught by the last
        // handler.
        int adj = 99;
        try {
            FileReader outAdjFile = new FileReader("/proc/" + pid + "/oom_adj");
            BufferedReader outAdjReader = new BufferedReader(outAdjFile);
            try {
                // Only the first space-separated token is parsed, e.g. a line "-12" gives -12.
                String[] oom = outAdjReader.readLine().split(" ");

                if (oom.length > 0) {
                    adj = Integer.parseInt(oom[0]);
                }
            } finally {
                // Closing the readers in finally releases the file even when parsing throws.
                outAdjReader.close();
                outAdjFile.close();
            }
        } catch (FileNotFoundException e) {
            LogUtil.logInfo("ProcessManager", e.getMessage());
        } catch (IOException e) {
            LogUtil.logException("ProcessManager", e.getMessage(), e);
        } catch (Exception e) {
            LogUtil.logException("ProcessManager", e.getMessage(), e);
        }
        return adj;
    }
}
