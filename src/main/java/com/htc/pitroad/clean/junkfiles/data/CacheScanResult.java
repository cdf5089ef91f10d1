/*
 * Collects cache items and their combined size for one scan or refresh. add keeps totalSize as the
 * running sum of added sizes, while setTotalSize lets refreshItem overwrite it after adjusting a
 * single item.
 */
package com.htc.pitroad.clean.junkfiles.data;

import java.util.ArrayList;

public class CacheScanResult {
    private ArrayList<CacheItem> items;
    private long totalSize;

    public CacheScanResult() {
        this.items     = null;
        this.totalSize = 0L;
        this.items     = new ArrayList();
        this.totalSize = 0L;
    }

    public CacheScanResult(ArrayList<CacheItem> sourceItems, long totalSize) {
        this.items     = null;
        this.totalSize = 0L;
        // Copies the list but not the items, so removals here leave the source list intact.
        this.items     = new ArrayList(sourceItems);
        this.totalSize = totalSize;
    }

    public void add(CacheItem item) {
        this.items.add(item);
        this.totalSize += item.size;
    }

    public ArrayList<CacheItem> getItems() {
        return this.items;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
