/*
 * Supplies a fixed list of 21 package entries, each built with the flag true, and names the list
 * with a tag from OfaUtils.buildTag. The list is filled once, on the first loadItems call, in the
 * order written, and ConfigList.getItemMap turns it into a lookup keyed by package name.
 */
package com.htc.pitroad.optfgapp.config.list;

import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;

import java.util.LinkedList;

public class BlackListVer0 extends ConfigList {

    @Override
    protected String queryListName() {
        return OfaUtils.buildTag("ConfigListBlackVer0");
    }

    @Override
    protected void loadItems() {
        // The null check makes reloading a no-op, so getItemMap can call this on every request
        // without duplicating entries.
        if(items == null){
            items = new LinkedList<>();

            items.add(new AppOptInfo("com.htc.contacts", true));
            items.add(new AppOptInfo("com.emoji.keyboard.touchpal", true));
            items.add(new AppOptInfo("com.htc.launcher", true));
            // This entry is the bare prefix "com.htc."; in the map from getItemMap it is an
            // ordinary key, matched only by that exact string in a plain lookup.
            items.add(new AppOptInfo("com.htc.", true));

            // --- Apps of Google ---
            items.add(new AppOptInfo("com.google.android.calendar", true));
            items.add(new AppOptInfo("com.android.chrome", true));
            items.add(new AppOptInfo("com.google.android.gm", true));
            items.add(new AppOptInfo("com.google.android.talk", true));

            items.add(new AppOptInfo("com.htc.android.mail", true));
            items.add(new AppOptInfo("com.htc.sense.mms", true));
            items.add(new AppOptInfo("com.android.settings", true));
            items.add(new AppOptInfo("com.htc.android.htcsetupwizard", true));
            items.add(new AppOptInfo("com.htc.soundrecorder", true));

            items.add(new AppOptInfo("com.htc.pitroad", true));
            items.add(new AppOptInfo("com.htc.zero", true));

            items.add(new AppOptInfo("jp.naver.line.android", true));
            items.add(new AppOptInfo("com.google.android.apps.tachyon", true));  // Duo
            items.add(new AppOptInfo("com.google.android.videos", true));

            items.add(new AppOptInfo("com.skysoft.kkbox.android", true));

            items.add(new AppOptInfo("com.google.android.apps.maps", true));
            items.add(new AppOptInfo("com.google.android.youtube", true));
        }
    }
}
