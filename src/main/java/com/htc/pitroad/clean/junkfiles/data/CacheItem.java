/*
 * Holds one app's scanned cache: package, label, icon and size in bytes; new items start selected,
 * with an empty label and no icon.
 */
package com.htc.pitroad.clean.junkfiles.data;

import android.graphics.drawable.Drawable;

public class CacheItem implements Selectable {
    public String packageName;
    public Drawable icon;
    public String label;
    public long size;
    public boolean selected;

    public CacheItem() {
        this.icon     = null;
        this.label    = "";
        this.size     = 0;
        this.selected = true;
    }

    @Override
    public boolean isSelected() {
        return this.selected;
    }
}
