/*
 * Keeps two fixed lists of package names, filled once in the static initializer and queried
 * through static lookups. Both lookups treat an exception during the check as a match.
 */
package com.htc.pitroad.autostart.object;

import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class AutoStartPredefineList {

    /**
     * Packages that make isInNotificationBlackList return true; only the static block adds to it.
     */
    private static List<String> notificationBlackList = new ArrayList<String>();
    /**
     * Packages that make isInMustBeHiddenList return true.
     */
    private static List<String> mustBeHiddenList = new ArrayList<String>();

    static {
        notificationBlackList.add("com.google.android.apps.plus");
        notificationBlackList.add("com.google.android.talk");

        mustBeHiddenList.add("com.htc.pitroad");
        mustBeHiddenList.add("com.htc.pitroad.enhancerservice");
        mustBeHiddenList.add("com.htc.htccupd");
        mustBeHiddenList.add("com.android.settings");
        mustBeHiddenList.add("com.htc.flashlight");
        mustBeHiddenList.add("com.android.calculator");
        mustBeHiddenList.add("com.android.calculator2");
        mustBeHiddenList.add("com.htc.launcher");
        mustBeHiddenList.add("com.htc.powersavinglauncher");
    }

    public static boolean isInNotificationBlackList(String pkg) {
        boolean isInList = false;
        try {
            // contains compares with equals, so a match is exact and case-sensitive; a null pkg
            // gives false because no null entry is added.
            isInList = notificationBlackList.contains(pkg);
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardPredefineList",
                    "[isInNotificationBlackList] error: " + ex.getMessage(), ex);
            // A failed check counts as listed, so an error makes the package behave as
            // blacklisted.
            isInList = true;
        }
        return isInList;
    }

    public static boolean isInMustBeHiddenList(String pkg) {
        boolean isInList = false;
        try {
            isInList = mustBeHiddenList.contains(pkg);
        } catch (Exception ex) {
            LogUtil.logException("AutoStartGuardPredefineList",
                    "[isInMustBeHiddenList] error: " + ex.getMessage(), ex);
            // Same rule as the blacklist: on error the package is reported as must-be-hidden.
            isInList = true;
        }
        return isInList;
    }

}
