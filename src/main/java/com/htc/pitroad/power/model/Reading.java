/*
 * Immutable pairing of a float value with a long timestamp, both fixed at construction.
 */
package com.htc.pitroad.power.model;

public class Reading {
    private float value;
    private long timestamp;

    public Reading(float value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

    public float getValue() {
        return value;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
