/*
 * Keeps one static list of four junk groups, cache, APK, temp and memory, in that order, with
 * titles taken from string resources. loadGroups must run before setGroupSelected, whose position
 * indexes that order, and getGroups returns the list itself.
 */
package com.htc.pitroad.clean.junkfiles.data;

import android.content.Context;

import com.htc.pitroad.R;

import java.util.ArrayList;

public class JunkGroups
{
    private static ArrayList<JunkGroup> groups = new ArrayList<JunkGroup>();

    public static void loadGroups(Context context)
    {
        // Clearing first keeps repeated calls at exactly four groups.
        groups.clear();
        
        JunkGroup cache = new JunkGroup();
        cache.title = context.getString(R.string.junkfiles_group_title_cache);
        
        JunkGroup apk = new JunkGroup();
        apk.title = context.getString(R.string.junkfiles_group_title_apk);
        
        JunkGroup temp = new JunkGroup();
        temp.title = context.getString(R.string.junkfiles_group_title_temp);
        
        JunkGroup memory = new JunkGroup();
        memory.title = context.getString(R.string.landing_page_indicator_memory);
        
        groups.add(cache);
        groups.add(apk);
        groups.add(temp);
        groups.add(memory);
    }

    public static ArrayList<JunkGroup> getGroups()
    {
        return groups;
    }

    /**
     * posision must be 0 to 3 after loadGroups; before it the list is empty and any position is
     * out of range.
     */
    public static void setGroupSelected(int posision, boolean selected)
    {
        groups.get(posision).selected = selected;
    }
}
