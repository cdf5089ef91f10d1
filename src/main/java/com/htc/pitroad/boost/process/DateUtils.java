/*
 * Calendar helpers that work in the device's default time zone and locale. They test whether two
 * instants fall on the same day, truncate to the start of a day or hour, format dates and read the
 * hour of day. The class also shows a toast with a custom layout. Each helper builds its own
 * Calendar or SimpleDateFormat per call, so no state is shared between calls.
 */
package com.htc.pitroad.boost.process;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.pitroad.R;
import com.htc.pitroad.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * A holder that only stores the two longs passed to its constructor.
     */
    public static class TimeRange {

        public long totalSize = 0L;
        public long periodSize = 0L;

        public TimeRange(long totalSize, long periodSize) {
            this.totalSize = totalSize;
            this.periodSize = periodSize;

        }

    }


    /*
     * Compare the calendar day with today
     */
    public static boolean isSameDay(Calendar calendar) {
        int thisDayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
        Calendar today = Calendar.getInstance();
        int otherDayOfYear = today.get(Calendar.DAY_OF_YEAR);
        // Both the day of year and the year must match. Comparing the day of year alone would call
        // 5 March of two different years the same day.
        if (thisDayOfYear == otherDayOfYear && calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the hour, minute, second and millisecond in local time, e.g. 14:37:05.120 becomes
     * 00:00:00.000 of the same date.
     */
    public static long startOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Keeps the hour and zeroes the smaller fields, e.g. 14:37:05.120 becomes 14:00:00.000.
     */
    public static long startOfHour(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Like isSameDay, the year and the day of the year are compared.
     */
    public static boolean isSameDayMillis(long millis1, long millis2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(millis1);
        int thisDayOfYear = calendar1.get(Calendar.DAY_OF_YEAR);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(millis2);
        int otherDayOfYear = calendar2.get(Calendar.DAY_OF_YEAR);
        // Same rule as isSameDay, but both instants come from the arguments instead of one being
        // now.
        if (thisDayOfYear == otherDayOfYear && calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)) {
            return true;
        } else {
            return false;
        }
    }

    public static String formatMonthDay(long millis) {
        // The month abbreviation follows the default locale, e.g. "Mar 5" in English.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d");
        return sdf.format(new Date(millis));
    }

    /**Get time formated with yyyy/MM/dd HH:mm:ss.
     */
    public static String formatDateTime(long millis) {
        // HH gives a 24-hour clock, e.g. 2:05:09 in the afternoon prints as 14:05:09.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        return sdf.format(new Date(millis));
    }

    /**Get hour of day.
     */
    public static int getHourOfDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Returns 0 to 23 in local time.
        return calendar.get(Calendar.HOUR_OF_DAY);
    }


    /**
     * Show toast message with given message string.
     */
    public static void showToast(Context ctxt, String strMsg) {
        LayoutInflater m_Inflater = (LayoutInflater) ctxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = m_Inflater.inflate(R.layout.widget_icon_toast_layout, null);
        TextView tvToastMsg = (TextView) view.findViewById(R.id.toast_message);
        tvToastMsg.setText(strMsg);

        Toast toast = new Toast(ctxt);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        // The CommonUtil trim is cancelled before the toast is shown and scheduled again right
        // after, so the two calls bracket show().
        CommonUtil.cancelDelayedTrim();
        toast.show();
        CommonUtil.scheduleDelayedTrim();
    }
}
