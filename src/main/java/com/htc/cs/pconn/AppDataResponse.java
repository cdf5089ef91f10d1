/*
 * Immutable value holder for per-app statistics: a category, memory and data figures, lock and
 * game-tuning counts with their per-device counterparts, and background and foreground power.
 * Nothing is validated, so any string may be null and any number zero or negative. toString lists
 * every field in declaration order as key=value pairs.
 */
package com.htc.cs.pconn;

public final class AppDataResponse {
    
    /**
     * Accepted unchecked and may be null; toString then prints "null".
     */
    public final String   category;
    public final long     maxMemory;
    public final long     aveMemory;
    public final long     aveData;
    public final long     lockCount;
    public final long     gameTuningCount;
    public final long     lockDeviceCount;
    public final long     gameTuningDeviceCount;
    public final double   backgroundPower;
    public final double   foregroundPower;

    /**
     * Parameters map one to one onto the fields in the same order, eight longs followed by two
     * doubles, so two adjacent longs passed in swapped order still compile.
     */
    public AppDataResponse(
            String category,
            long maxMemory,
            long aveMemory,
            long aveData,
            long lockCount,
            long gameTuningCount,
            long lockDeviceCount,
            long gameTuningDeviceCount,
            double backgroundPower, 
            double foregroundPower) {
        
        this.category = category;
        this.maxMemory = maxMemory;
        this.aveMemory = aveMemory;
        this.aveData = aveData;
        this.lockCount = lockCount;
        this.gameTuningCount = gameTuningCount;
        this.lockDeviceCount = lockDeviceCount;
        this.gameTuningDeviceCount = gameTuningDeviceCount;
        this.backgroundPower = backgroundPower;
        this.foregroundPower = foregroundPower;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("category=").append(this.category).append(", ");
        s.append("maxMemory=").append(this.maxMemory).append(", ");
        // Printed keys differ from the field names here: aveMemory is printed as averageMemory and
        // aveData as averageData, so anything matching log output must use the printed keys.
        s.append("averageMemory=").append(this.aveMemory).append(", ");
        s.append("averageData=").append(this.aveData).append(", ");
        s.append("lockCount=").append(this.lockCount).append(", ");
        s.append("gameTuningCount=").append(this.gameTuningCount).append(", ");
        s.append("lockDeviceCount=").append(this.lockDeviceCount).append(", ");
        s.append("gameTuningDeviceCount=").append(this.gameTuningDeviceCount).append(", ");
        s.append("backgroundPower=").append(this.backgroundPower).append(", ");
        s.append("foregroundPower=").append(this.foregroundPower);
        return s.toString();
    }
}
