package com.htc.pitroad.boost.model;

import android.graphics.drawable.Drawable;

public class RunningAppInfo implements Comparable {
    public Drawable icon;
    public String label;
    public String packageName;
    public String processName;
    public String[] pkgNames = null;
    public int level;
    public long memorySize = 0;
    public int type;
    public long lastActiveTime;
    public long launchTime;
    public boolean enabled = true;
    public int useCount = 0;
    public int killCount = 0;


    /**
     * constructor
     */
    public RunningAppInfo() {

    }

    /**
     * constructor
     *
     * @param pkgName the package name
     * @param lv the level
     * @param tp the type
     */
    public RunningAppInfo(String pkgName, int lv, int tp) {
        processName = pkgName;
        level = lv;
        type = tp;
    }

    /**
     * constructor
     *
     * @param flag flag
     */
    public RunningAppInfo(boolean flag) {
        enabled = flag;
    }

    /**
     * Throws ClassCastException for anything that is not a RunningAppInfo.
     */
    public int compareTo(Object another) {
        return compareRank((RunningAppInfo)another);
    }

    /**
     * compare running app now is more rank
     *
     * @param another the running app to compare.
     * @return a negative integer, zero, or a positive integer as this object
     *	         is less than, equal to, or greater than the specified object.
     */
    public int compareRank(RunningAppInfo another) {
        Boolean btmp = new Boolean(enabled);

        if (btmp.compareTo(another.enabled) == 0) {
            if (lastActiveTime > another.lastActiveTime)
                return -1;
            else if (lastActiveTime < another.lastActiveTime)
                return 1;
            else return 0;
        } else {
            // Compares the negations because Boolean orders false before true. An enabled this
            // against a disabled other gives false vs true, which is negative.
            btmp = new Boolean(!enabled);
            return btmp.compareTo(another.enabled == false);
        }
    }

    @Override
    public String toString() {
        return packageName;
    }
}
