/*
 * Small shared helpers: the current time in whole seconds, today's date as a compact
 * year-month-day string (null if formatting throws), and BiLog, which gates debug and warning
 * output.
 */
package com.htc.pitroad.bi;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BiUtils {

    private static final String TAG = "PitroadBiUtils";

    public static Integer currentTimeSeconds() {
        return new Integer((int)(System.currentTimeMillis() / 1000));
    }

    public static String getDate() {
        String date = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyMMdd", Locale.US);
            // Get current date
            GregorianCalendar calendar = new GregorianCalendar();
            date = dateFormat.format(calendar.getTime());
        } catch(Exception e) {
            Log.w(TAG, "[getDate] Error. e " + e);
        }
        return date;
    }

    public static class BiLog {
        static String TAG = "PitroadBi";

        /**
         * Output is gated on the fixed "PitroadBi" tag's loggable level, not on the caller's tag,
         * so raising that one tag to DEBUG enables logging for every caller while messages still
         * appear under their own tags.
         */
        public static boolean isEnabled() {
            return Log.isLoggable(TAG, Log.DEBUG);
        }

        public static void debug(String tag, String message) {
            if(isEnabled()) {
                Log.d(tag, message);
            }
        }

        public static void warn(String tag, String message) {
            if(isEnabled()) {
                Log.w(tag, message);
            }
        }
    }
}
