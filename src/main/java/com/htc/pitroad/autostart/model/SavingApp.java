/*
 * Holds one app's package name, label and saved type, and converts between stored and display
 * types: stored 0, 1 and 2 show as 2, 0 and 1, and the reverse mapping undoes this, with any
 * unlisted value treated as stored 2 or display 1.
 */
package com.htc.pitroad.autostart.model;

import com.htc.pitroad.util.LogUtil;

public class SavingApp {
    public String label;
    public int savedType;
    public String packageName;

    public SavingApp(String pkg) {
        this.packageName = pkg;
    }

    // Stored types above 2 are clamped to 2
    public int getSavedType () {
        // The clamp writes back to the field, while negative values pass through unchanged.
        if (savedType > 2){
            LogUtil.logWarning("AutoStart_BtrSavingApp", "saved type is more than 2,v=[" + savedType +"]");
            savedType = 2;
        }
        return savedType;
    }

    // Maps the stored type to the type used for display
    public int getDisplayType () {
        int displayType = 1;
        if (savedType == 0) {
            displayType = 2;
        } else if (savedType == 1){
            displayType = 0;
        }
        return displayType;
    }

    // Maps a display type back to the stored type
    public int toSavedType (int type) {
        int toSavedType = 2;
        if (type == 0) {
            toSavedType = 1;
        } else if (type == 2) {
            toSavedType = 0;
        }
        return toSavedType;
    }

    /**
     * Takes a display type and stores it with the same mapping as toSavedType, so 0 stores 1 and
     * an out-of-range 5 stores 2.
     */
    public void setSavedType( final int type) {
        switch (type) {
            case 0:
                savedType = 1;
                break;
            case 2:
                savedType = 0;
                break;
            default:
                savedType = 2;
                break;
        }

        LogUtil.logWarning("AutoStart_BtrSavingApp", "new saved type=[" + savedType + "]");
    }
}
