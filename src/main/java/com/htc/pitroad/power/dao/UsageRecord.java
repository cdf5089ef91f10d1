/*
 * Mutable record of one app's usage span: package name, label, category, an enabled flag and start
 * and end times, set through the full constructor or the setters.
 */
package com.htc.pitroad.power.dao;

public class UsageRecord {

    private String packageName;

    private String label;

    private String category;

    private boolean enabled;

    /**
     * Under the no-arg constructor the primitive times default to 0 and enabled to false, while
     * the three strings stay null.
     */
    private long startTime;

    private long endTime;

    public UsageRecord() {
    }

    /**
     * No relation between startTime and endTime is checked, so an end before the start is stored
     * exactly as given.
     */
    public UsageRecord(String packageName, String label, String category, boolean enabled, long startTime, long endTime) {
        this.packageName = packageName;
        this.label = label;
        this.category = category;
        this.enabled = enabled;
        this.startTime = startTime;
        this.endTime = endTime;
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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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
}
