/*
 * Formats the current local date as eight digits, year then month then day, both as a string and
 * as an int. On failure the string is null and the int is 0.
 */
package com.htc.pitroad.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class TimeUtils {
    public static String getStrDate() {
        String dateString = null;
        try {
            // With three pattern letters, a four-digit year is still printed in full, so the
            // result has eight digits. Locale.US keeps them ASCII so getIntDate can parse them.
            SimpleDateFormat dataFormat = new SimpleDateFormat("yyyMMdd", Locale.US);
            GregorianCalendar cal = new GregorianCalendar();
            dateString = dataFormat.format(cal.getTime());
        } catch (Exception e) {
            LogUtil.logWarning("TimeUtils", "[getStrDate] Error. e " + e);
        }

        return dateString;
    }

    public static int getIntDate() {
        int intDate = 0;
        String strDate = getStrDate();
        // A null or unparsable string leaves 0. An eight-digit value fits easily within an int.
        if (strDate != null && !TextUtils.isEmpty(strDate)) {
            try {
                intDate = Integer.parseInt(strDate);
            } catch (NumberFormatException e) {
                LogUtil.logWarning("TimeUtils", "[getIntDate] Error. e " + e);
            }
        }

        return intDate;
    }
}
