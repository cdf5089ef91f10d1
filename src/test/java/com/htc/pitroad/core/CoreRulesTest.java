package com.htc.pitroad.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.util.ArrayMap;

import com.htc.BiLogClient.logging.DeviceUtils;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.dao.AppInfoProcess;
import com.htc.pitroad.appminer.dao.KeyValuePair;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.database.AppInfoUtil;
import com.htc.pitroad.appminer.database.DatabaseUpgradeHelper;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.appminer.usage.DataUsageHandler;
import com.htc.pitroad.appminer.usage.ProcessRecord;
import com.htc.pitroad.versioncheck.VersionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules the core jobs rest on: day slots, usage figures, joins, versions, hashes, upgrades. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CoreRulesTest {

    @Before
    public void freshProcess() {
        CoreHost.fresh();
    }

    private static AppInfoDbHelper db() {
        return AppInfoDbHelper.getInstance();
    }

    private static AppInfoPackage packageRow(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = "1.0";
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = name;
        return AppInfoUtil.buildAppInfo(CoreHost.app(), info);
    }

    @Test
    public void dataUsageCountedSomeDaysAgoMovesOneSlotPerDay() throws Exception {
        // The traffic counter reads the same now as at the last baseline minus 700 bytes.
        ProcessRecord record = new ProcessRecord();
        record.processName = "com.example.core.rules";
        record.lastUpdate = CoreHost.daysAgo(2);
        long counter = android.net.TrafficStats.getUidRxBytes(0) + android.net.TrafficStats.getUidTxBytes(0);
        record.startTime = counter - 700;
        ArrayMap<String, ProcessRecord> processes = new ArrayMap<>();
        processes.put(record.processName, record);
        // The handler's last pass was yesterday, so this pass also rolls the stored rows, of which
        // there are none yet.
        DataUsageHandler handler = new DataUsageHandler();
        Field lastCheck = DataUsageHandler.class.getDeclaredField("lastCheckDate");
        lastCheck.setAccessible(true);
        lastCheck.set(handler, CoreHost.daysAgo(1));

        assertTrue(handler.onCollectUsage(CoreHost.app(), System.currentTimeMillis(), processes));

        // The 700 bytes belong to the day of the last count, two days back; today starts empty.
        assertArrayEquals(new long[] {0, 0, 700, 0, 0, 0, 0}, record.memoryHistory);
        assertEquals(counter, record.startTime);
    }

    @Test
    public void memoryFiguresComeFromTheMemoryColumnsSplitBetweenSharingApps() {
        AppInfoProcess process = new AppInfoProcess();
        process.setProcessName("com.example.core.shared");
        process.setLastLaunchDate(0L);
        process.setMemoryPeak(900L);    // peak memory
        process.setMemoryAverage(600L);   // average memory
        process.setDataUsageToday(5000L);   // data usage today
        process.setDataUsageLast1stDay(7000L);      // data usage yesterday
        process.setDataUsageLastCollectDate(new Date());
        db().insertProcessList(Collections.singletonList(process), false);
        db().insertPkgToProcsList(Arrays.asList(
                new KeyValuePair("com.example.core.one", "com.example.core.shared"),
                new KeyValuePair("com.example.core.two", "com.example.core.shared")), false);

        assertEquals(450L, UsageCalculator.getPeakMemory(CoreHost.app(), "com.example.core.one"));
        assertEquals(300L, UsageCalculator.getAverageMemory(CoreHost.app(), "com.example.core.one"));
        assertEquals(0L, UsageCalculator.getAverageMemory(CoreHost.app(), "com.example.core.none"));
    }

    @Test
    public void appLockFiguresAndSyncFlagFollowTheAppLockColumns() {
        AppInfoPackage row = packageRow("com.example.core.lock");
        row.setServerGameTuningCount(99L);    // game tuning count
        row.setServerAppLockCount(12L);    // app lock count
        db().insertPackage(row, false);

        assertEquals(12L, UsageCalculator.getAppLockCount(CoreHost.app(), "com.example.core.lock"));
        assertEquals(99L, UsageCalculator.getGameTuningCount(CoreHost.app(), "com.example.core.lock"));

        // Locking marks the change for the next server sync; locking again changes nothing.
        UsageCalculator.setAppLock(CoreHost.app(), "com.example.core.lock", true);
        assertTrue(db().getPackageByPackageName("com.example.core.lock").isSyncAppLockStatus());
        UsageCalculator.setAppLock(CoreHost.app(), "com.example.core.lock", true);
        AppInfoPackage locked = db().getPackageByPackageName("com.example.core.lock");
        assertEquals(1, locked.getAppLock());
        assertFalse(locked.isSyncAppLockStatus());
    }

    @Test
    public void upgradeKeepsTheOldPowerFiguresAndSyncStates() {
        db().insertPackage(packageRow("com.example.core.old"), false);
        SQLiteDatabase database = db().getDatabase();
        database.execSQL("CREATE TABLE APP_INFO_PACKAGE_ALT (PACKAGE_NAME TEXT, APP_LOCK INTEGER,"
                + " SYNC_APP_LOCK_STATUS INTEGER, GAME_TUNING INTEGER, SYNC_GAME_TUNING_STATUS INTEGER,"
                + " SYNC_MEMORY_STATUS INTEGER, LAST_LAUNCH_DATE INTEGER, AUTO_START_GUARD INTEGER,"
                + " INSTALLED_DATE INTEGER, BACKGROUND_POWER REAL, SYNC_BACKGROUND_POWER_STATUS INTEGER,"
                + " FOREGROUND_POWER REAL, SYNC_FOREGROUND_POWER_STATUS INTEGER)");
        ContentValues old = new ContentValues();
        old.put("PACKAGE_NAME", "com.example.core.old");
        old.put("APP_LOCK", 1);
        old.put("LAST_LAUNCH_DATE", 1234L);
        old.put("AUTO_START_GUARD", 2);
        old.put("INSTALLED_DATE", 99L);
        old.put("BACKGROUND_POWER", 0.75);
        old.put("SYNC_BACKGROUND_POWER_STATUS", 1);
        old.put("FOREGROUND_POWER", 0.25);
        old.put("SYNC_FOREGROUND_POWER_STATUS", 0);
        database.insert("APP_INFO_PACKAGE_ALT", null, old);

        DatabaseUpgradeHelper.moveOldValue(CoreHost.app(), database, 10, 11);

        AppInfoPackage moved = db().getPackageByPackageName("com.example.core.old");
        assertEquals(1, moved.getAppLock());
        assertEquals(Long.valueOf(1234L), moved.getLastUsed());
        assertEquals(0.75, moved.getBackgroundPower(), 1e-9);
        assertEquals(0.25, moved.getForegroundPower(), 1e-9);
        assertTrue(moved.isSyncBackgroundPowerStatus());
        assertFalse(moved.isSyncForegroundPowerStatus());
    }

    @Test
    public void processRecordsSurviveTheTripThroughTheDatabaseRow() {
        ProcessRecord record = new ProcessRecord();
        record.processName = "p";
        record.averageMemory = 1;
        record.peakMemory = 2;
        record.memoryHistory = new long[] {3, 4, 5, 6, 7, 8, 9};
        record.startTime = 10;
        record.totalTime = 11;
        record.lastUpdate = new Date(12);
        record.lastDuration = 13;

        ProcessRecord back = AppInfoUtil.toProcessData(AppInfoUtil.toAppInfoProcess(record));

        assertEquals(1, back.averageMemory);
        assertEquals(2, back.peakMemory);
        assertArrayEquals(record.memoryHistory, back.memoryHistory);
        assertEquals(10, back.startTime);
        assertEquals(11, back.totalTime);
        assertEquals(new Date(12), back.lastUpdate);
        assertEquals(13, back.lastDuration);
    }

    @Test
    public void joinsSeparateTheirParts() {
        assertEquals("3,7", AppInfoUtil.joinIntegers(new ArrayList<>(Arrays.asList(3, 7))));
        PackageInfo info = new PackageInfo();
        info.requestedPermissions = new String[] {"a.B", "c.D"};
        assertEquals("a.B|c.D", AppInfoUtil.joinPermissions(info));
        info.requestedPermissions = null;
        assertEquals(null, AppInfoUtil.joinPermissions(info));
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertEquals(Integer.valueOf(1), VersionUtil.compareVersions("1.2.10", "1.2.9"));
        assertEquals(Integer.valueOf(-1), VersionUtil.compareVersions("2.0", "10.0"));
        assertEquals(Integer.valueOf(0), VersionUtil.compareVersions("1.01", "1.1"));
        assertEquals(Integer.valueOf(0), VersionUtil.compareVersions("3.4", "3.4"));
        assertEquals(Integer.valueOf(1), VersionUtil.compareVersions("1.0.1", "1.0"));
    }

    @Test
    public void deviceIdIsTheUpperCaseSha3Of224Bits() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA3-224").digest("HT12345".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        assertEquals(hex.toString(), DeviceUtils.hashHex("HT12345"));
        assertEquals(56, DeviceUtils.hashHex("HT12345").length());
        assertEquals("", DeviceUtils.hashHex(""));
    }

    @Test
    public void listenersHearAppsInPriorityOrder() {
        final List<String> order = new ArrayList<>();
        AppInfoNotifier notifier = AppInfoNotifier.getInstance();
        notifier.registerListener(listener("low", 1, order));
        notifier.registerListener(listener("high", 5, order));
        AppInformation info = new AppInformation();
        info.setPackageName("com.example.core.front");

        notifier.notifyAppInfo(info, notifier.getMode());
        // Events from a source other than the current mode are dropped.
        notifier.notifyAppInfo(info, notifier.getMode() == AppInfoNotifier.NotifyMode.GETTASK
                ? AppInfoNotifier.NotifyMode.USAGESTATEMANAGER : AppInfoNotifier.NotifyMode.GETTASK);

        assertEquals(Arrays.asList("high", "low"), order);
    }

    private static AppInfoNotifier.AppInfoListener listener(final String name, final int priority,
            final List<String> order) {
        return new AppInfoNotifier.AppInfoListener() {
            @Override
            public int getPriority() {
                return priority;
            }

            @Override
            public void onAppInfoEvent(AppInformation info) {
                if ("com.example.core.front".equals(info.getPackageName())) {
                    order.add(name);
                }
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }
        };
    }
}
