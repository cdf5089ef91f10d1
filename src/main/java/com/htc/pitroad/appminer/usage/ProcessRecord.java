/*
 * Mutable record for one named process: its pids, packages and state, memory figures in kilobytes
 * where -1 means not yet measured, and timing fields. Equality and hash use only processName, so
 * two records with the same name match in maps and sets whatever their pids or figures.
 */
package com.htc.pitroad.appminer.usage;

import java.util.ArrayList;
import java.util.Date;

public class ProcessRecord {
    public ArrayList<Integer> pids = new ArrayList<Integer>();
    public int state = 0;
    public String[] packageNames = null;
    public String processName = null;

    public long peakMemory = -1;
    public long averageMemory = -1;
    public long currentMemory = -1;
    public long[] memoryHistory = new long[7];

    public long startTime = 0;
    public long totalTime = 0;

    public Date lastUpdate = null;
    public long lastDuration = 0;

    public boolean hasPids() {
        return (pids.size() > 0);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null)
            return false;
        if(getClass() != obj.getClass())
            return false;
        ProcessRecord other = (ProcessRecord)obj;
        return (processName == null ? other.processName == null : processName.equals(other.processName));
    }

    @Override
    public int hashCode() {
        return (processName == null ? 0 : processName.hashCode());
    }
}
