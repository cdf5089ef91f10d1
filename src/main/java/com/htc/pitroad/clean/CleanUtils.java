/*
 * Static helpers for the cleaning screens. They format byte sizes and timestamps, convert dp to
 * pixels, resize views or enlarge their touch area, and pull an extension out of a file path.
 * openAppSettings opens the system app-details page and also sends an analytics event.
 * refineRecommendedList prunes a caller's list of recommended packages: for each one,
 * isInactiveSince reads its last launch time from AppInfoServiceHelper, adds the configured day
 * count and compares the result with now. Packages that are still in use are dropped from the list
 * and cleared through BadgeHelper on background threads.
 */
package com.htc.pitroad.clean;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.EventCatalog;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Description:
 * 1.Misc utils
 */
public class CleanUtils {
    private static final String LOG_TAG = "[clean]Utils";

    /**
     * The platform formatter turns a byte count into a localized string with a unit chosen from
     * its magnitude.
     */
    public static String formatFileSize(Context context, long fileSize) {
        return Formatter.formatFileSize(context, fileSize);
    }

    // format timestamp to date
    public static String formatDate(long timestamp) {
        // Zero or negative timestamps return the empty string instead of a date near the epoch; a
        // positive millisecond value is formatted in the default time zone.
        String date = "";

        if (timestamp > 0) {
            // A new formatter is built on every call, so threads never share one instance.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            date = dateFormat.format(calendar.getTime());
        }

        return date;
    }

