package com.htc.pitroad.appminer.dao;

/**
 * Mutable holder for one process sample. All numeric fields except packageId are primitives and
 * default to 0 through the no-arg constructor. Setters store values as given, without checks.
 */
public class AppInfoProcess {

    private String processName;
    /**
     * Boxed, so it can be null, unlike the other numeric fields. Unbox only after a null check.
     */
    private Long packageId;
    private long uptime;
    private long cpuTime;
    private long memory;
    private long pss;
    private long sharedDirty;
    private long privateDirty;
    private long swapped;
    private long threads;
    private long fds;
    private long lastSeen;
    private long peakMemory;
    /**
     * The Date reference is stored and returned as is. A caller that mutates it changes this
     * object's value too.
     */
    private java.util.Date recordedAt;

    public AppInfoProcess() {
    }

    /**
     * The arguments are assigned positionally. Most are adjacent long values, so swapped arguments
     * compile without error.
     */
    public AppInfoProcess(String processName, Long packageId, long uptime, long cpuTime, long memory, long pss, long sharedDirty, long privateDirty, long swapped, long threads, long fds, long lastSeen, long peakMemory, java.util.Date recordedAt) {
        this.processName = processName;
        this.packageId = packageId;
        this.uptime = uptime;
        this.cpuTime = cpuTime;
        this.memory = memory;
        this.pss = pss;
        this.sharedDirty = sharedDirty;
        this.privateDirty = privateDirty;
        this.swapped = swapped;
        this.threads = threads;
        this.fds = fds;
        this.lastSeen = lastSeen;
        this.peakMemory = peakMemory;
        this.recordedAt = recordedAt;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public Long getPackageId() {
        return packageId;
    }

    public void setPackageId(Long packageId) {
        this.packageId = packageId;
    }

    public long getUptime() {
        return uptime;
    }

    public void setUptime(long uptime) {
        this.uptime = uptime;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public long getMemory() {
        return memory;
    }

    public void setMemory(long memory) {
        this.memory = memory;
    }

    public long getPss() {
        return pss;
    }

    public void setPss(long pss) {
        this.pss = pss;
    }

    public long getSharedDirty() {
        return sharedDirty;
    }

    public void setSharedDirty(long sharedDirty) {
        this.sharedDirty = sharedDirty;
    }

    public long getPrivateDirty() {
        return privateDirty;
    }

    public void setPrivateDirty(long privateDirty) {
        this.privateDirty = privateDirty;
    }

    public long getSwapped() {
        return swapped;
    }

    public void setSwapped(long swapped) {
        this.swapped = swapped;
    }

    public long getThreads() {
        return threads;
    }

    public void setThreads(long threads) {
        this.threads = threads;
    }

    public long getFds() {
        return fds;
    }

    public void setFds(long fds) {
        this.fds = fds;
    }

    public long getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public long getPeakMemory() {
        return peakMemory;
    }

    public void setPeakMemory(long peakMemory) {
        this.peakMemory = peakMemory;
    }

    public java.util.Date getRecordedAt() {
        return recordedAt;
    }

    public void setRecordedAt(java.util.Date recordedAt) {
        this.recordedAt = recordedAt;
    }
}
