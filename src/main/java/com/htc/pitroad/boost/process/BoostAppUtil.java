/*
 * Builds the list of running or recently used apps that a memory boost can offer to stop, and also
 * performs the kill and force-stop operations. getKillableAppsWithCancel chooses between two
 * paths. One walks running processes, resolves each to a package, measures its PSS and merges
 * processes that share a package. The other combines service processes with usage-stats entries
 * and estimates memory by killing background processes. Both paths filter through the static
 * whitelist string, which each scan rebuilds, and disable suggested or low-importance entries. A
 * context that implements BoostCallback or BoostEventCallback receives items, progress and list
 * sizes as the scan runs.
 */
package com.htc.pitroad.boost.process;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Debug;
import android.os.UserHandle;
import android.text.TextUtils;

import com.htc.pitroad.R;
import com.htc.pitroad.boost.model.AppProcessKilledInfo;
import com.htc.pitroad.boost.model.KeptListCache;
import com.htc.pitroad.boost.model.ProcessWeight;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.util.CommonUtil;
import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class BoostAppUtil {
    private static final String TAG = "SB_AppUtil";

    /**
     * Names that are never offered. buildWhitelist puts each one, followed by '#', at the front of
     * the whitelist string, so isWhitelisted is true for an exact match. An entry with a ':'
     * suffix only matches a label equal to that full string.
     */
    private static final String [] protectedPackages = {
            "com.android.systemui",
            "com.android.phone",
            "android.process.acore",
            "com.htc.dotmatrixevent",
            "android.process.media",
            "com.google.android.gms.wearable",
            "com.google.android.gms.persistent",
            "com.google.process.gapps",
            "com.android.inputmethod.latin",
            "com.android.bluetooth",
            "com.htc.sense.hsp",
            "com.android.nfc",
            "com.htc.mobiledata",
            "com.htc.sense.edgesensorservice",
            "com.htc.htcalexa",
            "com.htc.pitroad.enhancerservice",
            "com.htc.pitroad",
            "com.htc.pitroad:AppMiner",
    };

    /**
     * isKillCandidate always flags these packages, and isSuggestedPackage recognizes them. A
     * flagged entry gets enabled set to false. In the usage-stats path, a suggested package with
     * no kept memory value is listed with zero memory instead of being measured by killing it.
     */
    private static final String [] suggestedPackages = {
            "com.google.android.talk",
            "jp.naver.line.android",
            "com.skype.raider",
            "com.skype.rover",
            "com.tencent.mm",
            "com.sgiggle.production",
            "com.oovoo",
            "com.android.vending",
            "com.google.android.gms",
            "com.htc.contacts"
    };
    /**
     * shouldSkipProcess keeps these packages even when the entry's type is 1000, which would
     * otherwise cause a skip.
     */
    private static final String [] settingsPackages = {"com.android.settings"
    };
    /**
     * Inclusive upper bound for the OOM adj test in isOomAdjBelowThreshold. It is static and
     * mutable: shouldSkipProcess replaces it with the launcher's OOM adj when it meets the home
     * app. Entries examined after that in the same scan, and in later scans, are compared against
     * the new value.
     */
    private static int oomAdjThreshold = 5;
    /**
     * '#'-separated names read by isWhitelisted. This is shared static state, reassigned by
     * getKillableAppsByProcess, queryRecentUsageApps, getServiceApps and refreshWhitelist.
     * isWhitelisted splits it, so it must be built before the first lookup.
     */
    public static String whitelist = null;

    public static List<RunningAppInfo> getKillableApps(Context context) {
        // Passes no abort flag, so the scan always runs to the end.
        return getKillableAppsWithCancel(context, null);
    }

    /**
     * The caller may set aborted at any point. Each path checks it before every candidate and then
     * returns the partial list collected so far.
     */
    public static List<RunningAppInfo> getKillableAppsWithCancel(Context context, AtomicBoolean aborted) {
        // The usage-stats path is taken only above API level 23, when HspBridge is unsupported and
        // the app is not a system app. The KeptListCache is refreshed first because
        // getKillableAppsSince reads kept memory values from it.
        if (isHspRequired(context)) {
            KeptListCache.getInstance().refresh(context);
            // With no stored clean time, the window starts 86400000 ms (24 hours) before now.
            final Long lastCleanTime = BoostPrefs.getLong(context, "boost_last_clean_time",
                    System.currentTimeMillis() - 86400000L);
            return getKillableAppsSince(context, lastCleanTime, aborted);
        } else {
            return getKillableAppsByProcess(context, aborted);
        }
    }

    /**
     * buildAppInfo returns null in three cases: a process with no name, zero PSS, or a package
     * already in appInfos (its memory is then folded into that entry). So each package set appears
     * once. Survivors must pass shouldSkipProcess, and isKillCandidate disables some of them. For
     * a BoostCallback context every kept item is reported. The running sum of enabled memory
     * drives progress: enabled apps of 50 MB then 30 MB report normalizeRamSize of 80 MB after the
     * second.
     */
    private static List<RunningAppInfo> getKillableAppsByProcess(Context context, AtomicBoolean aborted) {
        boolean hasCallback = context instanceof BoostCallback;
        // Rebuilt before the loop calls isWhitelisted, so preference changes take effect on every
        // scan.
        whitelist = buildWhitelist(context);
        List<ActivityManager.RunningAppProcessInfo> processes = listRunningProcesses(context);

        if (context instanceof BoostEventCallback) {
            BoostEventCallback eventCallback = (BoostEventCallback) context;
            // This is the raw process count before any filtering, so it can exceed the number of
            // items added later.
            eventCallback.updateCompleteListSize(processes.size());
        }

        List<RunningAppInfo> appInfos = new ArrayList<>();
        long totalFreedMemory = 0;
        for (ActivityManager.RunningAppProcessInfo runningAppProcess : processes) {
            if (aborted!=null && aborted.get()) {
                break;
            }
            RunningAppInfo appInfo = buildAppInfo(context, runningAppProcess, appInfos);
            if (appInfo == null) {
                continue;
            }
            if (shouldSkipProcess(context, appInfo)) {
                continue;
            }
            if (isKillCandidate(appInfo)) {
                // A disabled entry is still listed and returned, but it is not added to the
                // freed-memory total below.
                appInfo.enabled = false;
            }
            if (hasCallback) {
                BoostCallback callback = (BoostCallback) context;
                callback.addProcessItem(appInfo);
                if (appInfo.enabled) {
                    // lastActiveTime holds PSS in bytes, set by buildAppInfo, so the total is the
                    // cumulative memory of enabled entries.
                    totalFreedMemory += appInfo.lastActiveTime;
                    ProcessWeight processWeight = RamSizeUtil.normalizeRamSize(context, totalFreedMemory);
                    callback.updateScanProgress(processWeight.score, processWeight.name);
                }
            }
            appInfos.add(appInfo);
        }
        return appInfos;
    }

    /**
     * Above API level 21, a non-system app asks HspBridge, and only when HspBridge is supported.
     * Otherwise ActivityManager.getRunningAppProcesses is used. If HspBridge is unsupported the
     * list stays null. isOnlySelfProcesses treats null as true, so the fallback below replaces it
     * and the method never returns null.
     */
    private static List<ActivityManager.RunningAppProcessInfo> listRunningProcesses(Context context) {
        final ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        final PackageManager packageManager = context.getPackageManager();
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
        if(Build.VERSION.SDK_INT > 21 && !CommonUtil.isSystemApp(context)) {
            if(HspBridge.getInstance().isSupported(context)) {
                runningProcesses  = HspBridge.getInstance().getRunningAppProcesses(context);
                LogUtil.logDebug(TAG, "Get from HSPBridge size " + runningProcesses.size());
            }
        } else {
            runningProcesses  = activityManager.getRunningAppProcesses();
        }

        // Only this app's processes are visible: collect them from /proc and the running services instead
        if(isOnlySelfProcesses(runningProcesses)) {
            // Keyed by pid, so a process seen both in /proc and among services is kept once. The
            // /proc entry wins, because services are only added for pids not yet present.
            Map<Integer, ActivityManager.RunningAppProcessInfo> processInfos = new HashMap();

            // Entries without a package list are dropped, because buildAppInfo and
            // findProcessForPackage iterate pkgList.
            List<ActivityManager.RunningAppProcessInfo> processesFromDir = ProcessManager.getRunningAppProcesses(context);
            for (ActivityManager.RunningAppProcessInfo appProcess : processesFromDir) {
                LogUtil.logDebug(TAG, "Get info from /proc " + appProcess.processName);
                if(appProcess.pkgList == null) {
                    LogUtil.logError(TAG, "No related pkg!!");
                } else {
                    for(String packageName: appProcess.pkgList) {
                        LogUtil.logDebug(TAG, appProcess.pid + " related pkg is " + packageName);
                    }
                    processInfos.put(appProcess.pid, appProcess);
                }
            }
            // Up to 100 running services fill in processes the /proc scan missed. Each one gets
            // every package sharing its uid as pkgList, and its importance is not set here.
            List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager
                    .getRunningServices(100);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfos) {
                if(!processInfos.containsKey(runningServiceInfo.pid)) {
                    ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
                    appProcess.processName = runningServiceInfo.process;
                    appProcess.pid = runningServiceInfo.pid;
                    appProcess.uid = runningServiceInfo.uid;
                    appProcess.pkgList = packageManager.getPackagesForUid(runningServiceInfo.uid);

                    if(appProcess.pkgList == null) {
                        LogUtil.logError(TAG, "No related pkg!! for traverse services");
                    } else {
                        for(String packageName: appProcess.pkgList) {
                            LogUtil.logError(TAG, appProcess.pid + " related pkg is " + packageName + "for traverse services");
                        }

                        processInfos.put(appProcess.pid, appProcess);
                    }
                }
            }
            // The resulting order follows HashMap iteration, not pid or discovery order.
            runningProcesses  = new ArrayList<ActivityManager.RunningAppProcessInfo>(processInfos.values());
        }
        return runningProcesses;
    }

    /**
     * Returns true for null, for an empty list, or when every package of every process equals the
     * package named in the comparison. The first foreign package ends both loops. For example, one
     * process with packages [that package, another] returns false.
     */
    public static boolean isOnlySelfProcesses(List<ActivityManager.RunningAppProcessInfo> allProcesses) {
        boolean result = true;
        if(allProcesses != null && !allProcesses.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo appProcess : allProcesses) {

                for(String packageName: appProcess.pkgList) {
                    if(!packageName.contentEquals("com.htc.pitroad")) {
                        result = false;
                        break;
                    }
                }
                if(!result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Turns one process into a RunningAppInfo, or null. packageName receives the loaded display
     * label and label receives the package name. lastActiveTime receives total PSS in bytes.
     * useCount receives the OOM adj below API level 23, and killCount receives the importance
     * otherwise. When list is non-null and already holds an entry with the same package set, the
     * memory is added to that entry and null is returned.
     */
    public static RunningAppInfo buildAppInfo(Context context,
                                              ActivityManager.RunningAppProcessInfo appProcess,
                                              List<RunningAppInfo> list) {
        RunningAppInfo processInfo = null;
        if (appProcess.processName == null) {
            LogUtil.logDebug(TAG, "Null process name");
        } else {
            final ActivityManager activityManager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            final PackageManager packageManager = context.getPackageManager();

            processInfo = new RunningAppInfo(appProcess.processName, appProcess.pid, appProcess.uid);
            processInfo.pkgNames = appProcess.pkgList;

            // Only one of useCount and killCount is filled, depending on the platform.
            // isKillCandidate reads useCount only below API level 23.
            if(Build.VERSION.SDK_INT < 23) {
                processInfo.useCount = ProcessManager.getOomAdj(appProcess.pid);
            } else {
                processInfo.killCount = appProcess.importance;
            }

            try {
                ApplicationInfo applicationInfo = null;

                // Prefers a package whose name equals the process name; if several match, the last
                // one wins. With no match, the first package is used. A NameNotFoundException from
                // either lookup jumps to the catch.
                for (String packageName: appProcess.pkgList) {
                    if (packageName != null && packageName
                            .contentEquals(appProcess.processName)) {
                        applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                    }
                }

                if (applicationInfo == null) {
                    applicationInfo = packageManager.getApplicationInfo(appProcess.pkgList[0], 0);
                }
                String label = applicationInfo.loadLabel(packageManager).toString();
                processInfo.icon = null;
                processInfo.packageName = label;
                processInfo.label = applicationInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                // For a process such as "pkg:remote", the part before ':' is matched against
                // installed apps' process names. If one matches, its label and package name are
                // used. Otherwise the launcher drawable and the raw process name stand in, and
                // label is not assigned on this branch.
                if ((appProcess.processName.indexOf(":")) != -1) {
                    ApplicationInfo applicationInfo = findApplicationInfoByProcess(context,
                            appProcess.processName.split(":")[0]);
                    if (applicationInfo != null) {
                        processInfo.icon = null;
                        processInfo.packageName = applicationInfo.loadLabel(packageManager)
                                .toString();
                        processInfo.label = applicationInfo.packageName;
                    } else {
                        processInfo.icon = context.getResources().getDrawable(R.raw.ic_launcher);
                        processInfo.packageName = appProcess.processName;
                    }
                } else {
                    processInfo.icon = context.getResources().getDrawable(R.raw.ic_launcher);
                    processInfo.packageName = appProcess.processName;
                }
            }
            // Exactly one pid is passed, so memoryInfo has one element. getTotalPss is in
            // kilobytes and is multiplied by 1024 to give bytes: 2048 kB becomes 2097152.
            Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(new int[] {appProcess.pid});
            int mSize = memoryInfo[0].getTotalPss();

            long msz = mSize * 1024L;
            // Zero PSS yields null, so the caller drops the process.
            if(0 == msz) {
                final String msg = "pkg=" + processInfo.label + " msz is 0";
                LogUtil.logWarning(TAG, msg);
                processInfo = null;
            } else {
                processInfo.lastActiveTime = msz;

                // The merge runs after the size is known, so the existing entry grows by the full
                // measured amount.
                if(mergeSamePackage(list, processInfo)) {
                    // We will merge the info into existing object
                    processInfo = null;
                }
            }
        }
        return processInfo;
    }

    /**
     * Adds newInfo.memorySize to the first entry with the same packageName and returns true. If
     * either name of newInfo is null, or no entry matches, nothing changes and false is returned,
     * leaving the append to the caller.
     */
    public static boolean mergeIntoExisting(
            final ArrayList<AppProcessKilledInfo> memoryFreedList,
            final AppProcessKilledInfo newInfo) {
        if (newInfo.processName == null) {
            return false;
        }
        if (newInfo.packageName == null) {
            return false;
        }
        for (AppProcessKilledInfo killedInfo : memoryFreedList) {
            if (killedInfo.packageName != null && killedInfo.packageName
                    .contentEquals(newInfo.packageName)) {
                killedInfo.memorySize += newInfo.memorySize;
                return true;
            }
        }
        return false;
    }

    /* Merge the same package - TAG - START */
    private static boolean mergeSamePackage(List<RunningAppInfo> list,  RunningAppInfo newProcess) {
        // Adds the new memory to the first entry with the same package set and keeps the smaller
        // useCount and killCount of the two. For example, an existing 40 MB entry with killCount
        // 400 plus a new 10 MB one with 200 becomes 50 MB with 200.
        boolean result = false;
        if(list != null) {
            for(RunningAppInfo processInfo: list) {
                if(hasSamePackages(processInfo, newProcess)) {
                    result = true;
                    LogUtil.logDebug(TAG, "Enlarge process " + newProcess.packageName + " becuase the same pkg name " + processInfo.label);
                    processInfo.lastActiveTime += newProcess.lastActiveTime;
                    newProcess.enabled = processInfo.enabled;

                    if(processInfo.useCount > newProcess.useCount) {
                        processInfo.useCount = newProcess.useCount;
                    }

                    if(processInfo.killCount > newProcess.killCount) {
                        processInfo.killCount = newProcess.killCount;
                    }
                    break;
                }
            }
        }
        return result;
    }

    private static boolean hasSamePackages(RunningAppInfo appInfoA, RunningAppInfo appInfoB) {
        boolean result = false;
        // True only when both arrays are non-empty and of equal length, and every non-null package
        // of A appears in B. Order is ignored: [x,y] matches [y,x], but [x] never matches [x,y]
        // because the lengths differ.
        if(appInfoB.pkgNames != null && appInfoA.pkgNames != null
                && appInfoA.pkgNames.length != 0 && appInfoB.pkgNames.length != 0
                && appInfoB.pkgNames.length == appInfoA.pkgNames.length) {
            List<String> pkgs = new ArrayList<>(Arrays.asList(appInfoB.pkgNames));
            for(String pkg: appInfoA.pkgNames) {
                if(pkg != null && !pkgs.contains(pkg)) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }
    /* Merge the same package - TAG- END */

    public static boolean isKillCandidate(RunningAppInfo appInfo) {
        // An entry is flagged in three cases: its package is in suggestedPackages; below API level
        // 23, its OOM adj is at most oomAdjThreshold; or its importance is nonzero and under 300.
        // A null package name is never flagged.
        if (appInfo.label == null) {
            LogUtil.logDebug(TAG, "Null package name!");
            return false;
        } else {
            for (String suggestPkg: suggestedPackages) {
                if (appInfo.label.contentEquals(suggestPkg)) {
                    return true;
                }
            }
            return (Build.VERSION.SDK_INT < 23 && isOomAdjBelowThreshold(appInfo)) || isImportanceLow(appInfo);
        }
    }

    /**
     * Reads useCount, which buildAppInfo sets to the OOM adj. With the default threshold of 5, an
     * adj of 5 is flagged and 6 is not.
     */
    private static boolean isOomAdjBelowThreshold(RunningAppInfo appInfo) {
        boolean result = false;

        LogUtil.logDebug(TAG, "Process Name is " + appInfo.processName
                + " Pkg Name is " + appInfo.label + " Pid is " + appInfo.level
                + " Uid is " + appInfo.type + "OOMADJ is " +
                appInfo.useCount);

        if (appInfo.useCount <= oomAdjThreshold) {
            LogUtil.logDebug(TAG, "OOMAdj <= " + oomAdjThreshold);
            result = true;
        }
        return result;
    }

    /**
     * killCount holds the importance set by buildAppInfo or getServiceApps. Zero is excluded, so
     * 100 or 200 are flagged while 0 and 300 are not.
     */
    private static boolean isImportanceLow(RunningAppInfo appInfo) {
        boolean result = false;

        LogUtil.logDebug(TAG, "Process Name is " + appInfo.processName
                + " Pkg Name is " + appInfo.label + " Pid is " + appInfo.level
                + " Uid is " + appInfo.type + " Importance is " +
                appInfo.killCount);

        if (0 != appInfo.killCount && appInfo.killCount < 300) {
            LogUtil.logDebug(TAG, "Importance < 300");
            result = true;
        }
        return result;

    }

    /**
     * Resolves the default handler of the home intent on every call. A resolution to the package
     * "android" is rejected, so a match means packageName is the concrete resolved launcher.
     */
    public static boolean isHomeApp(Context context, String packageName) {
        boolean result = false;
        if(packageName != null) {

            final Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            final ResolveInfo res = context.getPackageManager()
                    .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (res != null && res.activityInfo != null
                    && res.activityInfo.packageName != null
                    && !res.activityInfo.packageName.contentEquals("android")
                    && packageName.contentEquals(res.activityInfo.packageName)) {
                result = true;
            }
        }
        return result;
    }

    private static boolean isSettingsPackage(String pkgName) {
        boolean result = false;
        if(pkgName != null) {

            for(String settingsPackage: settingsPackages) {
                if(pkgName.contentEquals(settingsPackage )) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns true to skip. The checks run in order. First, an entry whose type is 1000 is skipped
     * unless it is a settings package. Then whitelisted names are skipped. Then the launcher is
     * skipped. Only entries that pass all three are processed.
     */
    public static boolean shouldSkipProcess(Context context, RunningAppInfo appInfo) {
        boolean result = true;
        if (1000 == appInfo.type && !isSettingsPackage(appInfo.label)) {
            LogUtil.logDebug(TAG, "Skip uid 1000 process" + appInfo.packageName);
        } else if (isWhitelisted(appInfo.label)) {
            // Skip
        } else if (isHomeApp(context, appInfo.label)) {
            LogUtil.logDebug(TAG, "Skip Launcher");
            // Use the launcher's OOM adj as the threshold for kill candidates
            int oomAdj = ProcessManager.getOomAdj(appInfo.level);
            if (99 != oomAdj) {
                oomAdjThreshold = oomAdj;
            }
        } else {
            // Do process
            result = false;
        }
        return result;
    }

    public static boolean isWhitelisted(String label) {
        boolean result = false;
        if(label != null) {
            // Exact, case-sensitive comparison against each '#'-separated token of the shared
            // string.
            for(String data: whitelist.split("#")) {
                if(label.contentEquals(data)) {
                    LogUtil.logDebug(TAG, label + " in the whitelist");
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Scans every installed application, including those listed under GET_UNINSTALLED_PACKAGES.
     * Returns the first one whose declared process name equals processName, or null. The cost
     * grows with the number of installed apps.
     */
    private static ApplicationInfo findApplicationInfoByProcess(Context context, String processName) {
        if (processName != null) {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            List<ApplicationInfo> packages = packageManager
                    .getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (ApplicationInfo packageInfo: packages) {
                if (processName.equals(packageInfo.processName)) {
                    return packageInfo;
                }
            }
        }
        return null;
    }

    public static void refreshWhitelist(Context context) {
        // Lets callers pick up whitelist preference changes between scans.
        whitelist = buildWhitelist(context);
    }

    /**
     * Each protected name is followed by '#', then the stored preference string is appended
     * verbatim: "a#b#" plus "x#y" gives "a#b#x#y". Preference names therefore need '#' separators
     * to split out, and a null preference would be appended as the text "null".
     */
    public static String buildWhitelist(Context context) {
        StringBuilder builder = new StringBuilder("");
        for(String ignoredPackage: protectedPackages) {
            builder = builder.append(ignoredPackage).append("#");
        }
        String boostPlusWhitelist = BoostPrefs.getWhiteList(context);
        builder.append(boostPlusWhitelist);
        return builder.toString();
    }

    /**
     * Kills on a new thread so the caller is not blocked. It returns before the kill happens and
     * reports no result. Null arguments do nothing.
     */
    public static void killBackgroundApp(final Context context, final String packageName) {
        if(context != null && packageName != null) {
            LogUtil.logDebug(TAG, "Boost+ free process for pkg " + packageName);

            Thread bTread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityManager am = (ActivityManager) context
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    am.killBackgroundProcesses(packageName);
                }
            });
            bTread.start();
        }
    }

    /**
     * Throws UnsupportedOperationException when there is neither HspBridge support nor system-app
     * status. A non-system app delegates to HspBridge. A system app calls the ActivityManager
     * method through reflection.
     */
    public static void forceStopApp(Context context,  String pkgName) {
        if (isHspUnavailable(context)) {
            throw new UnsupportedOperationException("NotSupport: Neither pitroad build in system nor build in pitroad required permission HSP");
        } else if (!CommonUtil.isSystemApp(context)) {
            HspBridge.getInstance().forceStop(context, pkgName);
        } else { // pitroad installed as system app
            forceStopViaReflection(context, pkgName);
        }
    }

    /**
     * Calls ActivityManager.forceStopPackage by reflection on a background thread. Any exception
     * is only logged, so callers cannot tell whether the stop happened. A null or empty package is
     * only logged.
     */
    private static void forceStopViaReflection(final Context context, final String pkgName) {
        LogUtil.logDebug(TAG, "Input " + context + " " + pkgName);
        if(context != null && pkgName != null && !TextUtils.isEmpty(pkgName)) {

            Thread bTread = new Thread(new Runnable() {
                @Override
                public void run() {
                    ActivityManager am = (ActivityManager)
                            context.getSystemService(Context.ACTIVITY_SERVICE);

                    try {
                        Class kls = am.getClass();
                        Method method = kls.getDeclaredMethod("forceStopPackage", String.class);
                        method.setAccessible(true);
                        method.invoke(am, pkgName);
                    } catch (Exception e) {
                        LogUtil.logDebug(TAG, e.getMessage(), e);
                    }
                }
            });
            bTread.start();
        } else {
            LogUtil.logError(TAG, "Error input");
        }
    }

    /**
     * Throws like forceStopApp when neither route is available. Otherwise a package counts as
     * running only when some process has the package's uid for the current user and lists the
     * package.
     */
    public static boolean isPackageRunning(Context context, String packageName) {
        boolean result = false;
        if (isHspUnavailable(context)) {
            throw new UnsupportedOperationException("NotSupport: Neither pitroad build in system nor build in pitroad required permission HSP");
        } else {
            LogUtil.logDebug(TAG,
                    "Input " + context + " " + packageName);
            if (context != null && packageName != null && !TextUtils.isEmpty(packageName)) {
                final PackageManager pm = context.getPackageManager();

                int uId = 0;

                List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;

                if(!CommonUtil.isSystemApp(context)) {
                    HspBridge h = HspBridge.getInstance();
                    runningProcesses = h.getRunningAppProcesses(context);

                } else {
                    final ActivityManager am = (ActivityManager)
                            context.getSystemService(Context.ACTIVITY_SERVICE);

                    runningProcesses = am.getRunningAppProcesses();
                }

                // A null process list yields false.
                if (runningProcesses == null) {
                    LogUtil.logDebug(TAG, "Null running process!");
                } else {
                    try {
                        // UserHandle.myUserId and PackageManager.getPackageUid(String, int) are
                        // reached through reflection. If either fails, uId falls back to 0, so
                        // only processes with uid 0 could match.
                        Method uIdMethod = UserHandle.class.getDeclaredMethod("myUserId");
                        uIdMethod.setAccessible(true);
                        int userId = (int) uIdMethod.invoke(null);

                        Method getUidMethod = pm.getClass()
                                .getDeclaredMethod("getPackageUid", String.class, int.class);
                        getUidMethod.setAccessible(true);
                        uId = (int) getUidMethod.invoke(pm, packageName, userId);

                    } catch (Exception e) {
                        LogUtil.logDebug(TAG, e.getMessage(), e);
                        uId = 0;
                    }

                    for (ActivityManager.RunningAppProcessInfo info : runningProcesses) {
                        if (uId == info.uid && info.pkgList != null &&
                                info.pkgList.length != 0) {
                            for (String pkg : info.pkgList) {
                                if (pkg != null && pkg.contentEquals(packageName)) {
                                    result = true;
                                    break;
                                }
                            }
                            if (result) {
                                break;
                            }
                        }
                    }
                }
            } else {
                LogUtil.logError(TAG, "Error input");
            }
            return result;
        }
    }

    /**
     * True when neither channel can list other apps' processes: HspBridge is unsupported and the
     * app is not a system app.
     */
    private static boolean isHspUnavailable(Context context) {
        return !HspBridge.getInstance().isSupported(context) &&
                !CommonUtil.isSystemApp(context);
    }

    /**
     * Builds an entry for the first process listing the package. Passing a null list skips
     * merging. Returns null when no process lists the package or buildAppInfo rejects it, for
     * example because of zero PSS.
     */
    public static RunningAppInfo buildAppInfoForPackage(Context context, String packageName) {
        RunningAppInfo runningAppInfo = null;
        ActivityManager.RunningAppProcessInfo appProcess = findProcessForPackage(context, packageName);
        if (appProcess != null) {
            runningAppInfo = buildAppInfo(context, appProcess, null);
        }
        return runningAppInfo;
    }

    /**
     * Returns the first process, in list order, whose pkgList contains the package, or null.
     * listRunningProcesses replaces a null list with its fallback, so the loop always has a list.
     */
    public static ActivityManager.RunningAppProcessInfo findProcessForPackage(
            Context context, String packageName) {

        final List<ActivityManager.RunningAppProcessInfo> runningProcesses =
                listRunningProcesses(context);

        for(ActivityManager.RunningAppProcessInfo runningAppProcessInfo: runningProcesses) {
            for (String processPackageName: runningAppProcessInfo.pkgList) {
                if (processPackageName != null && processPackageName.contentEquals(packageName)) {
                    return runningAppProcessInfo;
                }
            }
        }
        return null;
    }

    public static boolean isHspRequired(Context context) {
        // Always false at API level 23 and below. Above that, it equals isHspUnavailable.
        return Build.VERSION.SDK_INT <= 23 ? false : isHspUnavailable(context);
    }

    /**
     * Service entries come first; they carry measured PSS and pkgNames. Usage-stats entries
     * follow, built without pkgNames or lastActiveTime. Only the first entry per package is kept,
     * so a service entry wins over a usage entry for the same package. A usage entry gets its
     * memory from KeptListCache; failing that, a suggested package gets zero and is disabled.
     * Otherwise the memory is measured by killing the package's background processes during the
     * scan.
     */
    public static List<RunningAppInfo> getKillableAppsSince(Context context, Long sinceTime, AtomicBoolean aborted) {
        boolean hasCallback = context instanceof BoostCallback;
        List<RunningAppInfo> appInfos = new ArrayList<>();
        List<RunningAppInfo> candidates = BoostAppUtil.getAllRecentApps(context, sinceTime);
        BoostEventCallback eventCallback = null;
        if (context instanceof BoostEventCallback) {
            eventCallback = (BoostEventCallback) context;
        }
        // Records packages already reported, so onPackageIgnored fires at most once per package.
        // It is created only for a BoostEventCallback context.
        Set<String> managePages = null;
        if (eventCallback != null) {
            managePages = new HashSet<>();
        }

        if (eventCallback != null) {
            Set<String> allUniquePackages = new HashSet<>();
            for (RunningAppInfo app : candidates) {
                allUniquePackages.add(app.label);
            }
            // Reports the distinct package count before filtering, including packages that are
            // skipped later.
            eventCallback.updateCompleteListSize(allUniquePackages.size());
        }
        long totalFreedMemory = 0;

        for (RunningAppInfo app : candidates) {
            if (aborted!=null && aborted.get()) {
                break;
            }
            if (app.label == null || app.label.isEmpty()) {
                // skip apps without a package name
            } else if (containsPackage(appInfos, app.label)) {
                // skip duplicates
            } else {
                if (app.lastActiveTime == 0 && app.pkgNames == null) {
                    // No measured memory yet: use the kept value or measure it
                    long lastActiveTime = KeptListCache.getInstance().getKeptTime(app.label);
                    if (lastActiveTime > 0) {
                        app.lastActiveTime = lastActiveTime;
                    } else if (isSuggestedPackage(app.label)) {
                        app.lastActiveTime = 0;
                        app.enabled = false;
                    } else {
                        // measure the memory freed by killing its background processes
                        long msz = measureFreedMemory(context, app.label);
                        // A gain of 512 KB, or a negative difference when available memory drops
                        // in the meantime, is under 1048576 bytes. Such an app is dropped and
                        // never added.
                        if (msz < 1024 * 1024) { // less than 1 MB freed is ignored
                            if (eventCallback != null && (!managePages.contains(app.label))) {
                                eventCallback.onPackageIgnored(app.label);
                                managePages.add(app.label);
                            }
                            continue;
                        }
                        app.lastActiveTime = msz;
                    }
                } else {
                    // Service entries already carry measured memory, so they are only flagged, in
                    // the same way as in the process path.
                    if (isKillCandidate(app)) {
                        app.enabled = false;
                    }
                }
                // Overwrites packageName with the display label for every kept entry.
                loadAppLabel(context, app);
                if(hasCallback) {
                    // managePages is non-null only when the context also implements
                    // BoostEventCallback.
                    if (managePages != null) {
                        managePages.add(app.label);
                    }
                    BoostCallback callback = (BoostCallback) context;
                    callback.addProcessItem(app);
                    if (app.enabled) {
                        totalFreedMemory += app.lastActiveTime;
                        ProcessWeight processWeight = RamSizeUtil.normalizeRamSize(context, totalFreedMemory);
                        callback.updateScanProgress(processWeight.score, processWeight.name);
                    }
                }
                appInfos.add(app);
            }
        }
        return appInfos;
    }

    /**
     * Loads the display label for the package held in label into packageName. An unknown package
     * gets the launcher drawable and its own package name as display text.
     */
    private static void loadAppLabel(Context context, RunningAppInfo appInfo) {
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(appInfo.label, 0);
            String label = info.loadLabel(packageManager).toString();
            appInfo.icon = null;
            appInfo.packageName = label;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.logDebug(TAG, e.getMessage());
            appInfo.icon = context.getResources().getDrawable(R.raw.ic_launcher);
            appInfo.packageName = appInfo.label;
        }
    }

    /**
     * Appends the usage entries to the service list and returns that same mutated list. Duplicates
     * are kept here; getKillableAppsSince drops them.
     */
    public static List<RunningAppInfo> getAllRecentApps(Context context, Long lastActTime) {

        List<RunningAppInfo> recentApps = queryRecentUsageApps(context, lastActTime);
        List<RunningAppInfo> additionalApps = getServiceApps(context);
        LogUtil.logDebug(TAG, "The size of service app=" + additionalApps.size());
        for(RunningAppInfo appInfo: additionalApps) {
            LogUtil.logDebug(TAG,  "service list pid=[" + appInfo.level + "]" + " pkg=[" + appInfo.label + "]"
                    + " uid=[" + appInfo.type + "]" + " process=[" + appInfo.processName + "]");
        }
        additionalApps.addAll(recentApps);

        LogUtil.logDebug(TAG,"The size of new applist=" + additionalApps.size());
        return additionalApps;
    }

    public static List<RunningAppInfo> getRecentUsageApps(Context context) {
        // Null selects the default 24-hour window.
        return queryRecentUsageApps(context, null);
    }

    @TargetApi(21)
    public static List<RunningAppInfo> queryRecentUsageApps(Context context, Long lastUpdateTime) {
        whitelist = buildWhitelist(context);

        UsageStatsManager usageStatsManager = (UsageStatsManager)
                context.getSystemService(Context.USAGE_STATS_SERVICE);
        long currentTime = System.currentTimeMillis();
        long beginTime = lastUpdateTime == null ? currentTime - 86400000L : lastUpdateTime;

        LogUtil.logDebug(TAG, "begin =[" + lastUpdateTime +"] current=[" + currentTime + "]");
        List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, beginTime, currentTime);

        String val_str = null;
        PackageManager packageManager = context.getPackageManager();
        List<RunningAppInfo> appInfos = new ArrayList<>();
        for (UsageStats usageStats : usageStatsList) {
            if (!isWhitelisted(usageStats.getPackageName())) {
                if (!isHomeApp(context, usageStats.getPackageName())) {
                    ApplicationInfo applicationInfo = null;
                    try {
                        applicationInfo = packageManager.getApplicationInfo(
                                usageStats.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtil.logDebug(TAG, e.getMessage());
                        continue;
                    }
                    val_str = applicationInfo.loadLabel(packageManager).toString();
                    // pid and uid are passed as -1, since usage stats carry no process.
                    RunningAppInfo appInfo = new RunningAppInfo(usageStats.getPackageName(),
                            -1, -1);
                    appInfo.packageName = val_str;
                    appInfo.label = usageStats.getPackageName();
                    // memorySize holds the last-used timestamp in milliseconds here, not a size.
                    appInfo.memorySize = usageStats.getLastTimeUsed();
                    LogUtil.logInfo(TAG, "[" + usageStats.getPackageName() +
                            "] lastTimeUsed =[" + usageStats.getLastTimeUsed() + "] LastTimeStamp=[" +
                            usageStats.getLastTimeStamp() + "]");
                    appInfos.add(appInfo);
                } else {
                    LogUtil.logInfo(TAG,
                            usageStats.getPackageName() + " is home app.");
                }
            }
        }
        LogUtil.logDebug(TAG, "RctUsageAppList size=" + appInfos.size());

        return appInfos;
    }

    /**
     * Returns the change in availMem in bytes, and kills the package's background processes as a
     * side effect. If the kill throws, it returns 0. For example, before 1200000000 and after
     * 1260000000 gives 60000000, about 57 MB. Other activity between the two readings can make the
     * result zero or negative.
     */
    public static long measureFreedMemory(Context context, String packageName) {
        final ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        long before = 0;
        long after = 0;

        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo);
        before = outInfo.availMem;

        try {
            activityManager.killBackgroundProcesses(packageName);
        } catch (Exception e) {
            LogUtil.logDebug(TAG, "pkg name=[" + packageName + "] msg=" + e.getMessage());
            return 0;
        }
        ActivityManager.MemoryInfo outInfo1 = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(outInfo1);
        after = outInfo1.availMem;

        LogUtil.logDebug(TAG, "[" + packageName + "] avm1 =[" + before
                + "] avm2=[" + after + "]");
        long d1 = after - before;
        LogUtil.logDebug(TAG, "d1=[" + d1 + "] dk=[" + (d1/1024) + "] dm=[" + (d1/(1024 * 1024)) + "]");
        return d1;
    }

    /**
     * Exact match against suggestedPackages; null returns false.
     */
    public static boolean isSuggestedPackage(String pkgName) {
        boolean result = false;
        if(pkgName != null) {

            for(String suggestedPackage: suggestedPackages) {
                if(pkgName.contentEquals(suggestedPackage)) {
                    LogUtil.logDebug(TAG, pkgName + " in the suggestion list");
                    result = true;
                    break;
                }
            }
        } else {
             LogUtil.logDebug(TAG, "Null package name!");
        }
        return result;
    }

    /**
     * Skips packages already seen, uid 1000, whitelisted names, the launcher, uninstalled packages
     * and zero PSS. Each kept entry stores pkgNames, the importance in killCount, the display
     * label in packageName, the package in label and PSS bytes in lastActiveTime. A non-null
     * pkgNames makes getKillableAppsSince treat the entry as already measured.
     */
    private static List<RunningAppInfo> getServiceApps(Context context) {

        whitelist = buildWhitelist(context);

        List<RunningAppInfo> appInfos = new ArrayList<>();

        final ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        final PackageManager packageManager = context.getPackageManager();

        List<ActivityManager.RunningAppProcessInfo> serviceProcesses = listServiceProcesses(context);
        for (ActivityManager.RunningAppProcessInfo appProcess : serviceProcesses) {
            String label = getPackageNameOf(appProcess);
            // Deduplication runs first, so a later process for the same package is ignored even if
            // the first one was kept.
            if (containsPackage(appInfos, label)) {
                continue;
            }
            if (1000 == appProcess.uid) {
                LogUtil.logInfo(TAG, appProcess.processName + " uid is system 1000.");
                continue;
            }
            if (isWhitelisted(label)) {
                continue;
            }
            if (isHomeApp(context, label)) {
                LogUtil.logDebug(TAG, label + " is home app.");
                continue;
            }
            ApplicationInfo applicationInfo;
            try {
                applicationInfo = packageManager.getApplicationInfo(label, 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.logDebug(TAG, e.getMessage());
                continue;
            }
            String val_str = applicationInfo.loadLabel(packageManager).toString();
            int pids[] = new int[]{appProcess.pid};
            long mSize = 1024L * activityManager.getProcessMemoryInfo(pids)[0].getTotalPss();
            if (0 == mSize) {
                LogUtil.logDebug(TAG, label + " memory is 0.");
                continue;
            }
            RunningAppInfo appInfo = new RunningAppInfo(appProcess.processName, appProcess.pid, appProcess.uid);
            appInfo.pkgNames = appProcess.pkgList;
            appInfo.killCount = appProcess.importance;
            appInfo.packageName = val_str;
            appInfo.label = label;
            appInfo.lastActiveTime = mSize;
            appInfos.add(appInfo);
        }
        return appInfos;
    }

    // Get package of process when process and package names are different
    private static String getPackageNameOf(ActivityManager.RunningAppProcessInfo appProcess) {
        String pkgName = appProcess.pkgList[0];
        if(appProcess.processName != null) {
            for (String pkg : appProcess.pkgList) {
                final String procName = appProcess.processName.split(":")[0];
                if (pkg != null && pkg.contentEquals(procName)) {
                    pkgName = pkg;
                    LogUtil.logDebug(TAG, "pkg found=[" + pkg + "]");
                    break;
                }
            }
        }
        return pkgName;
    }

    /**
     * label must be non-null. Compares its exact content against each entry's label; this is a
     * linear scan.
     */
    private static boolean containsPackage(List<RunningAppInfo> appInfos, String label) {
        for (RunningAppInfo info : appInfos) {
            if (label.contentEquals(info.label)) {
                LogUtil.logDebug(TAG, "dup pkg=[" + label + "]");
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches up to 100 running services and keeps the first service for each uid. Each one
     * becomes a process record whose pkgList is every package sharing that uid, so at most one
     * process per uid is represented. Uids with no packages are dropped.
     */
    private static List<ActivityManager.RunningAppProcessInfo> listServiceProcesses(Context context) {

        final ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        final PackageManager packageManager = context.getPackageManager();

        List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager
                .getRunningServices(100);
        LogUtil.logDebug(TAG,"list size =" + runningServiceInfos.size());
        final List<ActivityManager.RunningServiceInfo> runningServiceList =
                new ArrayList();
        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfos) {
            if(!containsUid(runningServiceList, runningServiceInfo)) {
                runningServiceList.add(runningServiceInfo);
            }
        }

        LogUtil.logDebug(TAG,"list size =" + runningServiceList.size());

        List<ActivityManager.RunningAppProcessInfo> appProcesses = new ArrayList<>();
        for(ActivityManager.RunningServiceInfo info: runningServiceList) {
            ActivityManager.RunningAppProcessInfo appProcess = new ActivityManager.RunningAppProcessInfo();
            appProcess.processName = info.process;
            appProcess.pid = info.pid;
            appProcess.uid = info.uid;
            appProcess.pkgList = packageManager.getPackagesForUid(info.uid);

            if(appProcess.pkgList == null) {
                LogUtil.logError(TAG, "No related pkg!! for traverse services");
            } else {
                appProcesses.add(appProcess);
            }
        }

        return  appProcesses;
    }

    /**
     * Linear scan by uid. The whole deduplication is quadratic in the number of services, which is
     * capped at 100.
     */
    private static boolean containsUid(List<ActivityManager.RunningServiceInfo> runningServiceInfos, ActivityManager.RunningServiceInfo info) {
        boolean result = false;
        for(ActivityManager.RunningServiceInfo runningServiceInfo: runningServiceInfos) {
            if(runningServiceInfo.uid == info.uid) {
                result = true;
                break;
            }
        }
        return result;
    }
}
