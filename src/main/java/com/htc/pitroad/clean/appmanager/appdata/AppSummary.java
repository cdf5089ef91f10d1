/*
 * Mutable holder for a summary row: title and summary text, an icon, a size total and a list of
 * issue records.
 */
package com.htc.pitroad.clean.appmanager.appdata;

import android.graphics.drawable.Drawable;

import com.htc.pitroad.clean.appmanager.db.RecentDbManager;

import java.util.List;

public class AppSummary {
    public String title = "";
    public String summary = "";
    public Drawable icon = null;
    public long totalSize = 0;
    public List<RecentDbManager.IssueRecord> items = null;
    
}
