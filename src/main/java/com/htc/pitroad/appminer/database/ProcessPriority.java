/*
 * Turns process levels and importance values into a yes-or-no test of whether a running process is
 * important enough for a requested priority. isLevelMatch first converts a level with
 * getLevelInterval and then applies the importance rules of isImportanceMatch.
 */
package com.htc.pitroad.appminer.database;

import android.app.ActivityManager;

public class ProcessPriority {
    // Maps a process level to an importance value; -1 means unknown.
    public static int getLevelInterval(int level) {
        if (level == -1) {
            return 1000;
        }
        if (level >= 12) {
            return 400;
        }
        if (level >= 10) {
            return 300;
        }
        if (level > 9) {
            return 170;
        }
        if (level >= 7) {
            return 230;
        }
        if (level >= 6) {
            return 200;
        }
        if (level >= 5) {
            return 325;
        }
        if (level >= 4) {
            return 125;
        }
        return 100;
    }

    /**
     * A null processInfo always fails. Priority 1 accepts a creator importance of 125 or 100, or a
     * process importance of at most 125. Priority 2 accepts only 100, or a process importance of
     * at most 100, and every other priority passes.
     */
    public static boolean isImportanceMatch(ActivityManager.RunningAppProcessInfo processInfo, int createrByImportance, int priority) {
        if (processInfo != null) {
            if (priority == 1) {
                if (createrByImportance == 125 || createrByImportance == 100 || processInfo.importance <= 125) {
                    return true;
                }
            } else if (priority != 2) {
                return true;
            } else {
                if (createrByImportance == 100 || processInfo.importance <= 100) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isLevelMatch(ActivityManager.RunningAppProcessInfo processInfo, int createrByLevel, int priority) {
        return isImportanceMatch(processInfo, getLevelInterval(createrByLevel), priority);
    }
}
