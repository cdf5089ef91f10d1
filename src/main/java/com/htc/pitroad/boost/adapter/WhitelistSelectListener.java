package com.htc.pitroad.boost.adapter;

/**
 * Interface definition for a callback to be invoked when selected state is changed
 */
public interface WhitelistSelectListener {
    /**
     * selected is the row's new enabled state, and name is its label.
     */
    void onSelectionChanged(boolean selected, String name);
}
