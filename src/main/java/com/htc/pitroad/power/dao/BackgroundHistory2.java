package com.htc.pitroad.power.dao;

/**
 * Plain holder for one background interval of a package. Every field is boxed, so any of them may
 * be null, including the id before one is assigned.
 */
public class BackgroundHistory2 {
    private Long id;
    private String packageName;
    private Long startTime;
    private Integer level;
    private Long endTime;

    public BackgroundHistory2() {
    }

    /**
     * Arguments are stored as given, with no checks.
     */
    public BackgroundHistory2(Long id, String packageName, Long startTime, Integer level, Long endTime) {
        this.id = id;
        this.packageName = packageName;
        this.startTime = startTime;
        this.level = level;
        this.endTime = endTime;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

}
