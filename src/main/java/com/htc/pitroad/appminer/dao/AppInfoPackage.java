/*
 * Holds one package's details as a mutable bean: name and version data, usage times, feature
 * settings, figures mirrored from a server, sync flags and power readings. DaoSession registers
 * the class with AppInfoPackageDao, so instances are read and written through these getters and
 * setters. Nothing is validated or derived. Each setter stores its argument unchanged and each
 * getter returns the stored field, so any consistency between related fields is up to the callers.
 */
package com.htc.pitroad.appminer.dao;

/**
 * The fields are plain and unsynchronized, so an instance shared between threads needs external
 * locking for writes to be seen consistently.
 */
public class AppInfoPackage {

    /**
     * May be null, since no constructor or setter checks it. The no-arg constructor leaves it
     * null, along with label, version, appCategory and permission.
     */
    private String packageName;
    private String label;
    private String version;
    /**
     * versionCode is an int that sits beside the String version. The two are set independently,
     * and nothing here checks that they describe the same release.
     */
    private int versionCode;
    private String appCategory;
    private int targetSdk;
    private String permission;
    private boolean system;
    /**
     * Boxed Long, so it can hold null where the primitive fields cannot. The no-arg constructor
     * leaves it null, and so does the full constructor if it is passed null.
     */
    private Long lastUsed;
    /**
     * Stored as a raw int with no range check, so any value, including a negative one, is kept as
     * given. The same holds for appLock, autoStartGuard, powerPolicy and queryServerStatus.
     */
    private int gameTuning;
    /**
     * Each sync flag is an independent boolean. Setting the value beside it, here gameTuning, does
     * not change the flag, and setting the flag does not change that value.
     */
    private boolean syncGameTuningStatus;
    private int appLock;
    private boolean syncAppLockStatus;
    private boolean syncMemoryStatus;
    /**
     * Peak and average are separate longs with no check between them, so an average larger than
     * the peak is stored without complaint.
     */
    private long serverMemoryPeak;
    private long serverMemoryAverage;
    /**
     * The rate is stored, not computed from serverGameTuningCount and serverGameTuningDevices, so
     * after partial updates the three can disagree. The app-lock trio below behaves the same way.
     */
    private double serverGameTuningRate;
    private long serverGameTuningCount;
    private long serverGameTuningDevices;
    private double serverAppLockRate;
    private long serverAppLockCount;
    private long serverAppLockDevices;
    private int queryServerStatus;
    private int autoStartGuard;
    /**
     * Nullable like lastUsed. A null here stays until setInstalledDate is called with a value.
     */
    private Long installedDate;
    private boolean autoStopNotification;
    private int powerPolicy;
    private int uid;
    /**
     * Local and server power readings are separate doubles that default to 0.0, and nothing copies
     * one into the other.
     */
    private double foregroundPower;
    private double serverForegroundPower;
    private boolean syncForegroundPowerStatus;
    private double backgroundPower;
    private double serverBackgroundPower;
    private boolean syncBackgroundPowerStatus;
    /**
     * removed and updated are not constructor parameters. They change only through their setters.
     */
    private boolean removed;
    private boolean updated;
    /**
     * Memory-only like removed and updated: carried by the object while a replaced package is
     * rebuilt, never written to a column.
     */
    private boolean powerProfileSynced;
    /**
     * Like powerProfileSynced, neither the day nor the week usage is a constructor parameter, so
     * both start at 0 and change only through their setters.
     */
    private long dataUsageOneDay;
    private long dataUsageOneWeek;

    /**
     * Leaves every field at its Java default: null for the String and Long fields, 0 or 0.0 for
     * numbers, and false for booleans. The fields can then be filled one by one through the
     * setters.
     */
    public AppInfoPackage() {
    }