    // format timestamp to date, time
    public static String formatDateTime(long timestamp) {
        // Same rule as formatDate, with hours, minutes and seconds added on a 24-hour clock.
        String date = "";

        if (timestamp > 0) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timestamp);
            date = dateFormat.format(calendar.getTime());
        }

        return date;
    }

    public static int dpToPx(Resources resources, float dp) {
        // The result is dp times density, truncated toward zero; for example 10 dp at density 2.75
        // gives (int) 27.5 = 27.
        float scale = resources.getDisplayMetrics().density;

        // On such a screen 10 dp always becomes 40 px, whatever density the display reports.
        if (resources.getDisplayMetrics().widthPixels == 1440) {// 1440-pixel-wide screens use a fixed scale of 4
            scale = 4;
        }
        return (int) (dp * scale);
    }

    public static void setViewSize(View view, int width, int height) {
        // Edits the view's existing layout params, so the view must already have them;
        // setLayoutParams is called again so the new size is applied.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = width;
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * Makes parent forward touches within extraSpace pixels around delegateView to delegateView; a
     * parent holds one TouchDelegate, so a later call on the same parent replaces this one.
     */
    public static void expandTouchArea(final View parent, final View delegateView, final int extraSpace) {
        // run after layout so that the hit rect of the delegate view is known
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                // getHitRect reports bounds in the coordinates of delegateView's own parent, so
                // the rectangle only lines up when parent is that direct parent.
                delegateView.getHitRect(bounds);
                // Each side grows by extraSpace: a 48x48 view at (100,100) with extraSpace 16 gets
                // the rect (84,84)-(164,164).
                bounds.top -= extraSpace;
                bounds.bottom += extraSpace;
                bounds.left -= extraSpace;
                bounds.right += extraSpace;
                parent.setTouchDelegate(new TouchDelegate(bounds, delegateView));
            }
        });
    }

    /**
     * Goto App Setting's detail page
     *
     * @param activity
     * @param pkgName
     * @param migrationSettingFirst
     */
    public static void openAppSettings(Activity activity, String pkgName, boolean migrationSettingFirst) {
        // The package: URI selects which app's details page opens; the event below is only sent
        // after startActivity returns.
        Intent i = new Intent();
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.setData(Uri.parse("package:" + pkgName));
        activity.startActivity(i);

        // Logs a junk-page go-to-detail action labelled with the package name, through the logger
        // bound to the application context.
        BiBuilders.EventBuilder event = new BiBuilders.EventBuilder()
                .setPageName(EventCatalog.JunkEvents.SOURCE)
                .setCategoryType(EventCatalog.JunkEvents.JUNK)
                .setAction((TypedValues.BaseStringValue) EventCatalog.JunkEvents.GOTO_DETAIL)
                .setLabel(new TypedValues.BaseStringValue(pkgName));
        BiLogger.getInstance(activity.getApplicationContext()).sendEvent(event);

    }

    /**
     * Returns the text after the last dot of the final path segment: "a/b.tar.gz" gives "gz",
     * "dir.d/file" gives "", "name." gives "", and null gives null.
     */
    public static String getFileExtension(String filename) {
        if (filename == null) {
            return null;
        }
        int dotIndex = findExtensionDotIndex(filename);
        return (dotIndex == -1) ? "" : filename.substring(dotIndex + 1);
    }

    private static int findExtensionDotIndex(String fileName) {
        if (fileName == null) {
            return -1;
        }
        int dotIndex = fileName.lastIndexOf('.');

        // Only '/' counts as a separator; with no slash, slashIndex is -1 and never beats
        // dotIndex, so the last dot position (or -1) is used.
        int slashIndex = findLastSlashIndex(fileName);
        // if the index of last '/' is larger than the index of '.', return -1
        return (slashIndex > dotIndex) ? -1 : dotIndex;
    }

    private static int findLastSlashIndex(String fileName) {
        if (fileName == null) {
            return -1;
        }
        int slashIndex = fileName.lastIndexOf('/');
        return slashIndex;
    }

    /**
     * Removes from the recommended list every package that was launched within the
     * configured number of days, and clears its recommendation in the background.
     */
    public static void refineRecommendedList(final Context context, List<String> recommendedList) {
        // recommendedList must be non-null and mutable, because it is edited in place through its
        // iterator.
        LogUtil.logDebug(LOG_TAG, "refineRecommendedList+ size=" + recommendedList.size());
        if (recommendedList.size() == 0 || context == null) {// early return
            return;
        }
        // A day count of zero turns pruning off and leaves the list untouched.
        final long remindInactiveDate = CleanPreferences.getPreUseDays(context);
        LogUtil.logDebug(LOG_TAG, "remindDays = " + remindInactiveDate);
        if (remindInactiveDate != 0) {
            for (final Iterator<String> iter = recommendedList.iterator(); iter.hasNext(); ) {
                final String pkg = iter.next();
                // A package stays only if it was never launched or its last launch is at least
                // that many days old.
                final boolean isInactiveLongTime = isInactiveSince(pkg, remindInactiveDate);
                if (!isInactiveLongTime) {
                    LogUtil.logDebug(LOG_TAG, pkg + " was removed from recommendedList.");
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    iter.remove();

                    // One thread is started for each removed package, so the method returns before
                    // those badge updates finish.
                    new Thread() {
                        @Override
                        public void run() {
                            BadgeHelper.removeRecommendPkg(context, pkg);
                        }
                        ;
                    }.start();
                }
            }
        }
    }

    /**
     * Returns true when no launch is recorded (time 0) or when last launch plus inactiveDays is
     * not after now; with a launch on day 1 and 7 days, a check on day 5 gives false and a check
     * on day 8 or later gives true.
     */
    private static boolean isInactiveSince(String pkgName, long inactiveDays) {
        // get last launch
        AppInfoServiceHelper infoHelper = AppInfoServiceHelper.getInstance();
        long time = infoHelper.getLastLaunchDate(pkgName);
        LogUtil.logDebug(LOG_TAG, "getAPPLastLaunchDate : " + pkgName + " = " + time);

        boolean isInactive = true;
        if (time != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(time);
            // Adding Calendar.DATE moves forward by calendar days in the default time zone,
            // rolling over months and years.
            cal.add(Calendar.DATE, (int) inactiveDays);
            LogUtil.logDebug(LOG_TAG, "last used = " + formatDateTime(time));
            LogUtil.logDebug(LOG_TAG, "last used add " + inactiveDays + " days = " + formatDateTime(cal.getTimeInMillis()));

            // get current date
            long currentTimestamp = System.currentTimeMillis();
            LogUtil.logDebug(LOG_TAG, "currentTimestamp:" + currentTimestamp + ",readable format:" + formatDate(currentTimestamp));

            Calendar cal1 = Calendar.getInstance();
            cal1.setTimeInMillis(currentTimestamp);

            // Only a current time strictly before the deadline counts the app as recently used.
            if (cal1.getTime().compareTo(cal.getTime()) < 0) {
                isInactive = false;
            }
        }

        return isInactive;
    }

    /**
     * Logs the packages the user chose to ignore in the app manager, asynchronously.
     */
    public static void dumpIgnoreList(final Context context) {
        // The ignore list is read and written to the info log off the calling thread; nothing is
        // returned.
        LogUtil.logDebug(LOG_TAG, "dumpIngoreList+");

        new Thread() {
            @Override
            public void run() {
                List<String> userIgnoredApp = BadgeHelper.getAppMgrIgnoredList(context);
                for (String pkg : userIgnoredApp) {
                    LogUtil.logInfo(LOG_TAG, "AppMgr user ignored app pkg=[" + pkg + "]");
                }
            }
        }.start();

    }
}
