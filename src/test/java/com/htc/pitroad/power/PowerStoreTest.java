package com.htc.pitroad.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.power.background.PowerDaoManager;
import com.htc.pitroad.power.dao.BackgroundHistory;
import com.htc.pitroad.power.dao.BackgroundHistory2;
import com.htc.pitroad.power.dao.PowerDaoMaster;
import com.htc.pitroad.power.dao.PowerDaoOpenHelper;
import com.htc.pitroad.power.db.BatteryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * What the power screens read is recorded and kept: battery levels, foreground time taken from
 * usage events, the provider other apps read it through, and the history database's upgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerStoreTest {

    private static final long HOUR = PowerTestSupport.HOUR;

    private static Map<String, Long> usage(Cursor cursor) {
        Map<String, Long> result = new HashMap<>();
        while (cursor.moveToNext()) {
            result.put(cursor.getString(cursor.getColumnIndexOrThrow("package_name")),
                    cursor.getLong(cursor.getColumnIndexOrThrow("usage_time")));
        }
        cursor.close();
        return result;
    }

    @Test
    public void appUsageProviderSumsForegroundTimePerPackageOverTheAskedHours() {
        PowerTestSupport.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        long slot = PowerDaoManager.getMinuteSlot(System.currentTimeMillis()) - 5 * HOUR;
        PowerDaoManager dao = PowerDaoManager.getInstance();
        dao.putForegroundHistory(new BackgroundHistory2(null, "com.example.chat", slot, 600000, 0L), false);
        dao.putForegroundHistory(new BackgroundHistory2(null, "com.example.chat", slot + HOUR, 300000, 0L), false);
        dao.putForegroundHistory(new BackgroundHistory2(null, "com.example.maps", slot, 120000, 0L), false);
        dao.putForegroundHistory(new BackgroundHistory2(null, "com.example.chat", slot + 2 * HOUR, 999, 0L), false);

        Uri uri = Uri.parse("content://com.htc.pitroad.power.provider.app_usage/path_get_app_usage?start_time="
                + (slot + 59000) + "&end_time=" + (slot + HOUR + 1000));
        Map<String, Long> usage = usage(context.getContentResolver().query(uri, null, null, null, null));

        assertEquals(Long.valueOf(900000), usage.get("com.example.chat"));
        assertEquals(Long.valueOf(120000), usage.get("com.example.maps"));
        assertEquals(2, usage.size());

        assertNull(context.getContentResolver().query(
                Uri.parse("content://com.htc.pitroad.power.provider.app_usage/other?start_time=0&end_time=1"),
                null, null, null, null));
        assertNull(context.getContentResolver().query(
                Uri.parse("content://com.htc.pitroad.power.provider.app_usage/path_get_app_usage?start_time=0"),
                null, null, null, null));
    }

    private static void battery(int level, int plugged) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("plugged", plugged));
        ShadowLooper.idleMainLooper();
    }

    private static List<Integer> levels() {
        List<Integer> levels = new ArrayList<>();
        for (BatteryInfo info : AppInfoServiceHelper.getInstance().getBatteryInfo(0, System.currentTimeMillis())) {
            levels.add(info.getLevel());
        }
        return levels;
    }

    @Test
    public void batteryMonitorKeepsEachNewLevelAndTellsWhetherThePhoneCharges() throws InterruptedException {
        PowerTestSupport.freshProcess();
        AppHost.landingPage();
        // an unchanged level is kept again in a new hour: keep clear of the hour's end
        long now = System.currentTimeMillis();
        long leftOfHour = PowerDaoManager.getMinuteSlot(now) + HOUR - now;
        if (leftOfHour < 5000) {
            Thread.sleep(leftOfHour + 100);
        }
        // the first reports may come before the monitor's database is open
        PowerTestSupport.await("the first level kept", () -> {
            battery(80, 0);
            return !levels().isEmpty();
        });

        battery(80, 0);
        battery(79, 2);

        assertEquals(Arrays.asList(80, 79), levels());
        assertTrue(AppInfoServiceHelper.getInstance().isSmartBoostEnabled());
        battery(79, 0);
        assertFalse(AppInfoServiceHelper.getInstance().isSmartBoostEnabled());
        assertEquals(Arrays.asList(80, 79), levels());
    }

    private static Map<String, Long> usageOfTheLastHour() {
        long now = System.currentTimeMillis();
        return usage(RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(
                "content://com.htc.pitroad.power.provider.app_usage/path_get_app_usage?start_time="
                        + (now - HOUR) + "&end_time=" + now), null, null, null, null));
    }

    @Test
    public void foregroundTimeTakenFromUsageEventsReachesTheProvider() {
        PowerTestSupport.freshProcess();
        Context context = RuntimeEnvironment.getApplication();
        AppHost.launch();
        // Here the wall clock runs while the elapsed-time clock stands still, which the history
        // reads as a changed clock. Move the elapsed clock on and announce the change, as a phone
        // does when its clock is set: the history then measures from here.
        ShadowSystemClock.advanceBy(1, TimeUnit.MINUTES);
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));

        final long chatShown = System.currentTimeMillis();
        usage.addEvent("com.example.chat", chatShown, UsageEvents.Event.MOVE_TO_FOREGROUND);
        PowerTestSupport.await("Chat in front", () -> PowerDaoManager.getInstance().getForegroundHistory(
                "com.example.chat", PowerDaoManager.getMinuteSlot(chatShown)) != null);
        final long mapsShown = System.currentTimeMillis();
        usage.addEvent("com.example.maps", mapsShown, UsageEvents.Event.MOVE_TO_FOREGROUND);
        PowerTestSupport.await("Maps in front", () -> PowerDaoManager.getInstance().getForegroundHistory(
                "com.example.maps", PowerDaoManager.getMinuteSlot(mapsShown)) != null);

        assertEquals(Long.valueOf(mapsShown - chatShown), usageOfTheLastHour().get("com.example.chat"));
    }

    @Test
    public void upgradeFromVersionOneKeepsTheBackgroundRowsUnderTheirPackageAsProcess() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v1-history"), null);
        old.execSQL("CREATE TABLE BACKGROUND_HISTORY (_id INTEGER PRIMARY KEY AUTOINCREMENT, PACKAGE_NAME TEXT,"
                + " START_TIME_SLOT INTEGER, DURATION INTEGER, LAST_START_TIME INTEGER)");
        ContentValues row = new ContentValues();
        row.put("PACKAGE_NAME", "com.example.chat");
        row.put("START_TIME_SLOT", 7200000L);
        row.put("DURATION", 42000);
        row.put("LAST_START_TIME", 0L);
        old.insert("BACKGROUND_HISTORY", null, row);
        old.setVersion(1);
        old.close();

        SQLiteDatabase db = new PowerDaoOpenHelper(context, "v1-history", null).getWritableDatabase();
        List<BackgroundHistory> rows = new PowerDaoMaster(db).newSession().getBackgroundHistoryDao().loadAll();

        assertEquals(PowerDaoMaster.SCHEMA_VERSION, db.getVersion());
        assertEquals(1, rows.size());
        assertEquals("com.example.chat", rows.get(0).getProcessName());
        assertEquals("com.example.chat", rows.get(0).getPackageName());
        assertEquals(Long.valueOf(7200000L), rows.get(0).getStartTimeSlot());
        assertEquals(42000, (int) rows.get(0).getDuration());
        // the tables the first schema lacked are there too
        assertEquals(0, new PowerDaoMaster(db).newSession().getForegroundHistoryDao().count());
        db.close();
    }
}
