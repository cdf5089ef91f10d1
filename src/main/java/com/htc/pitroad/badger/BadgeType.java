/*
 * Badge categories, each holding the shared-preferences key its count is stored under.
 */
package com.htc.pitroad.badger;

public enum BadgeType {
    JUNK("junk_badge_count"),
    APPMGR("appmgr_badge_count"),
    APPLOCK("applock_badge_count"),
    POWER("power_badge_count");

    public final String key;

    BadgeType(String key) {
        this.key = key;
    }
}
