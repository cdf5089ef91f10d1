/*
 * Tracks network bytes per process, by calendar day, in each ProcessRecord's memoryHistory; slot 0
 * is today and higher slots are earlier days. onCollectUsage reads the UID traffic counters for
 * each record and derives today's usage from a stored baseline. When the day changes, it shifts
 * the history by the days passed and writes the map to the database. At boot, refreshUsageOnBoot
 * realigns the stored rows instead. shiftDayUsage, isDifferentDay and daysBetween supply the
 * calendar arithmetic that both paths share.
 */
package com.htc.pitroad.appminer.usage;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.util.ArrayMap;

import com.htc.pitroad.appminer.dao.AppInfoProcess;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.database.AppInfoUtil;
import com.htc.pitroad.appminer.database.FileSizeFormatter;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.util.LogUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class DataUsageHandler extends AppEventHandler {

    /**
     * Time of the previous collection. It is set at construction, so the first collection on that
     * same day is not seen as a day change.
     */
    private Date lastCheckDate = new Date();

    @Override
    public boolean onBootCompleted(Context context) {
        LogUtil.logDebug("DataUsage", "[onBootCompleted]");
        // Stored rows are realigned before any collection runs, and the event always reports as
        // handled.
        refreshUsageOnBoot(context);
        return true;
    }

    @Override
    public boolean onScreenOff(Context context, long timestamp, long onDuration) {
        return false;
    }

    @Override
    public boolean onScreenOn(Context context, long timestamp, long offDuration) {
        return false;
    }

    @Override
    public boolean onCollectUsage(Context context, long timestamp, ArrayMap<String, ProcessRecord> processMap) {
        // An empty or missing map, a null context or a missing ActivityManager all return false
        // before any state changes, lastCheckDate included.
        if (processMap == null || processMap.size() == 0) {
            return false;
        }

        if (context == null) {
            LogUtil.logDebug("DataUsage", "context is null");
            return false;
        }

        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager == null) {
            LogUtil.logDebug("DataUsage", "activityManager is null");
            return false;
        }

        boolean isCrossOverDay = false;
        
        // The previous collection is compared with now, not each record, so one day change marks
        // the whole batch.
        if (isDifferentDay(lastCheckDate, new Date())) {
            isCrossOverDay = true;
        }
        // Updated before the loop so the next call compares against this collection.
        lastCheckDate = new Date();
        LogUtil.logDebug("DataUsage", "[checkCrossOverDay]" + isCrossOverDay);
        for (int i = 0; i < processMap.size(); i++) {

            ProcessRecord processRecord = processMap.valueAt(i);
            if (processRecord == null) {
                continue;
            }
            // state is passed as the UID. The counters, received plus sent, run since boot, so
            // usage is a difference against startTime.
            long newData = TrafficStats.getUidRxBytes(processRecord.state)
                    + TrafficStats.getUidTxBytes(processRecord.state);
            // First sighting: the current reading becomes the baseline and today starts at 0.
            if (processRecord.lastUpdate == null) {
                processRecord.startTime = newData;
                processRecord.memoryHistory[0] = 0;
            } else {

                if (isCrossOverDay || isDifferentDay(processRecord.lastUpdate, new Date())) {
                    // Today's final value is the bytes since the baseline plus the carried
                    // totalTime. Example: startTime 1000, newData 5000 and totalTime 200 give
                    // 4200.
                    processRecord.memoryHistory[0] =  newData - processRecord.startTime + processRecord.totalTime;
                    processRecord.totalTime = 0;

                    // One slot per calendar day passed, as at boot. The shift runs after today's
                    // value is written, so that value moves into slot diff.
                    int diff = daysBetween(processRecord.lastUpdate, new Date());
                    // When this record's lastUpdate is already today, diff is 0 and shiftDayUsage
                    // clears every slot.
                    shiftDayUsage(processRecord, diff);
                    // Resetting the baseline makes the new day start from zero bytes.
                    processRecord.startTime = newData;
                } else {

                    // Same day: today is recomputed from the fixed baseline, so repeated
                    // collections overwrite the slot rather than add to it.
                    processRecord.memoryHistory[0] =  newData - processRecord.startTime + processRecord.totalTime;

                }

            }
            // Stamped on every non-null record, first sightings included.
            processRecord.lastUpdate = new Date();
            LogUtil.logDebug("DataUsage",
                    " processName:" + processRecord.processName
                    + ", todayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[0])
                    + ", last1stDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[1])
                    + ", last2ndDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[2])
                    + ", last3thDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[3])
                    + ", last4thDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[4])
                    + ", last5thDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[5])
                    + ", last6thDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[6])
                    + ", lastBoot:" + FileSizeFormatter.formatBytes(processRecord.totalTime)
                    + ", lastCollect:" + FileSizeFormatter.formatBytes(processRecord.startTime)
                    + ", lastDate:" + processRecord.lastUpdate);

        }
        if (isCrossOverDay) {
            // Values reach the database only on a day change; same-day values live only in the
            // map.
            refreshUsageDb(context, processMap);
        }

        return true;

    }

    @Override
    public boolean onAppInfoEvent(Context context, AppInformation event) {
        // Do nothing
        return false;
    }

    /**
     * At boot, records from an earlier day are shifted and get dataUsageLastCollect and
     * dataUsageLastBoot zeroed. Same-day records copy dataUsageToday into dataUsageLastBoot. Every
     * record is re-dated to now and written back.
     */
    private void refreshUsageOnBoot(Context context) {
        final String TAG = "[refreshDataUsageDBOnBootCompeleted]";
        LogUtil.logDebug("DataUsage", TAG + " start");
        List<AppInfoProcess> allList = AppInfoDbHelper.getInstance(context).getProcessListAll();
        if (allList != null) {
            LogUtil.logDebug("DataUsage", TAG + " all process size:" + allList.size());
            for (int i = 0; i < allList.size(); i++) {
                AppInfoProcess appInfoProcess = allList.get(i);
                // daysBetween gives 0 for a null date, and the null check keeps isDifferentDay
                // from getting one, so undated rows take the same-day branch.
                long diff = daysBetween(appInfoProcess.getDataUsageLastCollectDate(), new Date());
                LogUtil.logDebug("DataUsage", TAG + " processName:" + appInfoProcess.getProcessName() + ", diff:" + diff);

                if (diff >= 1 || (appInfoProcess.getDataUsageLastCollectDate() != null && isDifferentDay(appInfoProcess.getDataUsageLastCollectDate(), new Date()))) {
                    LogUtil.logDebug("DataUsage", TAG + " processName:" + appInfoProcess.getProcessName() + ", over time");
                    ProcessRecord processRecord = AppInfoUtil.toProcessData(appInfoProcess);
                    // Example: a row last collected two days ago moves its today value into slot
                    // 2. The collect and boot counters are then zeroed, because no pre-boot
                    // baseline applies to the restarted traffic counters.
                    shiftDayUsage(processRecord, (int) diff);
                    appInfoProcess = AppInfoUtil.toAppInfoProcess(processRecord);
                    appInfoProcess.setDataUsageLastCollect(0L);
                    appInfoProcess.setDataUsageLastBoot(0L);
                    allList.set(i, appInfoProcess);
                } else {

                    // Keeps today's bytes so far, so they are not lost when the traffic counters
                    // restart at boot.
                    appInfoProcess.setDataUsageLastBoot(appInfoProcess.getDataUsageToday());
                    appInfoProcess.setDataUsageLastCollect(0L);
                }
                // Set on whichever object now sits at index i, so the replacement built in the
                // first branch is stamped too.
                appInfoProcess.setDataUsageLastCollectDate(new Date());

            }
            AppInfoDbHelper.getInstance(context).updateProcessList(allList, true);
        }
    }

    private void refreshUsageDb(Context context, ArrayMap<String, ProcessRecord> processMap) {
        final String TAG = "[refreshDataUsageDB]";
        LogUtil.logDebug("DataUsage", TAG + " start");

        // The live map is written first, so the read that follows includes the values just
        // collected.
        List<AppInfoProcess> getList = AppInfoUtil.toAppInfoProcessList(processMap);
        AppInfoDbHelper.getInstance(context).updateProcessList(getList, false);
        List<AppInfoProcess> allList = AppInfoDbHelper.getInstance(context).getProcessListAll();
        if (allList != null) {
            LogUtil.logDebug("DataUsage", TAG + " all process size:" + allList.size());
             boolean shouldUpdate = false;
            for (int i = 0; i < allList.size(); i++) {
                AppInfoProcess appInfoProcess = allList.get(i);
                long diff = daysBetween(appInfoProcess.getDataUsageLastCollectDate(), new Date());
                LogUtil.logDebug("DataUsage", TAG + " processName:" + appInfoProcess.getProcessName() + ", diff:" + diff);
                // Only rows a day or more old are shifted. Unlike the boot path, their collect and
                // boot counters are left as they were.
                if (diff >= 1) {
                    ProcessRecord processRecord = AppInfoUtil.toProcessData(appInfoProcess);
                    shiftDayUsage(processRecord, (int) diff);
                    appInfoProcess = AppInfoUtil.toAppInfoProcess(processRecord);
                    // Re-dated so a later pass does not shift the same row again.
                    appInfoProcess.setDataUsageLastCollectDate(new Date());
                    allList.set(i, appInfoProcess);
                    LogUtil.logDebug("DataUsage", TAG + " processName:" + processRecord.processName
                            + ", todayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[0])
                            + ", last1stDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[1])
                            + ", last2ndDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[2])
                            + ", last3thDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[3])
                            + ", last4thDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[4])
                            + ", last5thDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[5])
                            + ", last6thDayUsage:" + FileSizeFormatter.formatBytes(processRecord.memoryHistory[6])
                            );
                    shouldUpdate = true;
                }
            }

            // The second write is skipped when no row needed shifting.
            if (shouldUpdate) {
                AppInfoDbHelper.getInstance(context).updateProcessList(allList, false);
            }
        }

    }

    /**
     * Moves every value diffDay slots toward older days and zeroes the recent slots it vacates. A
     * shift of zero or less, or one at least as long as the array, clears it. Example with 7 slots
     * [a,b,c,d,e,f,g] and diffDay 2: i runs from 6 down to 2, giving [0,0,a,b,c,d,e], and f and g
     * fall off. Walking from the top down reads each source before it is zeroed.
     */
    private void shiftDayUsage( ProcessRecord processRecord, int diffDay) {
        final String TAG = "[shiftDayDataUsage]";
        final int size = processRecord.memoryHistory.length;
        LogUtil.logDebug("DataUsage",TAG + ", processName:" + processRecord.processName + ", shift:" + diffDay);
        if (diffDay <= 0 || size <= diffDay) {
            for (int i = 0; i < size; i++) {
                processRecord.memoryHistory[i] = 0;
            }
        } else {
            for (int i = size - 1; i >= diffDay; i--) {
                processRecord.memoryHistory[i] = processRecord.memoryHistory[i - diffDay];
                processRecord.memoryHistory[i - diffDay] = 0;
            }
        }

    }
    
    /**
     * Compares year, month and day in the default time zone, so two times minutes apart across
     * midnight count as different days. Both dates must be non-null.
     */
    private boolean isDifferentDay(Date first, Date second) {
        boolean result = false;
        Calendar firstDay = Calendar.getInstance();
        Calendar secondDay = Calendar.getInstance();
        firstDay.setTime(first);
        secondDay.setTime(second);

        result = (firstDay.get(Calendar.YEAR) != secondDay.get(Calendar.YEAR)
                || firstDay.get(Calendar.MONTH) != secondDay.get(Calendar.MONTH)
                || firstDay.get(Calendar.DAY_OF_MONTH) != secondDay.get(Calendar.DAY_OF_MONTH));
        
        return result;
    }

    /**
     * Truncates both dates to local midnight, then counts whole days with Joda-Time. So 23:50 to
     * 00:10 the next day gives 1, and the result is negative when date1 is later. A null date
     * gives 0.
     */
    private int daysBetween(Date date1, Date date2) {
        int result = 0;

        if (date1 != null && date2 != null) {

            Calendar earliest = Calendar.getInstance();
            Calendar latest = Calendar.getInstance();
            earliest.setTime(date1);
            latest.setTime(date2);

            earliest.set(Calendar.HOUR_OF_DAY, 0);
            earliest.set(Calendar.MINUTE, 0);
            earliest.set(Calendar.SECOND, 0);
            earliest.set(Calendar.MILLISECOND, 0);
            
            latest.set(Calendar.HOUR_OF_DAY, 0);
            latest.set(Calendar.MINUTE, 0);
            latest.set(Calendar.SECOND, 0);
            latest.set(Calendar.MILLISECOND, 0);
            
            DateTime date1Time = new DateTime(earliest);
            DateTime date2Time = new DateTime(latest);
            result = Days.daysBetween(date1Time, date2Time).getDays();

        }

        return result;
    }
}
