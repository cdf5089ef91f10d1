/*
 * Gathers battery and per-app power data from the AppInfoServiceHelper singleton and shapes it
 * into chart-ready models, and also keeps a few pieces of power-screen UI state. The usage path
 * runs getForegroundAppsUsageData or getBackgroundAppsUsageData into getPowerUsageApps, which
 * ranks apps by average usage and keeps at most three; then getPowerUsageSlices builds each app's
 * time series, with every point scaled by computePowerPercent. Most data methods return null when
 * the service gives back null or nothing, so callers must check for null. A static bitmap slot and
 * a header image file in the app's files directory hold state between calls.
 */
package com.htc.pitroad.power.helper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.github.mikephil.charting.components.LimitLine;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeType;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.power.db.BatteryInfo;
import com.htc.pitroad.power.model.AppPowerStat;
import com.htc.pitroad.power.model.BatteryLevelPoint;
import com.htc.pitroad.power.model.PowerGroup;
import com.htc.pitroad.power.model.TimedValue;
import com.htc.pitroad.power.object.PowerUsageAverage;
import com.htc.pitroad.power.object.PowerUsageHistory;
import com.htc.pitroad.util.LogUtil;
import com.image.loading.ImageFetcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PowerUtil {
    private static final String LOG_TAG = "[Pw]PowerUtil";

    /**
     * Process-wide slot written by setKeptBitmap, read by getKeptBitmap and cleared by
     * freeKeptBitmap; it holds at most one bitmap, and each set replaces the previous one.
     */
    private static Bitmap sKeepedBitmap = null;

    public static List<BatteryLevelPoint> getBatteryLevelList(long startTime, long endTime) {
        List<BatteryLevelPoint> batteryLevelPointList;

        List<BatteryInfo> batteryInfoList = AppInfoServiceHelper.getInstance().getBatteryInfo(startTime, endTime);
        // Null and empty results both come back as null, so a caller cannot tell "no data" from a
        // failed query.
        if (null == batteryInfoList) {
            LogUtil.logWarning(LOG_TAG, "Can't retreived the battery power data. please check the reason");
            batteryLevelPointList = null;
        } else if (batteryInfoList.size() == 0) {
            LogUtil.logWarning(LOG_TAG, "battery data size=0, Can't retreived any battery power data. please check the reason");
            batteryLevelPointList = null;
        } else {
            LogUtil.logDebug(LOG_TAG, "batteryInfoList list count=[" + batteryInfoList.size() + "]");
            batteryLevelPointList = new ArrayList<>();
            int batteryLevel;
            for (BatteryInfo batteryInfo : batteryInfoList) {
                batteryLevel = batteryInfo.getLevel();
                batteryLevelPointList.add(new BatteryLevelPoint(batteryLevel, batteryInfo.getTime()));
            }

            // Sorts ascending by timestamp so the points can be plotted left to right; equal times
            // compare as 0, and Collections.sort is stable, so equal times keep the service's
            // order.
            Collections.sort(batteryLevelPointList, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByTime((BatteryLevelPoint) o1, (BatteryLevelPoint) o2);
                }

                public int compareByTime(BatteryLevelPoint a, BatteryLevelPoint b) {
                    return a.getTime() > b.getTime() ? 1 : a.getTime() < b.getTime() ? -1 : 0;
                }
            });

            // This pass only logs each sorted point with a readable date and leaves the list
            // unchanged.
            for (BatteryLevelPoint batteryLevelPoint : batteryLevelPointList) {
                long timeInMilis = batteryLevelPoint.getTime();

                LogUtil.logDebug(LOG_TAG, "time=[" + timeInMilis + "] level=[" + batteryLevelPoint.getLevel() + "] "
                        + DateUtils.formatDateTime(timeInMilis));
            }
        }

        return batteryLevelPointList;
    }

    public static PowerGroup getBackgroundAppsUsageData(Context context, long start, long end) {
        LogUtil.logDebug(LOG_TAG, "getBackgroundAppsUsageData+");

        PowerGroup bgGroup;
        // Type 2 is the background usage type, and the same type is passed to getPowerUsageSlices
        // below so that computePowerPercent applies its background scaling to the samples.
        List<AppPowerStat> powerData = getPowerUsageApps(context, 2, start, end);

        if (powerData == null) {
            bgGroup = null;
        } else {
            for (AppPowerStat ps : powerData) {
                // getTotal is the app's average usage, taken from the AppPowerStat constructor in
                // getPowerUsageApps, and it becomes the ratio that multiplies each slice's
                // duration.
                ps.setSamples(getPowerUsageSlices(2, ps.getPackageName(), start, end, ps.getTotal()));
            }
            bgGroup = new PowerGroup("background");
            bgGroup.setApps(powerData);
        }
        return bgGroup;
    }

    /**
     * Returns up to three apps with positive average usage, ordered from highest to lowest, or
     * null if the service has nothing or, for type 1, no OFA app qualifies. The list can also come
     * back empty rather than null, for example when the top entry has zero usage or none of the
     * packages are installed.
     */
    private static List<AppPowerStat> getPowerUsageApps(Context context, int type, long start, long end) {
        LogUtil.logDebug(LOG_TAG, "getPowerUsageApps+  type=[" + type + "]");
        List<AppPowerStat> powerUsageApps;
        List<PowerUsageAverage> powerUsageAverages = AppInfoServiceHelper.getInstance()
                .getPowerUsageAverage(type, start, end);

        if (powerUsageAverages == null) {
            LogUtil.logWarning(LOG_TAG, "Can't retreived the app usage average data. please check the reason");
            powerUsageApps = null;
        } else {
            LogUtil.logDebug(LOG_TAG, "type=[" + type + "] and powerUsageAverages size=[" + powerUsageAverages.size() + "]");

            if (powerUsageAverages.size() == 0) {
                LogUtil.logWarning(LOG_TAG, "app usage average data size=0, please check the reason");
                powerUsageApps = null;
            } else {
                // Only type 1 filters by the OFA list, and a missing or empty OFA list ends the
                // call with null before any sorting happens.
                if (type == 1) {
                    List<AppOptInfo> ofaList = OfaUtils.getOfaList(context);
                    if ((null != ofaList) && (!ofaList.isEmpty())) {
                        // keep only the OFA apps that have some power usage

                        for (Iterator<PowerUsageAverage> iterator = powerUsageAverages.iterator(); iterator.hasNext();) {
                            PowerUsageAverage usage = iterator.next();
                            // Keeps the entry only when its usage is above zero and its package is
                            // in the OFA list; every other entry is removed through the iterator,
                            // which is the safe way to delete while iterating.
                            if (!(usage.getAverageUsage() <= 0) && (isAppInOfaList(usage.getPackageName(), ofaList))) {
                                continue;
                            }

                            iterator.remove();
                        }
                        if (powerUsageAverages.size() == 0) {
                            LogUtil.logWarning(LOG_TAG, "app usage average data size=0 after removed the app which didn't belong OFA, please check the reason");
                            return  null;
                        }
                    } else {
                        LogUtil.logWarning(LOG_TAG, "There is not any ofa app in the device, please check the reason");
                        return null;
                    }
                }

                // Sorts descending by average usage despite the helper's name, so the highest
                // consumers come first and the loop below can stop at the first entry that is not
                // positive.
                Collections.sort(powerUsageAverages, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByTime((PowerUsageAverage) o1, (PowerUsageAverage) o2);
                    }

                    public int compareByTime(PowerUsageAverage a, PowerUsageAverage b) {
                        return a.getAverageUsage() > b.getAverageUsage() ? -1 : a.getAverageUsage() < b.getAverageUsage() ? 1 : 0;
                    }
                });

                PackageManager manager = context.getPackageManager();
                powerUsageApps = new ArrayList<AppPowerStat>();
                int count = 0;
                for (int i = 0; i < powerUsageAverages.size(); i++) {
                    PowerUsageAverage usage = powerUsageAverages.get(i);
                    // Because the list is sorted in descending order, once one entry is zero or
                    // negative all later entries are too, so breaking here skips the rest.
                    if (usage.getAverageUsage() <= 0) {
                        break;
                    }
                    AppPowerStat app = new AppPowerStat(usage.getPackageName(), usage.getAverageUsage());
                    try {
                        app.setLabel(manager.getApplicationInfo(usage.getPackageName(), 0)
                                .loadLabel(manager).toString());
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtil.logError(LOG_TAG, "Not found related package !!!");
                        // An uninstalled package is skipped without raising count, so a
                        // lower-ranked app can still fill one of the three slots. Example: usages
                        // 9, 7, 5, 3 where the 7 package is missing gives the apps with 9, 5 and
                        // 3.
                        continue;
                    }
                    powerUsageApps.add(app);
                    count++;
                    // only the top three apps are kept
                    if (3 == count) {
                        break;
                    }
                }
            }
        }
        return powerUsageApps;
    }

    /**
     * Linear scan matching on exact package name; a null list returns false.
     */
    private static boolean isAppInOfaList(String pkg, List<AppOptInfo> ofaList) {
        LogUtil.logDebug(LOG_TAG, "isAppInOFAList+  pkg=[" + pkg + "]");

        if (null != ofaList) {
            for (AppOptInfo ofaApp : ofaList) {
                if (ofaApp.getPkgName().equals(pkg)) {
                    return true;
                }
            }

            LogUtil.logDebug(LOG_TAG, "isAppInOFAList-  pkg=[" + pkg + "]" + " is not in OFA list");
        }

        return false;
    }

    /**
     * Turns one package's usage history into time-ordered points whose value is a battery
     * percentage. Each point is built from the entry's timestamp and duration, and then its value
     * field is replaced with computePowerPercent of that duration times ratio.
     */
    private static List<TimedValue> getPowerUsageSlices(int type, String pkgName, long start, long end, double ratio) {
        LogUtil.logDebug(LOG_TAG, "pkg=[" + pkgName + "]" + "  mAH=[" + ratio + "] start=[" + start + "] end=[" + end + "]");

        List<PowerUsageHistory> powerUsageList = AppInfoServiceHelper.getInstance().getPowerUsageHistory(type, pkgName, start, end);
        LogUtil.logDebug(LOG_TAG, "pkg power usageList count=[" + powerUsageList.size() + "]");

        // Sorts ascending by timestamp so the samples run forward in time, matching the order of
        // getBatteryLevelList.
        Collections.sort(powerUsageList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByTimestamp((PowerUsageHistory) o1, (PowerUsageHistory) o2);
            }

            public int compareByTimestamp(PowerUsageHistory a, PowerUsageHistory b) {
                return a.getTimestamp() > b.getTimestamp() ? 1 : a.getTimestamp() < b.getTimestamp() ? -1 : 0;
            }
        });

        List<TimedValue> valueList = new ArrayList<>();

        for (PowerUsageHistory powerUsage : powerUsageList) {

            TimedValue value = new TimedValue(powerUsage.getTimestamp(), powerUsage.getUsageDuration());
            value.value = computePowerPercent(type, ratio, powerUsage.getUsageDuration());
            valueList.add(value);
        }

        return valueList;
    }

    public static PowerGroup getForegroundAppsUsageData(Context context, long start, long end) {
        LogUtil.logDebug(LOG_TAG, "getForegroundAppsUsageData+");
        PowerGroup fgGroup;
        // Type 1 applies the OFA filter inside getPowerUsageApps, so this group only ever holds
        // OFA apps with positive usage.
        List<AppPowerStat> powerData = getPowerUsageApps(context, 1, start, end);

        if (powerData == null) {
            fgGroup = null;
        } else {
            for (AppPowerStat at : powerData) {
                at.setSamples(getPowerUsageSlices(1, at.getPackageName(), start, end, at.getTotal()));
            }
            fgGroup = new PowerGroup("foreground");
            fgGroup.setApps(powerData);
        }

        return fgGroup;
    }

    /**
     * Returns the share of getBatteryUsage that totalTime times ratio represents, as a percent, or
     * 0 when that total is not positive. Example: totalTime 60, ratio 0.5, total 3000 gives 30 /
     * 3000 = 0.01, so 1.0 percent, or 0.1 for type 2.
     */
    public static float computePowerPercent(int type, double ratio, int totalTime) {
        float power_percent = 0;
        LogUtil.logDebug(LOG_TAG, "computePowerPercent+ type=[" + type + "]" + " mah=[" + ratio + "]" + " duration=[" + totalTime
                + "]");

        float total_power = AppInfoServiceHelper.getInstance().getBatteryUsage();
        LogUtil.logDebug(LOG_TAG, "total_power=[" + total_power + "]");

        if (total_power <= 0) {
            LogUtil.logWarning(LOG_TAG, "can't find the battery capacity!!! Please check reason why");
        } else {
            // Since ratio is a double, the product is computed in double, so a large int duration
            // cannot overflow here; the narrowing to float only happens after the division.
            float number = (float) ((totalTime * ratio) / total_power);
            power_percent = number * 100;

            // background usage is scaled down to a tenth
            if (type == 2) {
                power_percent = (float) (power_percent * ((float) 1E-1));
            }
        }

        return power_percent;
    }

    public static PowerGroup getCloudComputingApps(Context context) {
        LogUtil.logDebug(LOG_TAG, "getCloudComputingApps+");
        PowerGroup ccma;
        // Each entry carries a usage of 0.0, because only the package list is fetched for this
        // group, with no usage figures.
        List<AppPowerStat> packageDataList = getCloudComputingPackages(context);

        if (packageDataList == null) {
            ccma = null;
        } else {
            ccma = new PowerGroup("cloud");
            ccma.setApps(packageDataList);
        }

        return ccma;
    }

    public static List<AppPowerStat> getCloudComputingPackages(Context context) {
        List<AppPowerStat> cloudAppList;
        // Package type 4 is the list this method treats as the cloud computing set; a null result
        // is passed back to the caller as null, while an empty list gives an empty, non-null
        // result.
        List<String> packageList = AppInfoServiceHelper.getInstance().getAppPackages(4);

        if (packageList == null) {
            LogUtil.logWarning(LOG_TAG, "Can't retreived the package list the could computing. please check the reason");
            cloudAppList = null;
        } else {
            LogUtil.logDebug(LOG_TAG, "package list size=[" + packageList.size() + "]");

            PackageManager manager = context.getPackageManager();
            cloudAppList = new ArrayList<>();
            for (int i = 0; i < packageList.size(); i++) {
                String pkgName = packageList.get(i);
                AppPowerStat app = new AppPowerStat(pkgName, 0.0);
                try {
                    app.setLabel(manager.getApplicationInfo(pkgName, 0).loadLabel(manager).toString());
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.logError(LOG_TAG, "Not found related package !!!");
                    // Uninstalled packages are skipped, so the result can be shorter than the
                    // service's list.
                    continue;
                }
                cloudAppList.add(app);
            }
        }
        return cloudAppList;
    }

    /**
     * On screens of 400 dpi or more, the line width is set to 4 divided by the density scale
     * (densityDpi / 160). Example: 480 dpi gives scale 3 and width about 1.33; below 400 dpi the
     * line keeps its current width.
     */
    public static void adjustChartScale(LimitLine xAxis, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int dp = (int) metrics.densityDpi;

        if (dp >= 400) {
            xAxis.setLineWidth(4f / (dp / (float) DisplayMetrics.DENSITY_DEFAULT));
        }
    }

    /**
     * Returns a group with an empty, non-null app list, so callers can draw an empty section
     * without any null checks.
     */
    public static PowerGroup generateDummyGroup() {
        LogUtil.logDebug(LOG_TAG, "generateDummyGroud+");

        PowerGroup appGroup = new PowerGroup("Dummy");
        appGroup.setApps(new ArrayList<AppPowerStat>());

        return appGroup;
    }

    /**
     * Adds up the extra minutes that PowerOptimizerUtils estimates for each enabled app in tops,
     * using the OFA, OBA or cloud calculation chosen by type 1, 2 or 3; any other type adds 0 for
     * every app.
     */
    public static int getSavingTime(int type, List<AppPowerStat> tops, long start, long end) {
        LogUtil.logDebug(LOG_TAG, "getSavingTime+  type=[" + type + "]" + " start=[" + start + "] end=[" + end + "]");

        int totalMinute = 0;
        int minute;
        for (AppPowerStat ap : tops) {

            // Apps the user has unchecked add nothing to the total, so the figure shown reflects
            // only the apps that are selected.
            if (!ap.isEnabled()) {
                LogUtil.logDebug(LOG_TAG, "[getSavingTime] app=[" + ap.getPackageName() + "] check=[" + ap.isEnabled() + "]");
                continue;
            }

            switch (type) {
                case 1:
                    minute = PowerOptimizerUtils.calculateOFAExtendTime(ap.getPackageName(), start, end);
                    break;
                case 2:
                    minute = PowerOptimizerUtils.calculateOBAExtendTime(ap.getPackageName(), start, end);
                    break;
                case 3:
                    minute = PowerOptimizerUtils.calculateCloudExtendTime(ap.getPackageName(), start, end);
                    break;
                default:
                    minute = 0;
            }
            LogUtil.logDebug(LOG_TAG, "pkgname=[" + ap.getPackageName() + "] saving minutes=[" + minute + "]");
            totalMinute = totalMinute + minute;
        }
        return totalMinute;
    }

    public static void setKeptBitmap(Bitmap bitmap) {
        sKeepedBitmap = bitmap;
    }

    /**
     * Returns null if nothing was set or freeKeptBitmap ran after the last set.
     */
    public static Bitmap getKeptBitmap() {
        LogUtil.logDebug(LOG_TAG, "getsKeepedBitmap+ sKeepedBitmap=[" + sKeepedBitmap + "]");
        return sKeepedBitmap;
    }

    public static void freeKeptBitmap() {
        LogUtil.logDebug(LOG_TAG, "freeKeepedBitmap+");
        // Only drops this class's reference to the bitmap; it does not recycle the bitmap, and
        // other holders can keep using it.
        sKeepedBitmap = null;
    }

    public static void clearPowerBadge(Context context) {
        int oldCount = BadgeHelper.getBadgeCount(context, BadgeType.POWER);

        // The badge is only written when it shows a positive count, which avoids a redundant write
        // when it is already clear.
        if (oldCount > 0) {
             LogUtil.logDebug(LOG_TAG, "Clear Power Badge count");
            BadgeHelper.setBadgeCount(context, BadgeType.POWER, 0);
        }
    }

    /**
     * The user has opened the recommendation, so the tip that promotes it on the optimizer screen
     * is not shown again.
     */
    public static void markRecommendationShown(Activity activity) {
        LogUtil.logDebug(LOG_TAG, "markRecommendationShown+");
        PowerDialogHelper.getInstance().markTipDismissed(activity.getApplicationContext());
    }

    /**
     * The recommendation the power badge announced has been opened, so the badge is cleared.
     */
    public static void updateRecommendationState(Activity activity) {
        LogUtil.logDebug(LOG_TAG, "updateRecommendationState+");
        clearPowerBadge(activity);
    }

    /**
     * Writes the bitmap as a PNG at quality 100 to the fixed file "headerImg" in the app's files
     * directory, replacing any earlier copy; setHeaderImage reads it and deleteHeaderImage removes
     * it from the same path. The result is true whenever no exception is thrown, without checking
     * the boolean that compress returns.
     */
    public static boolean saveHeaderImage(Context context, Bitmap bitmap) {
        LogUtil.logDebug(LOG_TAG, "saveHeaderImage+");
        FileOutputStream fos = null;
        boolean bSuccess = false;
        try {
            File file = new File(context.getApplicationContext().getFilesDir() + File.separator
                                                + "headerImg");
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            bSuccess = true;
        } catch (Exception e) {
            LogUtil.logDebug(LOG_TAG, e.getMessage(), e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ex) {
                LogUtil.logWarning(LOG_TAG, ex.getMessage());
            }
        }

        LogUtil.logDebug(LOG_TAG, "saveHeaderImage- bSuccess=[" + bSuccess + "]");
        return bSuccess;
    }

    public static void setHeaderImage(Activity activity, ImageView imageView) {
        LogUtil.logDebug(LOG_TAG, "setImageBitmap+");
        File headerImgFile = new File(activity.getApplicationContext().getFilesDir() + File.separator
                                        + "headerImg");
        // When the file is missing the ImageView is left untouched, so it keeps whatever image it
        // already had.
        if (!headerImgFile.exists()) {
            LogUtil.logWarning(LOG_TAG, "headerImg image file does not exist!!!");
        } else {
            // currentThreadTimeMillis counts this thread's CPU time, not wall time, so the logged
            // figure leaves out any waiting done inside the load call.
            long start = SystemClock.currentThreadTimeMillis();
            ImageFetcher.from(activity).load(headerImgFile).into(imageView);
            long end = SystemClock.currentThreadTimeMillis();
            LogUtil.logDebug(LOG_TAG, "setImageBitmap, it take [" + (end - start) + "]");
        }
    }

    public static void deleteHeaderImage(Context context) {
        File headerImgFile = new File(context.getApplicationContext().getFilesDir() + File.separator
                                        + "headerImg");

        // Deleting only when the file exists keeps a missing file from being logged as a failure.
        if (headerImgFile.exists()) {
            boolean bSucces = headerImgFile.delete();
            if (!bSucces) {
                LogUtil.logWarning(LOG_TAG, "headerImg deleted failure!!!");
            }
        }
    }

    public static void setPowerNotificationTriggerCount(Context context, int count) {
        LogUtil.logDebug(LOG_TAG, "setPowerNotificationTriggerCount+  value=[" + count + "]");

        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content");
        uriBuilder.authority("com.htc.pitroad.settings.SettingsProvider.authority");
        uriBuilder.appendPath("set_preference");
        Uri settingUpdateUri = uriBuilder.build();

        ContentValues updateValues = new ContentValues();
        updateValues.put("STOP_POWER_NOTIFY_COUNT", count);

        try {
            context.getContentResolver().update(settingUpdateUri, updateValues, null, null);
        } catch (Exception e) {
            LogUtil.logDebug(LOG_TAG, "[setPowerNotificationTriggerCount] update fail." + e.getMessage(), e);
        }
    }
}
