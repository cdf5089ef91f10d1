package com.htc.pitroad.appminer.dao;

/**
 * Mutable holder for per-package data. Setters store values exactly as given, with no validation
 * or range checks. Through the no-arg constructor, every primitive starts at 0 or false and every
 * reference starts as null.
 */
public class AppInfoPackage {

    private String packageName;
    private String label;
    private String version;
    private int versionCode;
    private String processName;
    private int uid;
    private String installer;
    private boolean system;
    /**
     * This is a boxed Long, so null can stand apart from 0. Unboxing a null value into a long
     * throws NullPointerException.
     */
    private Long lastUsed;
    private int launchCount;
    private boolean enabled;
    private int priority;
    private boolean foreground;
    private boolean background;
    private long startTime;
    private long endTime;
    private double cpuUsage;
    private long cpuTime;
    private long wakeTime;
    private double batteryUse;
    private long rxBytes;
    private long txBytes;
    private int wakeups;
    private int alarms;
    /**
     * Boxed like lastUsed, so it may be null. Callers must check before unboxing.
     */
    private Long lastWarning;
    private boolean warned;
    private int level;
    private int score;
    private double ratio;
    private double weight;
    private boolean ignored;
    private double drain;
    private double rate;
    private boolean whitelisted;
    /**
     * notified and dirty are not constructor parameters. They change only through their setters.
     */
    private boolean notified;
    private boolean dirty;
    /**
     * Memory-only like notified and dirty: carried by the object while a replaced package is
     * rebuilt, never written to a column.
     */
    private boolean powerProfileSynced;
    private long dataUsageOneDay;
    private long dataUsageOneWeek;

    public AppInfoPackage() {
    }

    /**
     * The arguments are assigned positionally, in field order. Many neighbouring parameters share
     * a type (startTime, endTime; cpuTime, wakeTime; rxBytes, txBytes; ratio, weight), so swapping
     * two of them still compiles and silently stores wrong values.
     */
    public AppInfoPackage(String packageName, String label, String version, int versionCode, String processName, int uid, String installer, boolean system, Long lastUsed, int launchCount, boolean enabled, int priority, boolean foreground, boolean background, long startTime, long endTime, double cpuUsage, long cpuTime, long wakeTime, double batteryUse, long rxBytes, long txBytes, int wakeups, int alarms, Long lastWarning, boolean warned, int level, int score, double ratio, double weight, boolean ignored, double drain, double rate, boolean whitelisted) {
        this.packageName = packageName;
        this.label = label;
        this.version = version;
        this.versionCode = versionCode;
        this.processName = processName;
        this.uid = uid;
        this.installer = installer;
        this.system = system;
        this.lastUsed = lastUsed;
        this.launchCount = launchCount;
        this.enabled = enabled;
        this.priority = priority;
        this.foreground = foreground;
        this.background = background;
        this.startTime = startTime;
        this.endTime = endTime;
        this.cpuUsage = cpuUsage;
        this.cpuTime = cpuTime;
        this.wakeTime = wakeTime;
        this.batteryUse = batteryUse;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.wakeups = wakeups;
        this.alarms = alarms;
        this.lastWarning = lastWarning;
        this.warned = warned;
        this.level = level;
        this.score = score;
        this.ratio = ratio;
        this.weight = weight;
        this.ignored = ignored;
        this.drain = drain;
        this.rate = rate;
        this.whitelisted = whitelisted;
        // Whatever the arguments, this constructor always starts the object with notified and
        // dirty both false.
        this.notified = false;
        this.dirty = false;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getInstaller() {
        return installer;
    }

    public void setInstaller(String installer) {
        this.installer = installer;
    }

    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    /**
     * May return null when no value was set. Assigning the result to a long throws
     * NullPointerException.
     */
    public Long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(Long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public void setLaunchCount(int launchCount) {
        this.launchCount = launchCount;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isForeground() {
        return foreground;
    }

    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public boolean isBackground() {
        return background;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(double cpuUsage) {
        this.cpuUsage = cpuUsage;
    }

    public long getCpuTime() {
        return cpuTime;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public long getWakeTime() {
        return wakeTime;
    }

    public void setWakeTime(long wakeTime) {
        this.wakeTime = wakeTime;
    }

    public double getBatteryUse() {
        return batteryUse;
    }

    public void setBatteryUse(double batteryUse) {
        this.batteryUse = batteryUse;
    }

    public long getRxBytes() {
        return rxBytes;
    }

    public void setRxBytes(long rxBytes) {
        this.rxBytes = rxBytes;
    }

    public long getTxBytes() {
        return txBytes;
    }

    public void setTxBytes(long txBytes) {
        this.txBytes = txBytes;
    }

    public int getWakeups() {
        return wakeups;
    }

    public void setWakeups(int wakeups) {
        this.wakeups = wakeups;
    }

    public int getAlarms() {
        return alarms;
    }

    public void setAlarms(int alarms) {
        this.alarms = alarms;
    }

    /**
     * May return null, like getLastUsed. Check before unboxing.
     */
    public Long getLastWarning() {
        return lastWarning;
    }

    public void setLastWarning(Long lastWarning) {
        this.lastWarning = lastWarning;
    }

    public boolean isWarned() {
        return warned;
    }

    public void setWarned(boolean warned) {
        this.warned = warned;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isIgnored() {
        return ignored;
    }

    public void setIgnored(boolean ignored) {
        this.ignored = ignored;
    }

    public double getDrain() {
        return drain;
    }

    public void setDrain(double drain) {
        this.drain = drain;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }

    public boolean isWhitelisted() {
        return whitelisted;
    }

    public void setWhitelisted(boolean whitelisted) {
        this.whitelisted = whitelisted;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isPowerProfileSynced() {
        return powerProfileSynced;
    }

    public void setPowerProfileSynced(boolean powerProfileSynced) {
        this.powerProfileSynced = powerProfileSynced;
    }

    public long getDataUsageOneDay() {
        return dataUsageOneDay;
    }

    public void setDataUsageOneDay(long dataUsageOneDay) {
        this.dataUsageOneDay = dataUsageOneDay;
    }

    public long getDataUsageOneWeek() {
        return dataUsageOneWeek;
    }

    public void setDataUsageOneWeek(long dataUsageOneWeek) {
        this.dataUsageOneWeek = dataUsageOneWeek;
    }
}
