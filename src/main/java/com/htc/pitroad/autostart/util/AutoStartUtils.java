/*
 * Helpers for the auto-start screens: building the saving-app list from the app-info service,
 * turning the schedule preference into a day count, sorting apps by label, and showing the
 * schedule and reminder choice dialogs. Each dialog reads its current choice from PrefsHelper and
 * saves a new choice both there and to the app-info service helper. It sends an analytics event
 * with the chosen index only when the host is AutoStartActivity.
 */
package com.htc.pitroad.autostart.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.htc.pitroad.R;
import com.htc.pitroad.autostart.model.SavingApp;
import com.htc.pitroad.autostart.object.AppAutoStartInfo;
import com.htc.pitroad.autostart.ui.AutoStartActivity;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.ScheduleEvents;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Class AutoStartUtils.
 */
public class AutoStartUtils {

    /**
     * Gets the saving apps.
     * 
     * @param currentContext
     *            the current context
     * @return the saving apps
     */
    public static List<SavingApp> getSavingApps(final Context currentContext) {
        // A null list from the service is passed on as null, which the loading task treats like an
        // empty list, and an empty list yields an empty result.
        List<AppAutoStartInfo> autoStartsAppList = AppInfoServiceHelper.getInstance().getAutoStartApps();
        List<SavingApp> savingAppsList;
        if(autoStartsAppList==null){
            LogUtil.logError("AutoStartUtils", "Can't get the Auto Start app info. Please check the reason why.");
            savingAppsList = null;
        } else {
	        savingAppsList = new ArrayList<SavingApp>();
	        for (AppAutoStartInfo appAutoStartInfo:autoStartsAppList) {
	            // Entries without a package name are dropped; the stored app type is copied as is
	            // and is clamped only later by getSavedType.
	            if (appAutoStartInfo.getPackageName() != null && appAutoStartInfo.getPackageName().length() != 0) {
	                LogUtil.logDebug("AutoStartUtils", "pkg=[" + appAutoStartInfo.getPackageName() + "] ");
	                SavingApp addToList = new SavingApp(appAutoStartInfo.getPackageName());
	                addToList.savedType = appAutoStartInfo.getAppType();
	                savingAppsList.add(addToList);
	            }
	        }
	        LogUtil.logDebug("AutoStartUtils", "The size of the savingAppsList =[" +savingAppsList.size() + "]");
        }
        return savingAppsList;
    }

    public static int getScheduleDays (final Context currentContext) {
        // The stored choice indexes the schedule options: 0 gives 3 days, 1 gives 5 and 2 gives 7,
        // while any other value falls back to 3, as does an unset value, which reads as 0.
        final int selectedValue = PrefsHelper.getInt2(
                currentContext, "AUTOSTART_SCHEDULE", 0);
        int days = 3;
        switch (selectedValue) {
            case 1:
                days = 5;
                break;
            case 2:
                days = 7;
                break;
            default:
                days = 3;
                break;
        }
        
        LogUtil.logDebug("AutoStartUtils", "getSheduleDays, The select value =[" +selectedValue
                            + "] and the mapping days=[" + days + "]");
        return days;
    }

    public static void sortByLabel(final List<SavingApp> appsListToSort) {
        // Sorts case-insensitively by label, so every app in the list needs a non-null label; the
        // loading task sorts only apps whose label is non-empty. For example, labels beta and
        // Alpha sort as Alpha, beta.
        Collections.sort(appsListToSort, new Comparator() {
                @Override
                public int compare(final Object lhs, final Object rhs) {
                    return compareByLabel((SavingApp) lhs, (SavingApp) rhs);
                }

                public int compareByLabel(final SavingApp lhs, final SavingApp rhs) {
                    return lhs.label.compareToIgnoreCase(rhs.label);
                }
            });
    }

    public static void sendBiEvent (final Context context, final TypedValues.StringValue action, final int value) {
        // The chosen value travels as its decimal string in the event label, under a fixed event
        // category.
        BiBuilders.PeriodicalOptionsBuilder builder =
                new BiBuilders.PeriodicalOptionsBuilder()
                        .setCategoryType(ScheduleEvents.ObaEvents.OBA_EVENT)
                        .setAction(action)
                        .setLabel(new TypedValues.BaseStringValue(String.valueOf(value)));
        final BiLogger biLogger = BiLogger.getInstance(context);
        biLogger.saveOptionsEvent(builder);
    }

    public static void showScheduleDialog(final Activity activity) {

        if (activity == null) {
            return;
        }

        // Defaults to option 0 when nothing is saved, which getScheduleDays maps to 3 days.
        final int selectedValue = PrefsHelper.getInt2(
                activity, "AUTOSTART_SCHEDULE", 0);
        LogUtil.logDebug("AutoStartUtils", "setAutoStopSchedule+ AUTOSTART_SCHEDULE=[" + selectedValue + "]");

        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        View title = activity.getLayoutInflater().inflate(R.layout.autostop_dialog_title,null);

        dialog.setCustomTitle(title);
        // which is the zero-based index of the tapped item in the schedule array, and it is stored
        // directly as the AUTOSTART_SCHEDULE value that getScheduleDays reads.
        dialog.setSingleChoiceItems(R.array.autostart_autostop_schedule, selectedValue, new DialogInterface.OnClickListener() {
            @Override
                public void onClick(final DialogInterface dialog, final int which) {
                // A tap dismisses the dialog and saves the choice at once, because the dialog has
                // no confirm button.
                dialog.dismiss();
                PrefsHelper.saveInt(activity, "AUTOSTART_SCHEDULE", which);
                // The service helper gets the same value as the local preference.
                AppInfoServiceHelper.getInstance().setAppSetting("AUTOSTART_SCHEDULE", which);
                LogUtil.logDebug("AutoStartUtils", "AUTOSTART_SCHEDULE new value=[" + which+ "]");
                if (activity instanceof AutoStartActivity) {
                    LogUtil.logDebug("AutoStartUtils", "setAutoStopSchedule - is AutoStartActivity");
                    sendBiEvent(activity, ScheduleEvents.ObaEvents.SCHEDULE, which);
                }
            }
        });
        dialog.show();
    }

    public static void showReminderDialog(final Activity activity) {
        if (activity == null) {
            return;
        }

        final int selectedValue = PrefsHelper.getInt2(
                activity, "AUTOSTART_REMINDER", 1);
        LogUtil.logDebug("AutoStartUtils", "setReminder+ AUTOSTART_REMINDER=[" + selectedValue + "]");

        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        dialog.setTitle(R.string.autostart_reminders_dialog_title);
        dialog.setSingleChoiceItems(R.array.autostart_reminder_setup, selectedValue, new DialogInterface.OnClickListener() {
            @Override
                public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                PrefsHelper.saveInt(activity, "AUTOSTART_REMINDER", which);
                AppInfoServiceHelper.getInstance().setAppSetting("AUTOSTART_REMINDER", which);
                LogUtil.logDebug("AutoStartUtils", "AUTOSTART_REMINDER new value=[" + which+ "]");
                // The event is sent only from AutoStartActivity, so other hosts save the choice
                // without logging it.
                if (activity instanceof AutoStartActivity) {
                    LogUtil.logDebug("AutoStartUtils", "setReminder - is AutoStartActivity");
                    sendBiEvent(activity, ScheduleEvents.ObaEvents.REMINDERS, which);
                }
            }
        });
        dialog.show();
    }
}
