package com.htc.pitroad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.bi.BiBuilders;
import com.htc.pitroad.bi.BiLogger;
import com.htc.pitroad.bi.events.TypedValues;
import com.htc.pitroad.bi.events.catalog.ScheduleEvents;
import com.htc.pitroad.bi.periodic.BiPeriodicalReceiver;
import com.htc.pitroad.landingpage.helper.PrefsHelper;
import com.htc.pitroad.util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/** The BI path: events saved through BiLogger, the periodic alarm, the native log store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BiJobsTest {

    @Before
    public void freshProcess() {
        CoreHost.fresh();
    }

    private static Uri biUri(String path) {
        return Uri.parse("content://" + CoreHost.app().getString(R.string.bi_provider_authority) + "/" + path);
    }

    /** The stored row's value for the key, or null. */
    private static String column(String path, String keyColumn, String key, String valueColumn) {
        try (Cursor cursor = CoreHost.app().getContentResolver().query(biUri(path), null, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                if (key.equals(cursor.getString(cursor.getColumnIndex(keyColumn)))) {
                    return cursor.getString(cursor.getColumnIndex(valueColumn));
                }
            }
        }
        return null;
    }

    private static void foreground(String packageName, long timestamp) {
        UsageStatsManager usage = (UsageStatsManager) CoreHost.app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(packageName, timestamp, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void foregroundTimeIsSavedAndTheDailyAlarmSendsItToTheNativeLogStore() throws Exception {
        CoreHost.install("com.example.core.bi.a");
        CoreHost.install("com.example.core.bi.b");
        ShadowBuild.setSerial("CORE-TEST-SERIAL");
        shadowOf(CoreHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppHost.landingPage();
        assertTrue(CoreHost.awaitFirstLaunch());
        // The user opts in to help improve the app, as the about settings do.
        PrefsHelper.setHelpImproveEnabled(CoreHost.app(), true);
        assertTrue(CoreHost.await(() -> CommonUtil.readSettingProvider(CoreHost.app(),
                CoreHost.app().getString(R.string.pre_help_improve_key), false)));

        // App a is in front for 1.5 s, then app b.
        long start = System.currentTimeMillis();
        foreground("com.example.core.bi.a", start);
        assertTrue(CoreHost.await(() -> Long.valueOf(start).equals(AppInfoDbHelper.getInstance()
                .getPackageByPackageName("com.example.core.bi.a").getLastUsed())));
        foreground("com.example.core.bi.b", start + 1500);
        assertTrue(CoreHost.await(() -> column("bi_periodical_app_usage_list", "pkg_name",
                "com.example.core.bi.a", "elapse_time") != null));
        assertEquals("1500", column("bi_periodical_app_usage_list", "pkg_name",
                "com.example.core.bi.a", "elapse_time"));

        CoreHost.app().sendBroadcast(new Intent(CoreHost.app(), BiPeriodicalReceiver.class)
                .setAction("com.htc.pitroad.bi.action.UPDATE_PERIODICAL_EVENTS"));
        assertTrue(CoreHost.await(() -> nativeLog("app_usage", "com.example.core.bi.a")));
        // The list of third-party apps goes along.
        assertTrue(CoreHost.await(() -> nativeLog("app_list", "com.example.core.bi.b")));
        // Sent rows leave the periodic table.
        assertTrue(CoreHost.await(() -> column("bi_periodical_app_usage_list", "pkg_name",
                "com.example.core.bi.a", "pkg_name") == null));
    }

    private static boolean nativeLog(String category, String content) {
        for (String log : CoreHost.nativeLogs()) {
            if (log.contains("\"category\":\"" + category + "\"") && log.contains(content)) {
                return true;
            }
        }
        return false;
    }

    private static boolean stored(String marker) {
        for (String log : CoreHost.nativeLogs()) {
            if (log.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void optingOutPurgesThePendingNativeLogsAndKeepsNewOnesOut() throws Exception {
        ShadowBuild.setSerial("CORE-TEST-SERIAL");
        shadowOf(CoreHost.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppHost.landingPage();
        try {
            com.htc.BiLogClient.BiLogger.create("core_test").addData("mark", "before").send();
            assertTrue(CoreHost.await(() -> stored("\"before\"")));

            PrefsHelper.setHelpImproveEnabled(CoreHost.app(), false);
            assertTrue(CoreHost.await(() -> !stored("\"before\"")));
            com.htc.BiLogClient.BiLogger.create("core_test").addData("mark", "while-out").send();
            Thread.sleep(300);
            assertFalse(stored("\"while-out\""));
        } finally {
            PrefsHelper.setHelpImproveEnabled(CoreHost.app(), true);
            assertTrue(CoreHost.await(() -> DeviceUtils.isBiEnabled(CoreHost.app())));
        }
        com.htc.BiLogClient.BiLogger.create("core_test").addData("mark", "back-in").send();
        assertTrue(CoreHost.await(() -> stored("\"back-in\"")));
    }

    @Test
    public void bootSchedulesThePeriodicBiAlarmAgain() throws Exception {
        AppHost.landingPage();
        Context app = CoreHost.app();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent update = new Intent(app, BiPeriodicalReceiver.class)
                .setAction("com.htc.pitroad.bi.action.UPDATE_PERIODICAL_EVENTS");
        // After a reboot no alarm is set.
        alarms.cancel(PendingIntent.getBroadcast(app, 0, update, 0));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(CoreHost.await(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
                if (update.getAction().equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    // First after 12 hours, then daily.
                    return alarm.getIntervalMs() == 24L * 3600 * 1000;
                }
            }
            return false;
        }));
    }

    @Test
    public void accumulatedEventsAddUpUntilReset() throws Exception {
        AppHost.landingPage();
        BiLogger logger = BiLogger.getInstance(CoreHost.app());
        TypedValues.StringValue category = new ScheduleEvents.ScheduleEventName("CoreTest");
        for (int i = 0; i < 2; i++) {
            logger.saveAccumEvent((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
                    .setPrdCategory(category)
                    .setAction(new ScheduleEvents.ScheduleEventName("tap"))
                    .setLabel(new TypedValues.BaseStringValue("tile")));
        }
        assertTrue(CoreHost.await(() -> "2".equals(
                column("bi_periodical_accum_event_list", "category", "Prd-Acc-CoreTest", "value"))));

        logger.saveAccumEvent(((BiBuilders.PrdAccumEventBuilder) new BiBuilders.PrdAccumEventBuilder()
                .setPrdCategory(category)
                .setAction(new ScheduleEvents.ScheduleEventName("tap"))
                .setLabel(new TypedValues.BaseStringValue("tile")))
                .setValueFlag("reset_value_flag", 7L));
        assertTrue(CoreHost.await(() -> "7".equals(
                column("bi_periodical_accum_event_list", "category", "Prd-Acc-CoreTest", "value"))));
    }
}
