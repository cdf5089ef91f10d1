package com.htc.pitroad.clean;

import static com.htc.pitroad.boost.JobSteps.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.htc.pitroad.R;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeType;
import com.htc.pitroad.boost.JobSteps;
import com.htc.pitroad.clean.appmanager.appdata.AppDataManager;
import com.htc.pitroad.clean.appmanager.appdata.AppEntry;
import com.htc.pitroad.clean.schedule.ScheduleTaskExecutor;
import com.htc.pitroad.clean.schedule.ScheduledScanReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CleanRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Whether the junk reminder goes out for this much junk, with the setting and ignored count given. */
    private boolean junkReminded(String setting, int ignored, long junkBytes) {
        context.getSharedPreferences("com.htc.pitroad_settings_preferences", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pre_junk_key), setting).commit();
        BadgeHelper.setIntValue(context, "junk_ignored_count", ignored);
        notifications.cancelAll();
        ScheduleTaskExecutor.getInstance().onEstimated(context, junkBytes);
        return shadowOf(notifications).getNotification(1001) != null;
    }

    @Test
    public void theJunkReminderThresholdRisesWithEachIgnoredReminder() {
        // setting, ignored reminders, threshold in MB
        Object[][] table = {
                {"100", 0, 100}, {"100", 1, 125}, {"100", 2, 500},
                {"500", 1, 625}, {"1000", 2, 2000}, {"2000", 0, 2000}, {"2000", 1, 2250}, {"2000", 2, 3000}};
        for (Object[] row : table) {
            long threshold = (Integer) row[2] * MB;
            String label = row[0] + " MB, ignored " + row[1];
            assertEquals(label, false, junkReminded((String) row[0], (Integer) row[1], threshold));
            assertEquals(label, 0, BadgeHelper.getBadgeCount(context, BadgeType.JUNK));
            assertEquals(label, true, junkReminded((String) row[0], (Integer) row[1], threshold + 1));
            assertEquals(label, 1, BadgeHelper.getBadgeCount(context, BadgeType.JUNK));
        }
        // Three ignored reminders stop them, and so does "Never".
        assertEquals(false, junkReminded("100", 3, 10000 * MB));
        assertEquals(false, junkReminded("0", 0, 10000 * MB));
    }

    @Test
    public void rarelyUsedAppsAreRemindedForTwoOrMoreAtMostOnceAWeek() throws Exception {
        ScheduleTaskExecutor executor = ScheduleTaskExecutor.getInstance();
        executor.onResult(context, new ArrayList<>(Arrays.asList("com.example.chat")));
        assertNull(shadowOf(notifications).getNotification(1003));
        assertEquals(1, BadgeHelper.getBadgeCount(context, BadgeType.APPMGR));

        executor.onResult(context, new ArrayList<>(Arrays.asList("com.example.chat", "com.example.maps")));
        assertNotNull(shadowOf(notifications).getNotification(1003));

        JobSteps.awaitWritten(context, "com.htc.pitroad.boost_AISBService", "rarely_used_app_ai_notify_triggered_time");
        notifications.cancelAll();
        executor.onResult(context, new ArrayList<>(Arrays.asList("com.example.chat", "com.example.maps")));
        assertNull(shadowOf(notifications).getNotification(1003));
    }

    private int startedChecks() {
        int checks = 0;
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (started.getAction() != null && started.getAction().startsWith("com.htc.pitroad.intent.action.CHECK_")) {
                checks++;
            }
        }
        return checks;
    }

    @Test
    public void theEveningScanRunsItsChecksOnceADayAndSetsTheNextAlarmForTheEvening() throws Exception {
        Intent alarm = new Intent("com.htc.pitroad.intent.action.SCHEDULED_SCAN").setClass(context, ScheduledScanReceiver.class);
        startedChecks();
        context.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(4, startedChecks());
        JobSteps.awaitWritten(context, "com.htc.pitroad.boost_AISBService", "triggered_time_pst");
        context.sendBroadcast(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(0, startedChecks());

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        List<Long> evening = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            if (alarm.getAction().equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                evening.add(scheduled.triggerAtTime);
            }
        }
        assertEquals(1, evening.size());
        long next = evening.get(0);
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(next);
        assertEquals(21, when.get(Calendar.HOUR_OF_DAY));
        // at 21:xx later today, or tomorrow once 21:00 has passed today (up to 25 h away)
        assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 25 * 3600000L);
    }

    private static AppEntry entry(String label, long size, long lastUsed) {
        AppEntry entry = new AppEntry();
        entry.label = label;
        entry.dataSize = size;
        entry.cacheSize = lastUsed;
        return entry;
    }

    private static String labels(List<AppEntry> entries) {
        StringBuilder text = new StringBuilder();
        for (AppEntry entry : entries) {
            text.append(entry.label).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void theAppManagerSortsBySizeByLastUseOrByName() {
        List<AppEntry> apps = new ArrayList<>(Arrays.asList(
                entry("maps", 40, 3000), entry("Chat", 25, 0), entry("Bank", 60, 3000), entry("news", 10, 1000)));
        AppDataManager.sortList(0, apps);
        assertEquals("Bank maps Chat news", labels(apps));
        // Never used first, then the longest unused; apps used at the same time by name.
        AppDataManager.sortList(1, apps);
        assertEquals("Chat news Bank maps", labels(apps));
        AppDataManager.sortList(2, apps);
        assertEquals("Bank Chat maps news", labels(apps));
    }

    @Test
    public void aFileExtensionIsTheTextAfterTheLastDotOfTheFileName() {
        assertEquals("APK", CleanUtils.getFileExtension("/sdcard/Download/old.APK"));
        assertEquals("tmp", CleanUtils.getFileExtension("/sdcard/a.b/draft.tmp"));
        assertEquals("", CleanUtils.getFileExtension("/sdcard/notes.tmp/readme"));
        assertEquals("", CleanUtils.getFileExtension("/sdcard/Download/README"));
    }
}
