/*
 * Mutable data holder for one background-history entry: a Long id, a package name, a time slot, an
 * Integer usage and a last time, set through the full constructor or the setters.
 */
package com.htc.pitroad.power.dao;

public class BackgroundHistory2 {
    /**
     * All fields are boxed, so the no-arg constructor leaves each one null and any caller that
     * unboxes them, for example getUsage into an int, must check for null first.
     */
    private Long id;
    private String packageName;
    private Long timeSlot;
    private Integer usage;
    private Long lastTime;

    public BackgroundHistory2() {
    }

    public BackgroundHistory2(Long id, String packageName, Long timeSlot, Integer usage, Long lastTime) {
        this.id = id;
        this.packageName = packageName;
        this.timeSlot = timeSlot;
        this.usage = usage;
        this.lastTime = lastTime;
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

    public Long getTimeSlot() {
        return timeSlot;
    }

    public void setTimeSlot(Long timeSlot) {
        this.timeSlot = timeSlot;
    }

    public Integer getUsage() {
        return usage;
    }

    public void setUsage(Integer usage) {
        this.usage = usage;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public void setLastTime(Long lastTime) {
        this.lastTime = lastTime;
    }

}
