/*
 * Holds a growing list of app entries together with a running size total, so a scan can collect
 * results and hand the list, total and default locale over in one object.
 */
package com.htc.pitroad.clean.appmanager.appdata;

import java.util.ArrayList;
import java.util.Locale;

public class AppDataList {
    private ArrayList<AppEntry> entries = null;
    private long totalSize = 0;
    public final Locale locale = Locale.getDefault();
    
    public AppDataList() {
        entries = new ArrayList<AppEntry>();
        totalSize = 0;
    }
    
    /**
     * Copies the references into a new ArrayList, so later adds do not change the caller's list,
     * but the AppEntry objects stay shared; the total is taken as given rather than summed.
     */
    public AppDataList(ArrayList<AppEntry> appList, long total) {
        entries = new ArrayList<AppEntry>(appList);
        totalSize = total;
    }

    public void addEntry(AppEntry appEntry){
        entries.add(appEntry);
        totalSize += appEntry.dataSize;
    }
    public ArrayList<AppEntry> getEntries() {
        return entries;
    }
    public long getTotalSize() {
        return totalSize;
    }
    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
    
}
