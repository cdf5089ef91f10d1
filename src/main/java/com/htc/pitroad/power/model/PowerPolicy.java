/*
 * Mutable policy record with public fields for flags, counters and limits, plus an apply state
 * kept as an int ordinal of ApplyState, where APPLIED is 0 and UNAPPLIED is 1.
 */
package com.htc.pitroad.power.model;

import com.htc.pitroad.util.LogUtil;

public class PowerPolicy {
    public boolean whitelisted = false;
    public boolean autoKill = false;
    public boolean notify = false;
    public int priority = 1;
    public boolean forced = false;

    public String name;
    public boolean locked = false;
    public String packageName;
    public String description;
    public int hits = 0;
    public int wakeups = 0;
    public double threshold = 0;
    public double limit = 0;
    public int fixes = 0;
    public int errors = 0;
    public int retries = 0;

    public int state = ApplyState.UNAPPLIED.ordinal();
    
    public static enum ApplyState {
        APPLIED, UNAPPLIED
    }

    public PowerPolicy(String name) {
        this.name = name;
    }

    /**
     * Pure mapping that does not touch state: 0 stays 0, and every other value, such as 7 or -3,
     * becomes 1.
     */
    public int normalizeState(int t) {
        return t == ApplyState.APPLIED.ordinal() ? ApplyState.APPLIED.ordinal() : t == ApplyState.UNAPPLIED.ordinal() ? ApplyState.UNAPPLIED.ordinal() : ApplyState.UNAPPLIED.ordinal();
    }

    /**
     * Values of 2 or more are clamped to 1 and written back with a warning; for example, a stored
     * 5 is returned as 1. Negative values pass through unchanged.
     */
    public int getState() {
        if (this.state >= ApplyState.values().length) {
            LogUtil.logWarning("PowerOptimizerApp", "saved type is more than 1,v=[" + this.state + "]");
            this.state = ApplyState.values().length - 1;
        }
        return this.state;
    }

    public void setState(int t) {
        // Any input other than 0 or 1 is stored as UNAPPLIED.
        switch (t) {
            case 0:
                this.state = ApplyState.APPLIED.ordinal();
                break;
            case 1:
                this.state = ApplyState.UNAPPLIED.ordinal();
                break;
            default:
                this.state = ApplyState.UNAPPLIED.ordinal();
                break;
        }
        // Logged on every call, whatever the value.
        LogUtil.logWarning("PowerOptimizerApp", "new saved type=[" + this.state + "]");
    }
}
