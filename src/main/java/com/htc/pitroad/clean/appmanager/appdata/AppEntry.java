package com.htc.pitroad.clean.appmanager.appdata;

import android.graphics.drawable.Drawable;

/**
 * Mutable row for one app; cacheSize holds the service's getAppLastLaunchDate value, which sort type 1
 * orders by.
 */
public class AppEntry {
    
    public String key;
    public Drawable icon = null;
    public String label = "";
    public String packageName;
    public long dataSize = 0;
    public long lastUpdateTime;
    public long cacheSize;
    public boolean selected = false;
    public boolean checked = false;
    
    public AppEntry() {
    }
    
    public AppEntry(String key) {
        this.key = key;
    }
    
}
