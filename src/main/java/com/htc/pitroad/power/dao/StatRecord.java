/*
 * Mutable holder pairing a timestamp with a CPU usage, a count, an energy value and a duration,
 * filled through the constructor or the setters.
 */
package com.htc.pitroad.power.dao;

public class StatRecord {

    /**
     * Primitive, so it defaults to 0 under the no-arg constructor; the other four fields are boxed
     * and stay null until set.
     */
    private long timestamp;

    private Double cpuUsage;

    private Long count;

    private Double energy;

    private Long duration;

    public StatRecord() {
    }

    /**
     * The cpu argument is stored in cpuUsage.
     */
    public StatRecord(long timestamp, Double cpu, Long count, Double energy, Long duration) {
        this.timestamp = timestamp;
        this.cpuUsage = cpu;
        this.count = count;
        this.energy = energy;
        this.duration = duration;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long time) {
        this.timestamp = time;
    }

    public Double getCpuUsage() {
        return cpuUsage;
    }

    public void setCpuUsage(Double cpu) {
        this.cpuUsage = cpu;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Double getEnergy() {
        return energy;
    }

    public void setEnergy(Double energy) {
        this.energy = energy;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }
}
