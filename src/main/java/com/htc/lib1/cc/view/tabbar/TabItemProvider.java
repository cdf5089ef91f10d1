package com.htc.lib1.cc.view.tabbar;

/**
 *  Defines the TabBar's item.
 *
 */
public interface TabItemProvider {
    /**
     * Returns the data of a TabBar's item at the given position. 
     * 
     * @param position The position in the TabBar model
     * @return The data at the specified position.
     */
    public CharSequence getTitle(int position);
    
    /**
     * Returns the badge value of a TabBar's item at the given position. 
     * 
     * @param position The position in the TabBar model
     * @return The data at the specified position.
     */    
    public int getBadgeCount(int position);
    
    /** This returns if Edit mode is enabled */
    public boolean isEditable();

    /** This returns whether multiple selection supported */
    public boolean isSelectable();    
}
