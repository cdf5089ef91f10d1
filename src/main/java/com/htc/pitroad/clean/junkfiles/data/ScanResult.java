/*
 * Groups scanned files by GroupType, keeping a list and a running size total for each type in
 * arrays indexed by the enum's ordinal.
 */
package com.htc.pitroad.clean.junkfiles.data;

import com.htc.pitroad.clean.JunkCategory.GroupType;

import java.util.ArrayList;

/**
 * Holds the scanned junk files and their total size per group.
 */
public class ScanResult
{

    private ArrayList<FileWrapper>[] entriesByType;
    private long[] sizesByType;

    public ScanResult()
    {
        // Sized from GroupType.values(), so every enum constant has a slot.
        entriesByType = new ArrayList[GroupType.values().length];
        sizesByType = new long[GroupType.values().length];

        for (int i = 0; i < entriesByType.length; i++)
        {
            entriesByType[i] = new ArrayList<FileWrapper>();
        }
    }

    public void addEntry(FileWrapper file, GroupType gt)
    {
        int index = gt.ordinal();
        entriesByType[index].add(file); // add to selected group
        // The size is read once, when the file is added.
        sizesByType[index] += file.getSize(); // add the file size
    }

    public ArrayList<FileWrapper> getEntries(GroupType gt)
    {
        // Returns the stored list itself; FileDataManager sorts it in place.
        return entriesByType[gt.ordinal()];
    }

    public long getTotalSize(GroupType gt)
    {
        return sizesByType[gt.ordinal()];
    }
}
