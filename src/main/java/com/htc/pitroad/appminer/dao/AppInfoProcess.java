/*
 * Carries one process's last launch time, memory peak and average, a week of daily data-usage
 * counters, and the boot and collection figures that go with them. DaoSession registers the class
 * with AppInfoProcessDao. KeyValuePair, a separate entity, pairs a package name with a process
 * name.
 */
package com.htc.pitroad.appminer.dao;

/**
 * Mutable holder for one process sample. All numeric fields except lastLaunchDate are primitives
 * and default to 0 through the no-arg constructor. Setters store values as given, without checks.
 */
public class AppInfoProcess {

    private String processName;
    /**
     * The only boxed numeric field, so it can be null. Unboxing a null getLastLaunchDate result
     * into a long throws NullPointerException.
     */
    private Long lastLaunchDate;
    private long memoryPeak;
    private long memoryAverage;
    /**
     * Today's counter is separate from the six dated slots below. No method here shifts a value
     * from one slot to the next, so any daily rollover has to be done through the setters, one
     * slot at a time.
     */
    private long dataUsageToday;
    private long dataUsageLast1stDay;
    private long dataUsageLast2ndDay;
    private long dataUsageLast3rdDay;
    private long dataUsageLast4thDay;
    private long dataUsageLast5thDay;
    private long dataUsageLast6thDay;
    /**
     * Boot and last-collect totals are plain stored numbers; nothing here computes the difference
     * between them or between either and today's usage.
     */
    private long dataUsageLastBoot;
    private long dataUsageLastCollect;
    /**
     * java.util.Date is mutable, and the constructor, setter and getter all pass the same
     * reference through. Changing that Date object afterwards therefore changes the value held
     * here too.
     */
    private java.util.Date dataUsageLastCollectDate;

    public AppInfoProcess() {
    }

    /**
     * Positional, with eleven long parameters in a row from memoryPeak to dataUsageLastCollect.
     * Swapping any two of them still compiles and silently stores the wrong counters.
     */
    public AppInfoProcess(String processName, Long lastLaunchDate, long memoryPeak, long memoryAverage, long dataUsageToday, long dataUsageLast1stDay, long dataUsageLast2ndDay, long dataUsageLast3rdDay, long dataUsageLast4thDay, long dataUsageLast5thDay, long dataUsageLast6thDay, long dataUsageLastBoot, long dataUsageLastCollect, java.util.Date dataUsageLastCollectDate) {
        this.processName = processName;
        this.lastLaunchDate = lastLaunchDate;
        this.memoryPeak = memoryPeak;
        this.memoryAverage = memoryAverage;
        this.dataUsageToday = dataUsageToday;
        this.dataUsageLast1stDay = dataUsageLast1stDay;
        this.dataUsageLast2ndDay = dataUsageLast2ndDay;
        this.dataUsageLast3rdDay = dataUsageLast3rdDay;
        this.dataUsageLast4thDay = dataUsageLast4thDay;
        this.dataUsageLast5thDay = dataUsageLast5thDay;
        this.dataUsageLast6thDay = dataUsageLast6thDay;
        this.dataUsageLastBoot = dataUsageLastBoot;
        this.dataUsageLastCollect = dataUsageLastCollect;
        this.dataUsageLastCollectDate = dataUsageLastCollectDate;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public Long getLastLaunchDate() {
        return lastLaunchDate;
    }

    public void setLastLaunchDate(Long lastLaunchDate) {
        this.lastLaunchDate = lastLaunchDate;
    }

    public long getMemoryPeak() {
        return memoryPeak;
    }

    public void setMemoryPeak(long memoryPeak) {
        this.memoryPeak = memoryPeak;
    }

    public long getMemoryAverage() {
        return memoryAverage;
    }

    public void setMemoryAverage(long memoryAverage) {
        this.memoryAverage = memoryAverage;
    }

    public long getDataUsageToday() {
        return dataUsageToday;
    }

    public void setDataUsageToday(long dataUsageToday) {
        this.dataUsageToday = dataUsageToday;
    }

    public long getDataUsageLast1stDay() {
        return dataUsageLast1stDay;
    }

    public void setDataUsageLast1stDay(long dataUsageLast1stDay) {
        this.dataUsageLast1stDay = dataUsageLast1stDay;
    }

    public long getDataUsageLast2ndDay() {
        return dataUsageLast2ndDay;
    }

    public void setDataUsageLast2ndDay(long dataUsageLast2ndDay) {
        this.dataUsageLast2ndDay = dataUsageLast2ndDay;
    }

    public long getDataUsageLast3rdDay() {
        return dataUsageLast3rdDay;
    }

    public void setDataUsageLast3rdDay(long dataUsageLast3rdDay) {
        this.dataUsageLast3rdDay = dataUsageLast3rdDay;
    }

    public long getDataUsageLast4thDay() {
        return dataUsageLast4thDay;
    }

    public void setDataUsageLast4thDay(long dataUsageLast4thDay) {
        this.dataUsageLast4thDay = dataUsageLast4thDay;
    }

    public long getDataUsageLast5thDay() {
        return dataUsageLast5thDay;
    }

    public void setDataUsageLast5thDay(long dataUsageLast5thDay) {
        this.dataUsageLast5thDay = dataUsageLast5thDay;
    }

    public long getDataUsageLast6thDay() {
        return dataUsageLast6thDay;
    }

    public void setDataUsageLast6thDay(long dataUsageLast6thDay) {
        this.dataUsageLast6thDay = dataUsageLast6thDay;
    }

    public long getDataUsageLastBoot() {
        return dataUsageLastBoot;
    }

    public void setDataUsageLastBoot(long dataUsageLastBoot) {
        this.dataUsageLastBoot = dataUsageLastBoot;
    }

    public long getDataUsageLastCollect() {
        return dataUsageLastCollect;
    }

    public void setDataUsageLastCollect(long dataUsageLastCollect) {
        this.dataUsageLastCollect = dataUsageLastCollect;
    }

    /**
     * Returns the stored reference itself, or null if none was set, so callers that modify it
     * alter this object.
     */
    public java.util.Date getDataUsageLastCollectDate() {
        return dataUsageLastCollectDate;
    }

    public void setDataUsageLastCollectDate(java.util.Date dataUsageLastCollectDate) {
        this.dataUsageLastCollectDate = dataUsageLastCollectDate;
    }
}
