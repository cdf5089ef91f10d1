/*
 * Mutable sample of a timestamp and a level; value starts at 0 and weight at 1.
 */
package com.htc.pitroad.power.model;

public class TimedValue {
    public long timestamp;
    public float value;
    public int level;
    public int weight = 1;

    public TimedValue(long timestamp, int level) {
        this.timestamp = timestamp;
        this.level = level;
    }
}
