package com.htc.pitroad.power.dao;

/**
 * One row of BACKGROUND_HISTORY: the time a process of a package spent in the background within
 * one hour slot. The last start time is the moment the current background stretch began, or 0
 * when the row is closed. Every field is boxed, so any of them may be null, including the id before insert.
 */
public class BackgroundHistory {
    private Long id;
    private String processName;
    private String packageName;
    private Long startTimeSlot;
    private Integer duration;
    private Long lastStartTime;

    public BackgroundHistory() {
    }

    public BackgroundHistory(Long id, String processName, String packageName, Long startTimeSlot, Integer duration, Long lastStartTime) {
        this.id = id;
        this.processName = processName;
        this.packageName = packageName;
        this.startTimeSlot = startTimeSlot;
        this.duration = duration;
        this.lastStartTime = lastStartTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getStartTimeSlot() {
        return startTimeSlot;
    }

    public void setStartTimeSlot(Long startTimeSlot) {
        this.startTimeSlot = startTimeSlot;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Long getLastStartTime() {
        return lastStartTime;
    }

    public void setLastStartTime(Long lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

}
