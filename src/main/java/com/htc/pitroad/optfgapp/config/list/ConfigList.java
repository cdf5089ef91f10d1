/*
 * Base for fixed package lists: subclasses name the list and fill items, and getItemMap lazily
 * builds a package-name map from them.
 */
package com.htc.pitroad.optfgapp.config.list;

import com.htc.pitroad.optfgapp.model.AppOptInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ConfigList {
    protected String listName;
    protected List<AppOptInfo> items;
    protected Map<String, AppOptInfo> itemMap;
    abstract protected String queryListName();
    abstract protected void loadItems();
    /**
     * Runs before subclass fields are set, so queryListName must not depend on them.
     */
    public ConfigList() {
        listName = queryListName();
    }

    public Map<String, AppOptInfo> getItemMap() {
        loadItems();

        if ( null != itemMap){
            return itemMap;

        } else {
            // Init container
            itemMap = new HashMap<>();

            // Gen map for query
            for (AppOptInfo info : items) {
                // A duplicate package name overwrites the earlier one, so the last entry added
                // wins.
                itemMap.put(info.getPkgName(), info);
            }
            return itemMap;
        }
    }
}
