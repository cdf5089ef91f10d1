package com.htc.lib1.cc.view.tabbar;

import com.htc.lib1.cc.view.tabbar.TabBarModel.TabItemSource;

/**
 *  Provides TabBar model.
 *
 */
public interface TabBarModelProvider {
    /**
     * Provides the TabBar model that handles Tabs and content.
     * 
     * @return TabBar model
     */
    public TabItemSource getModel();
}
