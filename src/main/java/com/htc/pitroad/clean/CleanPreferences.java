/*
 * Reads two numeric clean settings from the setting provider, with string defaults of 30 days and
 * 1000, and keeps a flag for whether the junk alarm was set up in the private "CleanPreference"
 * shared preferences.
 */
package com.htc.pitroad.clean;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.pitroad.R;
import com.htc.pitroad.util.CommonUtil;

public class CleanPreferences {
    public static long getPreUseDays(Context context) {
        String days_string = CommonUtil.readSettingProvider(context,
                context.getString(R.string.pre_use_key), "30");
        long days = 0;
        // A stored value that is not a plain integer yields 0, not the default of 30.
        try {
            days = Integer.parseInt(days_string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return days;

    }

    public static int getPreJunkThreshold(Context context) {
        String threshold_string = CommonUtil.readSettingProvider(context,
                context.getString(R.string.pre_junk_key), "1000");
        int threshold = 0;
        // The threshold follows the same rule: unparsable text gives 0 rather than 1000.
        try {
            threshold = Integer.parseInt(threshold_string);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return threshold;

    }

    public static void setJunkAlarmInit(Context context, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CleanPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("junk_alarm_init", value);
        // commit writes synchronously on the calling thread before returning.
        editor.commit();
    }
    public static boolean isJunkAlarmInit(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CleanPreference", Context.MODE_PRIVATE);
        // False until setJunkAlarmInit has stored a value.
        boolean value = sharedPreferences.getBoolean("junk_alarm_init", false);
        return value;
    }
}
