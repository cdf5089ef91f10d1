/*
 * Sets the framework Preference's private mCanRecycleLayout flag on a given preference by
 * reflection. The looked-up Field is cached in static state, so the lookup runs only on the first
 * call and later calls reuse its result. Callers get a code back and can ignore it.
 */
package com.htc.pitroad.widget.settings;

import android.preference.Preference;

import com.htc.pitroad.util.LogUtil;

import java.lang.reflect.Field;

class PreferenceLayoutHelper {
    private static final String TAG = PreferenceLayoutHelper.class.getSimpleName();
    private static Field recycleField;
    private static boolean reflectionFailed = false;

    // Returns 1 on success, 0 if the field could not be written and -1 if it does not exist.
    public static int setCanRecycleLayout(Preference preference, boolean canRecycleLayout) {
        int ret = -1;
        // Once the first lookup has left the field null, later calls log and return -1 without
        // searching again.
        if (recycleField == null && reflectionFailed) {
            LogUtil.logDebug(TAG, "No mCanRecycleLayout found in Preference class");
        } else {
            if (recycleField == null) {
                try {
                    recycleField = Preference.class.getDeclaredField("mCanRecycleLayout");
                    recycleField.setAccessible(true);
                } catch (NoSuchFieldException e) {
                    LogUtil.logWarning(TAG, e.getMessage());
                }
                reflectionFailed = true;
            }
            if (recycleField == null) {
                LogUtil.logDebug(TAG, "No mCanRecycleLayout found in Preference class");
            } else {
                try {
                    // Writes the flag on this one preference instance; the cached Field is shared
                    // by every caller.
                    recycleField.setBoolean(preference, canRecycleLayout);
                    ret = 1;
                } catch (IllegalAccessException e) {
                    LogUtil.logException(TAG, e.getMessage(), e);
                    ret = 0;
                }
            }
        }
        return ret;

    }

}