    /**
     * The arguments are assigned positionally, in field order. Many neighbouring parameters share
     * a type (serverMemoryPeak, serverMemoryAverage; serverGameTuningCount,
     * serverGameTuningDevices; serverAppLockCount, serverAppLockDevices; foregroundPower,
     * serverForegroundPower), so swapping two of them still compiles and silently stores wrong
     * values.
     */
    public AppInfoPackage(String packageName, String label, String version, int versionCode, String appCategory, int targetSdk, String permission, boolean system, Long lastUsed, int gameTuning, boolean syncGameTuningStatus, int appLock, boolean syncAppLockStatus, boolean syncMemoryStatus, long serverMemoryPeak, long serverMemoryAverage, double serverGameTuningRate, long serverGameTuningCount, long serverGameTuningDevices, double serverAppLockRate, long serverAppLockCount, long serverAppLockDevices, int queryServerStatus, int autoStartGuard, Long installedDate, boolean autoStopNotification, int powerPolicy, int uid, double foregroundPower, double serverForegroundPower, boolean syncForegroundPowerStatus, double backgroundPower, double serverBackgroundPower, boolean syncBackgroundPowerStatus) {
        this.packageName = packageName;
        this.label = label;
        this.version = version;
        this.versionCode = versionCode;
        this.appCategory = appCategory;
        this.targetSdk = targetSdk;
        this.permission = permission;
        this.system = system;
        // Both boxed arguments, lastUsed here and installedDate below, are stored as the same
        // references, null included.
        this.lastUsed = lastUsed;
        this.gameTuning = gameTuning;
        this.syncGameTuningStatus = syncGameTuningStatus;
        this.appLock = appLock;
        this.syncAppLockStatus = syncAppLockStatus;
        this.syncMemoryStatus = syncMemoryStatus;
        this.serverMemoryPeak = serverMemoryPeak;
        this.serverMemoryAverage = serverMemoryAverage;
        this.serverGameTuningRate = serverGameTuningRate;
        this.serverGameTuningCount = serverGameTuningCount;
        this.serverGameTuningDevices = serverGameTuningDevices;
        this.serverAppLockRate = serverAppLockRate;
        this.serverAppLockCount = serverAppLockCount;
        this.serverAppLockDevices = serverAppLockDevices;
        this.queryServerStatus = queryServerStatus;
        this.autoStartGuard = autoStartGuard;
        this.installedDate = installedDate;
        this.autoStopNotification = autoStopNotification;
        this.powerPolicy = powerPolicy;
        this.uid = uid;
        this.foregroundPower = foregroundPower;
        this.serverForegroundPower = serverForegroundPower;
        this.syncForegroundPowerStatus = syncForegroundPowerStatus;
        this.backgroundPower = backgroundPower;
        this.serverBackgroundPower = serverBackgroundPower;
        // This is the last argument. After it, powerProfileSynced, dataUsageOneDay and
        // dataUsageOneWeek get no value in this constructor and stay false, 0 and 0.
        this.syncBackgroundPowerStatus = syncBackgroundPowerStatus;
        // Whatever the arguments, this constructor always starts the object with removed and
        // updated both false.
        this.removed = false;
        this.updated = false;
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

    public String getAppCategory() {
        return appCategory;
    }

    public void setAppCategory(String appCategory) {
        this.appCategory = appCategory;
    }

    public int getTargetSdk() {
        return targetSdk;
    }

    public void setTargetSdk(int targetSdk) {
        this.targetSdk = targetSdk;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * Returns false on an object from the no-arg constructor, whatever the package, until
     * setSystem is called.
     */
    public boolean isSystem() {
        return system;
    }

    public void setSystem(boolean system) {
        this.system = system;
    }

    /**
     * May return null. For example, long t = pkg.getLastUsed() on an object from the no-arg
     * constructor unboxes null and throws NullPointerException.
     */
    public Long getLastUsed() {
        return lastUsed;
    }

    /**
     * Null is accepted and clears the time.
     */
    public void setLastUsed(Long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public int getGameTuning() {
        return gameTuning;
    }

    public void setGameTuning(int gameTuning) {
        this.gameTuning = gameTuning;
    }

    public boolean isSyncGameTuningStatus() {
        return syncGameTuningStatus;
    }

    public void setSyncGameTuningStatus(boolean syncGameTuningStatus) {
        this.syncGameTuningStatus = syncGameTuningStatus;
    }

    public int getAppLock() {
        return appLock;
    }

    public void setAppLock(int appLock) {
        this.appLock = appLock;
    }

    public boolean isSyncAppLockStatus() {
        return syncAppLockStatus;
    }

    public void setSyncAppLockStatus(boolean syncAppLockStatus) {
        this.syncAppLockStatus = syncAppLockStatus;
    }

    public boolean isSyncMemoryStatus() {
        return syncMemoryStatus;
    }

    public void setSyncMemoryStatus(boolean syncMemoryStatus) {
        this.syncMemoryStatus = syncMemoryStatus;
    }

    public long getServerMemoryPeak() {
        return serverMemoryPeak;
    }

    public void setServerMemoryPeak(long serverMemoryPeak) {
        this.serverMemoryPeak = serverMemoryPeak;
    }

    public long getServerMemoryAverage() {
        return serverMemoryAverage;
    }

    public void setServerMemoryAverage(long serverMemoryAverage) {
        this.serverMemoryAverage = serverMemoryAverage;
    }

    public double getServerGameTuningRate() {
        return serverGameTuningRate;
    }

    public void setServerGameTuningRate(double serverGameTuningRate) {
        this.serverGameTuningRate = serverGameTuningRate;
    }

    public long getServerGameTuningCount() {
        return serverGameTuningCount;
    }

    public void setServerGameTuningCount(long serverGameTuningCount) {
        this.serverGameTuningCount = serverGameTuningCount;
    }

    public long getServerGameTuningDevices() {
        return serverGameTuningDevices;
    }

    public void setServerGameTuningDevices(long serverGameTuningDevices) {
        this.serverGameTuningDevices = serverGameTuningDevices;
    }

    public double getServerAppLockRate() {
        return serverAppLockRate;
    }

    public void setServerAppLockRate(double serverAppLockRate) {
        this.serverAppLockRate = serverAppLockRate;
    }

    public long getServerAppLockCount() {
        return serverAppLockCount;
    }

    public void setServerAppLockCount(long serverAppLockCount) {
        this.serverAppLockCount = serverAppLockCount;
    }

    public long getServerAppLockDevices() {
        return serverAppLockDevices;
    }

    public void setServerAppLockDevices(long serverAppLockDevices) {
        this.serverAppLockDevices = serverAppLockDevices;
    }

    public int getQueryServerStatus() {
        return queryServerStatus;
    }

    public void setQueryServerStatus(int queryServerStatus) {
        this.queryServerStatus = queryServerStatus;
    }

    public int getAutoStartGuard() {
        return autoStartGuard;
    }

    public void setAutoStartGuard(int autoStartGuard) {
        this.autoStartGuard = autoStartGuard;
    }

    /**
     * The same null rule as getLastUsed applies: unboxing a null result throws.
     */
    public Long getInstalledDate() {
        return installedDate;
    }

    public void setInstalledDate(Long installedDate) {
        this.installedDate = installedDate;
    }

    public boolean isAutoStopNotification() {
        return autoStopNotification;
    }

    public void setAutoStopNotification(boolean autoStopNotification) {
        this.autoStopNotification = autoStopNotification;
    }

    public int getPowerPolicy() {
        return powerPolicy;
    }

    public void setPowerPolicy(int powerPolicy) {
        this.powerPolicy = powerPolicy;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public double getForegroundPower() {
        return foregroundPower;
    }

    public void setForegroundPower(double foregroundPower) {
        this.foregroundPower = foregroundPower;
    }

    public double getServerForegroundPower() {
        return serverForegroundPower;
    }

    public void setServerForegroundPower(double serverForegroundPower) {
        this.serverForegroundPower = serverForegroundPower;
    }

    public boolean isSyncForegroundPowerStatus() {
        return syncForegroundPowerStatus;
    }

    public void setSyncForegroundPowerStatus(boolean syncForegroundPowerStatus) {
        this.syncForegroundPowerStatus = syncForegroundPowerStatus;
    }

    public double getBackgroundPower() {
        return backgroundPower;
    }

    public void setBackgroundPower(double backgroundPower) {
        this.backgroundPower = backgroundPower;
    }

    public double getServerBackgroundPower() {
        return serverBackgroundPower;
    }

    public void setServerBackgroundPower(double serverBackgroundPower) {
        this.serverBackgroundPower = serverBackgroundPower;
    }

    public boolean isSyncBackgroundPowerStatus() {
        return syncBackgroundPowerStatus;
    }

    public void setSyncBackgroundPowerStatus(boolean syncBackgroundPowerStatus) {
        this.syncBackgroundPowerStatus = syncBackgroundPowerStatus;
    }

    /**
     * Returns exactly the last value given to setRemoved, or false on a new object.
     */
    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * False on every newly built object, since neither constructor assigns it.
     */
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

    /**
     * Returns 0 until setDataUsageOneWeek is called, and no method here derives it from
     * dataUsageOneDay.
     */
    public long getDataUsageOneWeek() {
        return dataUsageOneWeek;
    }

    public void setDataUsageOneWeek(long dataUsageOneWeek) {
        this.dataUsageOneWeek = dataUsageOneWeek;
    }
}
