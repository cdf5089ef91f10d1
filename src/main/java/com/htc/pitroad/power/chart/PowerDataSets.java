/*
 * Builds the line chart datasets for the last 72 hours of battery level. Raw battery records are
 * resampled to one reading per hour. A second line adds back the battery that enabled background
 * and foreground apps used, showing where the level could have been. State is shared across calls,
 * so order matters: setCurrentTime, then loadPowerHistory, which fixes startHourTime, then the
 * retrieve methods, which query usage from startHourTime to currentHourTime. After that,
 * buildUsageChart must run before buildOptimizableChart, which reuses the usage dataset. The cloud
 * group is only fetched and exposed, not drawn.
 */
package com.htc.pitroad.power.chart;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.process.DateUtils;
import com.htc.pitroad.power.helper.PowerUtil;
import com.htc.pitroad.power.model.AppPowerStat;
import com.htc.pitroad.power.model.BatteryLevelPoint;
import com.htc.pitroad.power.model.PowerGroup;
import com.htc.pitroad.power.model.Reading;
import com.htc.pitroad.power.model.TimedValue;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class PowerDataSets {

    /**
     * 72 hours in milliseconds, matching the 72 hourly points; the history query reaches back
     * BATTERY_RECORD_ADJUST_MILLIS, one extra hour, before that.
     */
    private static final long CHART_TOTAL_DURATION = 259200000L;
    private static final long BATTERY_RECORD_ADJUST_MILLIS = 3600000L;
    private static final long ONE_HOUR_MS = 3600000L;
    private static final int CHART_DATA_POINT_NUM = 72;

    /**
     * Set from the first battery record and then moved back by any padding; setStartTime can set
     * them too, but loadPowerHistory overwrites both.
     */
    private long startTime;
    private long startHourTime;
    private long currentTime;
    private long currentHourTime;

    private PowerLineDataSet usageDataSet = null;
    private PowerLineDataSet optimizableDataSet = null;
    /**
     * buildUsageChart appends to this list; buildOptimizableChart clears it and refills it with
     * the optimizable line, then the usage line.
     */
    private ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

    private List<BatteryLevelPoint> powerHistory = null;
    /**
     * One reading per whole hour, oldest first; after computeRevisedData it holds exactly 72
     * entries or none.
     */
    private List<Reading> revisedData = null;

    private PowerGroup backgroundUsage = null;
    private PowerGroup foregroundUsage = null;
    private PowerGroup cloudUsage = null;

    public PowerDataSets(){}

    public void setCurrentTime(long curTime) {
        this.currentTime = curTime;
        currentHourTime = DateUtils.startOfHour(currentTime);
        LogUtil.logDebug("[Pw]PowerDataSets", "hour time=["+currentHourTime+"] " +DateUtils.formatDateTime(currentHourTime)+ " cur time=[" +DateUtils.formatDateTime(currentTime)+ "]");
    }

    /**
     * Needs setCurrentTime first. Returns false, leaving revisedData as it was, when fewer than two
     * records fall in [currentTime - 73 h, currentTime]; a line needs two.
     */
    public boolean loadPowerHistory() {

        powerHistory = PowerUtil.getBatteryLevelList(currentTime-CHART_TOTAL_DURATION-BATTERY_RECORD_ADJUST_MILLIS, currentTime);
        if (powerHistory==null || powerHistory.size() < 2){

            LogUtil.logDebug("[Pw]PowerDataSets", "Without any data, please check!!!!");
            return false;
        }

        computeRevisedData();

        return true;
    }

    private void computeRevisedData() {

        startTime = powerHistory.get(0).getTime();
        startHourTime = DateUtils.startOfHour(startTime);

        // Whole hours between the two hour starts; e.g. a first record at 09:20 and a current time
        // of 12:40 give 09:00 and 12:00, so count 3 and readings at 10:00, 11:00 and 12:00.
        int count = (int)((currentHourTime-startHourTime) / (ONE_HOUR_MS));

        LogUtil.logDebug("[Pw]PowerDataSets", "start hour time=["+startHourTime+"] " +DateUtils.formatDateTime(startHourTime));
        LogUtil.logDebug("[Pw]PowerDataSets", "start time=["+startTime+"] " +DateUtils.formatDateTime(startTime)+" count=["+count+"]");

        float percent = 0f;

        int i;
        long newtime;
        revisedData  = new ArrayList<Reading>();
        for(i=0; i < count; i++){

            // Points start one hour after startHourTime, so the first lies after the first record
            // and the last is currentHourTime itself.
            newtime = startHourTime + (i+1)*ONE_HOUR_MS;
            percent = computePercent(newtime);
            // computePercent returns -1 for times before the first record, and an extrapolated
            // value below zero is dropped by this check as well.
            if (percent >= 0.0f){
                revisedData.add(new Reading(percent, newtime));
            }
        }

        // needs exactly 72 data points.
        while(revisedData.size() > CHART_DATA_POINT_NUM){
            // The 73-hour query can yield up to 73 hourly points, so at most one oldest reading is
            // dropped here.
            revisedData.remove(0);
        }

        boolean timeChanged = false;
        // Padding copies the earliest surviving reading; with none (every record in the current
        // hour) the chart stays empty. The start times move back with it, so later usage queries
        // cover all 72 points.
        while(!revisedData.isEmpty() && revisedData.size() < CHART_DATA_POINT_NUM){

            // Prepend a copy of the first item one hour earlier
            Reading reading = revisedData.get(0);
            long oldTime = reading.getTimestamp();
            newtime = oldTime - ONE_HOUR_MS;

            // E.g. 70 readings starting at 05:00 at 80% gain copies at 04:00 and 03:00, both at
            // 80%, making 72.
            Reading newReading = new Reading(reading.getValue(), newtime);
            revisedData.add(0, newReading);

            startHourTime = newtime;
            startTime = newtime;

            timeChanged = true;
        }

        if (timeChanged){
            LogUtil.logDebug("[Pw]PowerDataSets", "The new start hour time=["+startHourTime+"] " +DateUtils.formatDateTime(startHourTime));
        }

        LogUtil.logDebug("[Pw]PowerDataSets", "The power revised data count=["+revisedData.size()+"]");

        for(Reading reading:revisedData) {
            LogUtil.logDebug("[Pw]PowerDataSets", "percent=["+reading.getValue()+"] time=["+reading.getTimestamp()+"] " +DateUtils.formatDateTime(reading.getTimestamp()));
        }
    }

    /**
     * Returns a record's exact percent when its time equals givenTime, a linear interpolation
     * between the two records around givenTime, a linear extrapolation from the last two records
     * when givenTime is at or after the last one, or -1 otherwise. Records are scanned in list
     * order, so they must be sorted by time.
     */
    private float computePercent(long givenTime) {

        LogUtil.logDebug("[Pw]PowerDataSets", "computePercent+  hourTime=["+givenTime+"]");
        float percent = -1.0f;

        int historyNum = powerHistory.size();

        int i=0;
        boolean matched = false;

        // Find the insert place.
        for(i=0; i < historyNum -1; i++) {
            if(powerHistory.get(i).getTime() == givenTime) {
                LogUtil.logDebug("[Pw]PowerDataSets", "match hour, i=["+i+"] percent=["+powerHistory.get(i).getPercent()+"]");
                return powerHistory.get(i).getPercent();
            }

            if (powerHistory.get(i).getTime() < givenTime && powerHistory.get(i+1).getTime() > givenTime) {
                matched = true;
                break;
            }
        }

        if (matched){

            // It's between the i-index and the (i+1)-index.
            float diff_p = powerHistory.get(i+1).getPercent() - powerHistory.get(i).getPercent();
            float diff_t = powerHistory.get(i+1).getTime() - powerHistory.get(i).getTime();

            // E.g. records of 80% at 10:30 and 70% at 11:30 give diff_p -10 over 3,600,000 ms;
            // half of that has elapsed at 11:00, so the result is 75%.
            float tmp = (givenTime - powerHistory.get(i).getTime()) * diff_p / diff_t;
            float newPercent = powerHistory.get(i).getPercent() + tmp;

            LogUtil.logDebug("[Pw]PowerDataSets", "diff_p=["+diff_p+"] diff_t=["+diff_t+"] tmp=["+tmp+"] newPercent=["+newPercent+"]");

            percent = newPercent;
        }
        else if (givenTime >= powerHistory.get(historyNum-1).getTime()) {

            // Extrapolation is used for newtime.
            LogUtil.logDebug("[Pw]PowerDataSets", "extrapolation");

            float diff_p = powerHistory.get(historyNum-1).getPercent() - powerHistory.get(historyNum-2).getPercent();
            float diff_t = powerHistory.get(historyNum-1).getTime() - powerHistory.get(historyNum-2).getTime();

            // E.g. last two records of 70% at 11:00 and 65% at 11:30 give 60% for 12:00; the
            // result is not clamped to 0..100.
            float tmp = (givenTime - powerHistory.get(historyNum-1).getTime()) * diff_p / diff_t;
            float newPercent = powerHistory.get(historyNum-1).getPercent() + tmp;
            LogUtil.logDebug("[Pw]PowerDataSets", "diff_p=["+diff_p+"] diff_t=["+diff_t+"] tmp=["+tmp+"] newPercent=["+newPercent+"]");
            percent = newPercent;
        }
        else {
            // If the time is small then the minimum time, this case would happen.
            // That means, filter it out, drop it directly.
            percent = -1.0f;
            LogUtil.logDebug("[Pw]PowerDataSets", "No matched!!!, please check it.");
        }

        return percent;
    }

    public void buildUsageChart(Context context) {

        // Does nothing when loadPowerHistory failed or produced no readings, leaving dataSets
        // unchanged.
        if (revisedData == null || revisedData.size() == 0){

            LogUtil.logDebug("[Pw]PowerDataSets", "Without any revised data, please check!!!!");
            return;
        }

        ArrayList<Entry> usageEntries = new ArrayList<Entry>();

        for(int i = 0; i < revisedData.size(); i++){

           // x is the index, 0 to 71, not the time; the optimizable line uses the same indices, so
           // the two lines align.
           usageEntries.add(new Entry(i, revisedData.get(i).getValue()));
        }

        usageDataSet = new PowerLineDataSet(
                usageEntries,
                context.getResources().getString(R.string.legend_battery_usage),
                ContextCompat.getColor(context, R.color.battery_usage_color));

        dataSets.add(usageDataSet);
    }

    public ArrayList<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public void buildOptimizableChart(Context context) {

        if (revisedData == null || revisedData.isEmpty()) {
            LogUtil.logDebug("[Pw]PowerDataSets", "Without any revised data, please check the reason!!!");
            return;
        }

        long startTime = System.currentTimeMillis();

        ArrayList<Entry> optimizeEntryList = new ArrayList<Entry>();
        boolean bResetCalculateFlag = false;
        long startCalculatingTime = 0;

        for(int i = 0; i < revisedData.size(); i++){

            Reading reading = revisedData.get(i);
            long hourTime = reading.getTimestamp();

            // After a capped value, restart accumulating savings once the level drops again.
            if(bResetCalculateFlag && i > 0 && reading.getValue() < revisedData.get(i-1).getValue()){

				LogUtil.logDebug("[Pw]PowerDataSets", "orignal pct=["+reading.getValue()+"] last orignal pct =["+revisedData.get(i-1).getValue()+"] startCalculatingTime=["+hourTime+"]");
                startCalculatingTime = hourTime;
                bResetCalculateFlag = false;
            }

            float optimizingPct = reading.getValue();
            // Each hour adds all enabled-app samples from startCalculatingTime up to this hour, so
            // savings accumulate over the chart. A startCalculatingTime of 0 counts every sample.
            optimizingPct += computeSavings(backgroundUsage, hourTime, startCalculatingTime);
            optimizingPct += computeSavings(foregroundUsage, hourTime, startCalculatingTime);

            LogUtil.logDebug("[Pw]PowerDataSets", "orignal pct=["+reading.getValue()+"] optimizing pct=["+optimizingPct+"]");

            // E.g. 90% plus 15 points of savings gives 105, drawn as 100. Accumulation then
            // restarts at the next hour whose reading is below the one before; rising readings
            // keep the old start.
            if (optimizingPct > 100.0f) {
                optimizingPct = 100.0f;
                bResetCalculateFlag = true;
                LogUtil.logDebug("[Pw]PowerDataSets", "bResetCalculateFlag=[true] time =["+hourTime+"]");
            }

            optimizeEntryList.add(new Entry(i, optimizingPct));
        }

        // usageDataSet is added as buildUsageChart left it, so that method must run first on the
        // same object.
        optimizableDataSet = new PowerLineDataSet(optimizeEntryList, context.getResources().getString(R.string.legend_optimizable), ContextCompat.getColor(context, R.color.optimizable_color));

        dataSets.clear();
        dataSets.add(optimizableDataSet);

        dataSets.add(usageDataSet);

        LogUtil.logDebug("[Pw]PowerDataSets", "updateChartDataSets take=["+(System.currentTimeMillis()-startTime)+"]");
    }

    /**
     * Sums the sample values of enabled apps whose timestamps lie in [startCalculatingTime,
     * currentTimeTicket], both ends included. The group must be non-null, which the retrieve
     * methods ensure by substituting a dummy group.
     */
    public float computeSavings(PowerGroup retrievedGroup, long currentTimeTicket, long startCalculatingTime){

        float consumedBattery = 0f;
        //Compare all of the optimization components against the current ticket time.
        for(AppPowerStat app: retrievedGroup.getApps()) {

            if(!app.isEnabled()) {
                continue;
            }

            for(TimedValue sample: app.getSamples()) {
                if(currentTimeTicket >= sample.timestamp && sample.timestamp >= startCalculatingTime) {
                    consumedBattery += sample.value;
                }
            }
        }

        return consumedBattery;
    }

    public void retrieveBackgroundUsage(Context context){

        LogUtil.logDebug("[Pw]PowerDataSets", "retrieveBackgroundAppsUsageData+");
        // The range comes from startHourTime, so this must run after loadPowerHistory; a null
        // result is replaced by a dummy group so computeSavings can iterate it.
        backgroundUsage = PowerUtil.getBackgroundAppsUsageData(context, startHourTime, currentHourTime);
        if(backgroundUsage == null) {
            LogUtil.logDebug("[Pw]PowerDataSets", "retrieveBackgroundAppsUsageData, can't retrieve the backgroud app power usage data!!!");
            backgroundUsage = PowerUtil.generateDummyGroup();
        }
        else{

            List<TimedValue> samples;
            for(AppPowerStat aps: backgroundUsage.getApps()){

                samples = aps.getSamples();

                LogUtil.logDebug("[Pw]PowerDataSets", "OBA pkg=["+aps.getPackageName()+"] mAH=["+aps.getTotal()+"] appname=["+aps.getLabel()+"] child size=["+samples.size()+"]");

                for(TimedValue tv:samples){
                    LogUtil.logDebug("[Pw]PowerDataSets", "start=["+tv.timestamp+"] duration=["+tv.level+"] SavingPercent=["+tv.value+"]");
                }
            }
        }
    }

    public void retrieveForegroundUsage(Context context){

        LogUtil.logDebug("[Pw]PowerDataSets", "retrieveForegroundAppsUsageData+");

        foregroundUsage = PowerUtil.getForegroundAppsUsageData(context, startHourTime, currentHourTime);
        if(foregroundUsage == null) {
            LogUtil.logDebug("[Pw]PowerDataSets", "retrieveForegroundAppsUsageData, can't retrieve the foregroud app power usage data!!!");
            foregroundUsage = PowerUtil.generateDummyGroup();
        }
        else {

            List<TimedValue> samples;
            for(AppPowerStat aps: foregroundUsage.getApps()){

                samples = aps.getSamples();

                LogUtil.logDebug("[Pw]PowerDataSets", "OFA pkg=["+aps.getPackageName()+"] mAH=["+aps.getTotal()+"] appname=["+aps.getLabel()+"] child size=["+samples.size()+"]");

                for(TimedValue tv:samples){
                    LogUtil.logDebug("[Pw]PowerDataSets", "start=["+tv.timestamp+"] duration=["+tv.level+"] SavingPercent=["+tv.value+"]");
                }
            }
        }
    }

    public void retrieveCloudUsage(Context context){

        LogUtil.logDebug("[Pw]PowerDataSets", "retrieveCloudComputingApps+");

        // Takes no time range, so it does not depend on loadPowerHistory; a null result is
        // likewise replaced by a dummy group.
        cloudUsage = PowerUtil.getCloudComputingApps(context);
        if(cloudUsage == null) {
            LogUtil.logDebug("[Pw]PowerDataSets", "retrieveCloudComputingApps, can't retrieve the cloud app power usage data!!!");
            cloudUsage = PowerUtil.generateDummyGroup();
        }
        else {

            for(AppPowerStat aps: cloudUsage.getApps()){

                aps.getSamples();

                LogUtil.logDebug("[Pw]PowerDataSets", "pkg=["+aps.getPackageName()+"] appname=["+aps.getLabel()+"]");

            }
        }
    }

    public PowerGroup getBackgroundUsage() {
        return backgroundUsage;
    }

    public PowerGroup getForegroundUsage() {
        return foregroundUsage;
    }

    public PowerGroup getCloudUsage() {
        return cloudUsage;
    }

    /**
     * Sets both start fields, but a later loadPowerHistory resets them from the first battery
     * record.
     */
    public void setStartTime(long time) {

        startTime = time;

        startHourTime = DateUtils.startOfHour(startTime);

        LogUtil.logDebug("[Pw]PowerDataSets", "start time=["+startTime+"] " +DateUtils.formatDateTime(startHourTime)+ "  start=[" +DateUtils.formatDateTime(startTime)+ "]");
    }

    public long getStartHourTime() {
        return startHourTime;
    }

    public long getCurrentHourTime() {
        return currentHourTime;
    }

}
