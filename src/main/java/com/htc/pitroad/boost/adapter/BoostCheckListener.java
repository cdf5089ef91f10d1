package com.htc.pitroad.boost.adapter;

/**
 * Called when the check box get checked or unchecked
 */
public interface BoostCheckListener {
    /**
     * The value is the row's last active time, negated when the row was unchecked.
     */
    void onItemChecked(long accTimeAndStatus);
}
