package com.htc.pitroad.clean.junkfiles.data;

import java.util.ArrayList;

/**
 * Holds the scanned running applications and the total size of the selected ones.
 */
public class MemoryScanResult
{

    private ArrayList<JunkItem> items = null;
    private long totalSize = 0;

    public MemoryScanResult()
    {
        items = new ArrayList<JunkItem>();
        totalSize = 0;
    }

    public void addItem(JunkItem item)
    {
        items.add(item);
        // Counts only items selected when added; later selection changes do not update the total.
        totalSize += item.isSelected() ? item.size : 0; // skip unchecked item
    }

    public ArrayList<JunkItem> getItems()
    {
        // Returns the live list, not a copy.
        return items;
    }

    public long getTotalSize()
    {
        return totalSize;
    }
}
