/*
 * Supplies a fixed two-entry list of package names, built with the single-argument AppOptInfo
 * constructor, under its own tag; getItemMap keys it by package name.
 */
package com.htc.pitroad.optfgapp.config.list;

import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.util.OfaUtils;

import java.util.LinkedList;

public class RatingIgnoreList extends ConfigList {

    @Override
    protected void loadItems() {
        if(items == null){
            items = new LinkedList<>();
            items.add(new AppOptInfo("com.google.android.apps.maps"));
            items.add(new AppOptInfo("com.facebook.katana"));
        }
    }

    @Override
    protected String queryListName() {
        return OfaUtils.buildTag("ConfigListRatingIgnore");
    }
}
