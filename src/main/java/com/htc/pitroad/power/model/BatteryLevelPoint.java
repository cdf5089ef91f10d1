package com.htc.pitroad.power.model;

/**
 * One recorded battery level and the time it was recorded. Both are fixed at construction. The
 * level is the battery's percentage, so the chart plots it on a 0 to 100 scale.
 */
public class BatteryLevelPoint {
    private int level;
    private long time;

    public BatteryLevelPoint(int level, long time) {
        this.level = level;
        this.time = time;
    }

    public int getLevel() {
        return level;
    }

    public long getTime() {
        return time;
    }

    /**
     * The level as a float, for interpolating between two records.
     */
    public float getPercent() {
        return (float) level;
    }
}
