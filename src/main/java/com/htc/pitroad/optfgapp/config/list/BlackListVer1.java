/*
 * Supplies a second fixed set of 13 package entries, each built with the flag true, under its own
 * tag name; unlike BlackListVer0 it has no bare prefix entry. Entries are added once, while items
 * is still null, and getItemMap keys them by package name.
 */
package com.htc.pitroad.optfgapp.config.list;

import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;

import java.util.LinkedList;

public class BlackListVer1 extends ConfigList {

    @Override
    protected void loadItems() {
        // Guarded so repeated getItemMap calls reuse the same 13 entries.
        if(items == null){
            items = new LinkedList<>();

            // --- Not allow optimize ---
            items.add(new AppOptInfo("com.htc.contacts", true));
            items.add(new AppOptInfo("com.emoji.keyboard.touchpal", true));
            items.add(new AppOptInfo("com.emoji.keyboard.touchpal.oem", true));
            items.add(new AppOptInfo("com.htc.launcher", true));
            items.add(new AppOptInfo("com.android.settings", true));
            items.add(new AppOptInfo("com.htc.pitroad", true));
            items.add(new AppOptInfo("com.android.incallui", true));
            items.add(new AppOptInfo("com.android.chrome", true));

            items.add(new AppOptInfo("com.google.android.apps.tachyon", true));
            items.add(new AppOptInfo("com.google.android.videos", true));
            items.add(new AppOptInfo("com.skysoft.kkbox.android", true));
            items.add(new AppOptInfo("com.google.android.apps.maps", true));
            items.add(new AppOptInfo("com.google.android.youtube", true));
        }
    }

    @Override
    protected String queryListName() {
        return OfaUtils.buildTag("ConfigListBlackVer1");
    }
}
