package com.htc.pitroad.applock.ui.activities;

import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

/**
 * This class represents each item in the application list.
 */
public class AppListItem {
    /**
     * Specifies the type of an item.
     */
    public enum ItemType { SEPARATOR, NORMAL, SUGGESTION }

    /**
     * Application package name.
     */
    private String packageName = null;
    
    /**
     * Classify item(array of list view).
     */
    private ItemType type = ItemType.NORMAL;

    /**
     * A boolean value indicates whether the app has been locked or not.
     */
    private boolean locked = false;
    
    /**
     * Containing the resource information about an application's activity.
     */
    private ResolveInfo resolveInfo = null;

    private Drawable icon = null;

    private CharSequence label = null;

    /**
     * Delegates with type NORMAL; the second argument becomes the locked flag.
     */
    public AppListItem(String pkgName, boolean lockAfterScreenOff, ResolveInfo info) {
        this(pkgName, lockAfterScreenOff, info, ItemType.NORMAL);
    }
    
    public AppListItem(String pkgName, boolean locked, ResolveInfo info, ItemType type) {
        this.packageName = pkgName;
        this.locked = locked;
        this.resolveInfo = info;
        this.type = type;
    }
    
    public String getPackageName() {
        return this.packageName;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean toLocked) {
        this.locked = toLocked;
    }

    public ResolveInfo getResolveInfo() {
        return this.resolveInfo;
    }

    /**
     * Icon and label start null and are filled in by the adapter on first display, so null means
     * not loaded yet.
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public void setLabel(CharSequence label) {
        this.label = label;
    }

    public CharSequence getLabel() {
        return this.label;
    }

    public ItemType getType() { return this.type; }

    /**
     * Resets every field, including type, to null or false. After this, getType() returns null,
     * and the adapter's type checks then treat the item as a normal row.
     */
    public void clear() {
        this.resolveInfo = null;
        this.packageName = null;
        this.locked = false;
        this.label = null;
        this.icon = null;
        this.type = null;
    }
}
