/*
 * Gathers the apps the power optimizer can act on from three sources (OBA saving apps, OFA apps
 * when the device supports it, and cloud packages) and merges them into one PowerPolicy per
 * package, setting one flag per source. It also estimates, in minutes, how much each source could
 * extend battery life from usage history, formats battery time, builds the applied-status text,
 * and pushes setting changes through AppInfoServiceHelper on background threads. All members are
 * static and keep no state between calls; the three trigger methods and the extend-time methods
 * rely on getAppOpt to read the current per-package status.
 */
package com.htc.pitroad.power.helper;

import android.content.Context;
import android.text.format.Formatter;

import com.htc.pitroad.R;
import com.htc.pitroad.autostart.model.SavingApp;
import com.htc.pitroad.autostart.util.AutoStartUtils;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.power.model.PowerPolicy;
import com.htc.pitroad.power.object.PowerOptStatus;
import com.htc.pitroad.power.object.PowerUsageHistory;
import com.htc.pitroad.util.HspBridge;
import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class PowerOptimizerUtils {

    private enum PowerSource {
        OBA,

        OFA,

        CLOUD
    }

    /**
     * Merge all sources of available app list.
     */
    public static List<PowerPolicy> getPowerAppsList(final Context context) {
        // Keyed by package name, so a package listed by several sources ends up as one PowerPolicy
        // with several flags set, and the final list comes out in ascending package-name order.
        final TreeMap<String,PowerPolicy> appsMap = new TreeMap<>();

        //Get OBA app list
        List<SavingApp> obaAppsList = AutoStartUtils.getSavingApps(context);
        for(SavingApp app: obaAppsList) {
            addAppSource(PowerSource.OBA, app.packageName, appsMap);
            LogUtil.logDebug("PowerOptimizerUtils", "[getPowerAppsList] OBA:" + app.packageName);
        }

        //Get OFA app list
        if(OfaUtils.isDeviceSupported(context)) {
            List<AppOptInfo> optAppsList = OfaUtils.getOfaList(context);
            for(AppOptInfo app: optAppsList) {
                addAppSource(PowerSource.OFA, app.getPkgName(), appsMap);
                LogUtil.logDebug("PowerOptimizerUtils", "[getPowerAppsList] OFA:" + app.getPkgName());
            }
        }else {
            LogUtil.logDebug("PowerOptimizerUtils", "[getPowerAppsList] device not support OFA");
        }

        //Get Cloud App
        try {
            // Any exception while reading the cloud list is caught below, so cloud apps are
            // dropped without affecting the OBA and OFA entries already in the map.
            List<String> cloudPkgs = AppInfoServiceHelper.getInstance().getAppPackages(2);
            if(cloudPkgs != null) {
                final int size = cloudPkgs.size();
                LogUtil.logDebug("PowerOptimizerUtils", "[getPowerAppsList] cloudPkgs size=[" + size + "], data=[" + cloudPkgs + "]");
            }
            for (String pkgName : cloudPkgs) {
                addAppSource(PowerSource.CLOUD, pkgName, appsMap);
            }
        }catch (Exception e) {
            LogUtil.logException("PowerOptimizerUtils", e.getMessage(), e);
        }

        List<PowerPolicy> appsList  = new ArrayList<>();
        // Either branch yields a fresh list; an empty map simply returns the empty list made just
        // above, never null.
        if(appsMap.values().size() > 0)
            appsList = new ArrayList( appsMap.values() );

        LogUtil.logDebug("PowerOptimizerUtils", "[getPowerAppsList] The size of the appsList" + " =[" + appsList.size() + "]");
        return appsList;
    }

    private static void addAppSource(final PowerSource type, final String pkgName, TreeMap<String, PowerPolicy> appsMap) {
        // Reuses the entry an earlier source created, so for example a package listed by both OBA
        // and CLOUD ends with autoKill and locked both true.
        PowerPolicy app = (PowerPolicy) appsMap.get(pkgName);
        if(app == null) {
            app = new PowerPolicy(pkgName);
        }

        switch(type) {
            case OBA:
                app.autoKill = true;
                break;
            case OFA:
                app.notify = true;
                break;
            case CLOUD:
                app.locked = true;
                break;
        }

        // The put is needed for a newly created policy; for an existing one it only replaces the
        // same object under the same key.
        appsMap.put(pkgName, app);
    }

    /**
     * Returns an ApplyState ordinal, not the enum. A policy counts as applied when its OBA pair
     * (whitelisted and autoKill) or its OFA pair (forced and notify) is set, or when hits is
     * exactly 1; the checks run in that order and the first match wins.
     */
    public static int getAppStatus(PowerPolicy policy) {
        int result = PowerPolicy.ApplyState.UNAPPLIED.ordinal();
        if(policy.whitelisted && policy.autoKill) { //OBA
            result = PowerPolicy.ApplyState.APPLIED.ordinal();
        }else if(policy.forced && policy.notify) { //OFA
            result = PowerPolicy.ApplyState.APPLIED.ordinal();
        }else if(policy.hits == 1) { //Cloud
            result = PowerPolicy.ApplyState.APPLIED.ordinal();
        }

        return result;
    }

    public static void sortAppsByName(List<PowerPolicy> apps) {
        // Raw Comparator, so each element is cast to PowerPolicy and ordered by description
        // ignoring case, giving an alphabetical list for display.
        Collections.sort(apps, new Comparator() {
            @Override
            public int compare(final Object o, final Object o1) {
                return compareNames((PowerPolicy) o, (PowerPolicy) o1);
            }

            public int compareNames(PowerPolicy o1, PowerPolicy o2) {
                return o1.description.compareToIgnoreCase(o2.description);
            }
        });
    }

    /**
     * Returns the sum of extending times of all applied apps.
     * @param appliedMap all apps appliedMap list, which related to App and its state. The structure is as,
     *                  {<ApplyState.APPLIED.ordinal, app list of applied>,
     *                   <ApplyState.UNAPPLIED.ordinal, app list of unapplied>}.
     * @return result the sum of extending times of all applied apps
     */
    public static int sumAppliedExtendTime(TreeMap<Integer, List<PowerPolicy>> appliedMap) {
        // Adds up the wakeups field of every policy under the APPLIED ordinal key; a null map, a
        // missing key or an empty list all give 0.
        int result = 0;

        if (null != appliedMap) {
            List<PowerPolicy> appliedList = appliedMap.get(PowerPolicy.ApplyState.APPLIED.ordinal());

            if (null != appliedList && appliedList.size() > 0) {
                for (PowerPolicy app : appliedList) {
                    result += app.wakeups;
                }
            }
        }

        return result;
    }

    /**
     * Asks HspBridge for the remaining battery time with mode 3; if the call throws, the exception
     * is logged and 0 is returned.
     */
    public static long getBatteryRemainingTime(final Context ctx) {
        LogUtil.logDebug("PowerOptimizerUtils", "getBatteryRemainingTime+");
        long time = 0;
        try {
            time = HspBridge.getInstance().getBatteryTimeRemaining(ctx, 3);
            LogUtil.logDebug("PowerOptimizerUtils", "[getBatteryRemainingTime]+++ state:3, time:" + time);
        } catch (Exception e) {
            LogUtil.logException("PowerOptimizerUtils", e.getMessage(), e);
        }
        return time;
    }

    /**
     * Converts milliseconds to a short elapsed-time string. Returns null when btime is -1, and
     * also when the formatter method cannot be found or invoked.
     */
    public static String formatBatteryTime(final Context ctx, long btime) {
        String batteryTime = null;

        if(btime != -1) {
            try {
                Class<?> FormatterClass = Formatter.class;
                // Looked up by reflection, so a platform without this method lands in the
                // NoSuchMethodException branch and the result stays null instead of failing.
                Method formatShortElapsedTime = FormatterClass.getMethod("formatShortElapsedTime", Context.class, long.class);
                // Integer division drops the sub-second part, for example 5,400,999 ms becomes
                // 5,400 s.
                batteryTime = (String) formatShortElapsedTime.invoke(null, ctx, btime / 1000); // ms -> s
            } catch (NoSuchMethodException e) {
                LogUtil.logDebug("PowerOptimizerUtils", "NoSuchMethodException of formatShortElapsedTime.");
            } catch (Exception e) {
                LogUtil.logException("PowerOptimizerUtils", "Invoke formatShortElapsedTime failed.", e);
            }
            LogUtil.logDebug("PowerOptimizerUtils", "[batteryTime2String]+++" + batteryTime);
        }
        return batteryTime;
    }

    /**
     * Estimates OBA savings from background usage history (query type 2): daily background time
     * squared, scaled by the app's average background power and divided by total battery capacity.
     * Returns 0 when no history list is returned.
     */
    public static int calculateOBAExtendTime(final String pkgName, final long startTimeStamp, final long endTimeStamp) {
        LogUtil.logDebug("PowerOptimizerUtils", "[calculateOBAExtendTime]pkgName:" + pkgName);

        int extend_min = 0;
        double average_num = 0.0d;

        List<PowerUsageHistory> result_oba = AppInfoServiceHelper.getInstance().getPowerUsageHistory(2, pkgName, startTimeStamp, endTimeStamp);

        if(result_oba == null) {
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOBAExtendTime]result_oba null");
        }else {
            //usage background time
            long backgroundTime_milliseconds = 0L;
            double extend_milliseconds = 0.0f;
            double oba_sum_milliseconds = 0.0f;
            double avg_power_ms_mAh = 0.0d;
            double battery_mAh = 0.0d;
            for(PowerUsageHistory history: result_oba) {
                backgroundTime_milliseconds += history.getUsageDuration();
            }
            oba_sum_milliseconds = backgroundTime_milliseconds;
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOBAExtendTime]oba_sum_milliseconds:" + backgroundTime_milliseconds);

            avg_power_ms_mAh = PowerOptimizerUtils.getAvgBackgroundPower(pkgName);
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOBAExtendTime]oba_avg_ms_mAh:" + avg_power_ms_mAh);

            //total battery capacity
            battery_mAh = AppInfoServiceHelper.getInstance().getBatteryUsage();
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOBAExtendTime]battery_mAh:" + battery_mAh);

            //number of whole days in the range, at least one
            final long MILLISECONDS_OF_ONE_DAY = 86400000L;
            // The long division already floors to whole days and the max keeps at least one day: a
            // 3.5-day range gives 3, a 6-hour range or a negative range gives 1, so the divisor is
            // never zero.
            average_num = Math.floor(Math.max(1L, (endTimeStamp - startTimeStamp) / MILLISECONDS_OF_ONE_DAY));
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOBAExtendTime]average_num:" + average_num);

            // With daily usage d = sum/days, the result is avg * d / battery * d. For example avg
            // 1, battery 3000 and 1,200,000 ms over 2 days give d = 600,000, then 600,000 / 3000 =
            // 200, times 600,000 = 120,000,000 ms, which toMinutes turns into 2000 minutes.
            extend_milliseconds = ((avg_power_ms_mAh * (oba_sum_milliseconds/average_num)) / battery_mAh) * (oba_sum_milliseconds/average_num);
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOBAExtendTime]oba_extend_milliseconds:" + extend_milliseconds);

            extend_min = PowerOptimizerUtils.toMinutes(extend_milliseconds);

            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOBAExtendTime]oba mins:" + extend_min);
        }

        return extend_min;
    }

    /**
     * Estimates OFA savings from foreground usage history (query type 1) as the average daily
     * foreground time divided by a fixed factor of 9. Returns 0 when no history list is returned.
     */
    public static int calculateOFAExtendTime(final String pkgName, final long startTimeStamp, final long endTimeStamp) {
        LogUtil.logDebug("PowerOptimizerUtils", "[calculateOFAExtendTime]pkgName:" + pkgName);

        int extend_min = 0;
        double average_num = 0.0d;

        final float OFA_PRESUMED_PERFORMANCE = 9.0f;

        List<PowerUsageHistory> result_ofa = AppInfoServiceHelper.getInstance().getPowerUsageHistory(1, pkgName, startTimeStamp, endTimeStamp);

        if(result_ofa == null) {
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOFAExtendTime]result_ofa null");
        }else {
            //usage foreground time
            long foregroundTime_milliseconds = 0L;
            double extend_milliseconds = 0.0f;
            double ofa_sum_milliseconds = 0.0f;

            for(PowerUsageHistory history: result_ofa) {
                foregroundTime_milliseconds += history.getUsageDuration();
            }
            ofa_sum_milliseconds = foregroundTime_milliseconds;
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOFAExtendTime]ofa_sum_milliseconds:" + foregroundTime_milliseconds);

            //number of whole days in the range, at least one
            final long MILLISECONDS_OF_ONE_DAY = 86400000L;
            average_num = Math.floor(Math.max(1L, (endTimeStamp - startTimeStamp) / MILLISECONDS_OF_ONE_DAY));
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOFAExtendTime]average_num:" + average_num);
            // For example 5,400,000 ms of foreground use over a 3-day range gives 1,800,000 ms a
            // day, divided by 9 is 200,000 ms, which toMinutes reports as 3 minutes.
            extend_milliseconds = 1.0f * (ofa_sum_milliseconds/average_num) / OFA_PRESUMED_PERFORMANCE;
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOFAExtendTime]ofa_extend_milliseconds:" + extend_milliseconds);

            extend_min = PowerOptimizerUtils.toMinutes(extend_milliseconds);

            LogUtil.logDebug("PowerOptimizerUtils", "[calculateOFAExtendTime]ofa mins:" + extend_min);
        }

        return extend_min;
    }

    /**
     * Uses the same foreground history query (type 1) and the same formula as
     * calculateOFAExtendTime with its own factor of 9, so for the same package and range the two
     * methods currently return the same minutes.
     */
    public static int calculateCloudExtendTime(final String pkgName, final long startTimeStamp, final long endTimeStamp) {
        LogUtil.logDebug("PowerOptimizerUtils", "[calculateCloudExtendTime]pkgName:" + pkgName);

        int extend_min = 0;
        double average_num = 0.0d;

        final float CLOUD_PRESUMED_PERFORMANCE = 9.0f;
        List<PowerUsageHistory> result_ofa = AppInfoServiceHelper.getInstance().getPowerUsageHistory(1, pkgName, startTimeStamp, endTimeStamp);

        if(result_ofa == null) {
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateCloudExtendTime]result_ofa null");
        }else {
            //usage foreground time
            long foregroundTime_milliseconds = 0L;
            double extend_milliseconds = 0.0f;
            double cloud_sum_milliseconds = 0.0f;

            for(PowerUsageHistory history: result_ofa) {
                foregroundTime_milliseconds += history.getUsageDuration();
            }
            cloud_sum_milliseconds = foregroundTime_milliseconds;

            //number of whole days in the range, at least one
            final long MILLISECONDS_OF_ONE_DAY = 86400000L;
            average_num = Math.floor(Math.max(1L, (endTimeStamp - startTimeStamp) / MILLISECONDS_OF_ONE_DAY));
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateCloudExtendTime]average_num:" + average_num);
            extend_milliseconds = 1.0f * (cloud_sum_milliseconds/average_num) / CLOUD_PRESUMED_PERFORMANCE;
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateCloudExtendTime]cloud_extend_milliseconds:" + extend_milliseconds);
            extend_min = PowerOptimizerUtils.toMinutes(extend_milliseconds);
            LogUtil.logDebug("PowerOptimizerUtils", "[calculateCloudExtendTime]cloud mins:" + extend_min);
        }
        return extend_min;
    }

    /**
     * Takes the end level of the package's PowerOptStatus as the average background power; a null
     * package or no matching status gives 0, which makes the OBA estimate 0 minutes.
     */
    private static double getAvgBackgroundPower(final String pkgName) {
        LogUtil.logDebug("PowerOptimizerUtils", "[getAvgBackgroundPower] pkgName:" + pkgName);

        double avgBackgroundPower = 0.0f;

        if(pkgName != null) {
            PowerOptStatus status = PowerOptimizerUtils.getAppOpt(pkgName);
            if(status != null) {
                avgBackgroundPower = (double) status.getEndLevel();
            }

            LogUtil.logDebug("PowerOptimizerUtils", "[getAvgBackgroundPower] avgPower:" + avgBackgroundPower);
        }

        return avgBackgroundPower;
    }

    /**
     * Queries the status service with a one-element package list and returns the first entry whose
     * package name matches ignoring case. Returns null for a null package, a null or empty result,
     * or no match.
     */
    private static PowerOptStatus getAppOpt(final String pkgName) {
        PowerOptStatus matchItem = null;

        if(pkgName == null)
            return matchItem;

        ArrayList<String> queryPkgs = new ArrayList<String>();
        queryPkgs.add(pkgName);

        List<PowerOptStatus> statusList = AppInfoServiceHelper.getInstance().getPowerOptStatus(queryPkgs);
        LogUtil.logDebug("PowerOptimizerUtils", "[getAppOpt] status:" + statusList);

        if(statusList != null && statusList.size() >= 1) {
            for(PowerOptStatus oneStatus: statusList) {
                if(oneStatus.getPackageName() != null && pkgName.equalsIgnoreCase(oneStatus.getPackageName())) {
                    matchItem = oneStatus;
                    break;
                }
            }
        }

        if(matchItem == null) {
            LogUtil.logWarning("PowerOptimizerUtils", "[getAppOpt] no match package");
        }

        return matchItem;
    }

    /**
     * Truncates toward whole minutes but rounds any positive amount under one minute up to 1; zero
     * or negative input gives 0. For example 30,000 ms gives 1, 150,000 ms gives 2 and 59,999 ms
     * gives 1.
     */
    public static int toMinutes(double milliseconds) {
        final int MILLISECONDS_PER_MINUTE = 60 * 1000;

        int minutes = 0;

        if(milliseconds <= 0) {
            minutes = 0;
        }else {
            // The double is cast to int before dividing, so the fractional milliseconds are
            // dropped first; the integer division then discards the remainder.
            minutes = (int)(milliseconds) / MILLISECONDS_PER_MINUTE;
            //covert 0m30s to 1m
            if(minutes == 0) minutes = 1;
        }

        return minutes;
    }

    /**
     * Runs on a new thread because getAppOpt and the setting call go through the service helper.
     * The OBA setting is written only when either the suggested flag or the state type differs
     * from the stored status; if no status is found, only an error is logged.
     */
    public static void triggerOBA(final String pkgName, final boolean enabled, final int type) {
        LogUtil.logDebug("PowerOptimizerUtils", "triggerOBA+");
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerOptStatus status = PowerOptimizerUtils.getAppOpt(pkgName);
                if(status != null) {
                    int oldType = status.getState();
                    boolean oldState = status.isSuggested();
                    if(oldState == enabled && oldType == type) {
                        LogUtil.logDebug("PowerOptimizerUtils", "[triggerOBA] no changed");
                    }else {
                        LogUtil.logDebug("PowerOptimizerUtils", "[triggerOBA] OBA enable:" + enabled + ", OBA type:" + type);
                        AppInfoServiceHelper.getInstance().setAppPowerSetting(pkgName, enabled, type);
                    }
                }else {
                    LogUtil.logError("PowerOptimizerUtils", "[triggerOBA] get data from db failed");
                }
            }
        }).start();
    }

    /**
     * On a new thread, compares the stored enabled flag with the requested one and only on a
     * difference updates both the OFA setting through OfaUtils and game tuning through the service
     * helper, in that order.
     */
    public static void triggerOFA(final Context ctx, final String pkgName, final boolean enabled) {
        LogUtil.logDebug("PowerOptimizerUtils", "triggerOFA+");
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerOptStatus status = PowerOptimizerUtils.getAppOpt(pkgName);
                if(status != null) {
                    if(status.isEnabled()!= enabled) {
                        LogUtil.logDebug("PowerOptimizerUtils", "[triggerOFA] OFA isEnable:" + enabled);
                        OfaUtils.setOfa(ctx, pkgName, enabled, true);
                        AppInfoServiceHelper.getInstance().setGameTuningEnabled(pkgName, enabled);
                    }else {
                        LogUtil.logDebug("PowerOptimizerUtils", "[triggerOFA] no changed");
                    }
                }else {
                    LogUtil.logError("PowerOptimizerUtils", "[triggerOFA] get data from db failed");
                }
            }
        }).start();
    }

    /**
     * On a new thread, compares the stored remaining-minutes value with hits; on a difference the
     * app is enabled when hits is 1 or more and disabled for 0 or negative values.
     */
    public static void triggerCloud(final String pkgName, final int hits) {
        LogUtil.logDebug("PowerOptimizerUtils", "triggerCloud+");
        new Thread(new Runnable() {
            @Override
            public void run() {
                PowerOptStatus status = PowerOptimizerUtils.getAppOpt(pkgName);
                if(status != null) {
                    if(status.getRemainingMinutes() != hits) {
                        boolean isEnable = (hits >=1)? true: false;
                        LogUtil.logDebug("PowerOptimizerUtils", "[triggerCloud] Cloud isEnable:" + isEnable);
                        AppInfoServiceHelper.getInstance().setAppEnabled(pkgName, isEnable);
                    }else {
                        LogUtil.logDebug("PowerOptimizerUtils", "[triggerCloud] no changed");
                    }
                }else {
                    LogUtil.logError("PowerOptimizerUtils", "[triggerCloud] get data from db failed");
                }
            }
        }).start();

    }

    /**
     * Collects a label for each source that is both flagged and applied, in the fixed order OBA,
     * OFA, cloud. The first label found uses the uppercase string and any later ones the lowercase
     * string, so for example OFA plus cloud gives the OFA uppercase and cloud lowercase labels.
     */
    public static String buildAppliedStatusText(Context context, PowerPolicy appItem) {
        String statusText = null;
        List<String> appliedAppsList = new ArrayList<>();

        if(appItem.autoKill && appItem.whitelisted)
            if(appliedAppsList.size() == 0) {
                appliedAppsList.add(context.getString(R.string.power_optimizer_oba_uppercase));
            }else if(appliedAppsList.size() > 0) {
                appliedAppsList.add(context.getString(R.string.power_optimizer_oba_lowercase));
            }

        if (appItem.notify && appItem.forced)
            if (appliedAppsList.size() == 0) {
                appliedAppsList.add(context.getString(R.string.power_optimizer_ofa_uppercase));
            } else if (appliedAppsList.size() > 0) {
                appliedAppsList.add(context.getString(R.string.power_optimizer_ofa_lowercase));
            }

        if (appItem.locked && (appItem.hits == 1))
            if (appliedAppsList.size() == 0) {
                appliedAppsList.add(context.getString(R.string.power_optimizer_cloud_uppercase));
            } else if (appliedAppsList.size() > 0) {
                appliedAppsList.add(context.getString(R.string.power_optimizer_cloud_lowercase));
            }

        // Picks the format string by how many labels were collected; with none applied the result
        // stays null, so callers must handle a null status text.
        switch (appliedAppsList.size()) {
            case 1:
                statusText = String.format(context.getString(R.string.power_optimizer_applied_status_one), appliedAppsList.get(0));
                break;
            case 2:
                statusText = String.format(context.getString(R.string.power_optimizer_applied_status_two), appliedAppsList.get(0), appliedAppsList.get(1));
                break;
            case 3:
                statusText = String.format(context.getString(R.string.power_optimizer_applied_status_all), appliedAppsList.get(0), appliedAppsList.get(1), appliedAppsList.get(2));
                break;
            default:
                break;
        }
        return statusText;
    }

    /**
     * Returns true as soon as any policy in the list has wakeups equal to 0, and false for a null
     * list, an empty list, or a list where every value is non-zero.
     */
    public static boolean allExtendTimesZero(List<PowerPolicy> appliedList) {
        boolean result = false;
        if (null != appliedList) {
            for (PowerPolicy app : appliedList) {
                if (app.wakeups == 0) {
                    //found an app whose extend time is 0
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
}
