package com.htc.pitroad.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.MakerPackageManager;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.dao.AppInfoProcess;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.database.DeviceSerialUtil;
import com.htc.pitroad.appminer.services.AppInfoIntegrateCallback;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.appminer.services.AppInfoService2;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.autostart.object.AppAutoStartInfo;
import com.htc.pitroad.gametuning.GamesTestSupport;
import com.htc.pitroad.gametuning.ui.GameTuningActivity;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.servers.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** AppInfoService's jobs, each started the way the app or Android starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppMinerJobsTest {

    @Before
    public void freshProcess() {
        CoreHost.fresh();
    }

    private static boolean hasRow(String packageName) {
        return AppInfoDbHelper.getInstance().getPackageByPackageName(packageName) != null;
    }

    @Test
    public void startBindsTheServiceWhoseFirstLaunchRecordsTheInstalledApps() throws Exception {
        CoreHost.install("com.example.core.start");
        AppHost.landingPage();

        AppInfoServiceHelper helper = AppInfoServiceHelper.getInstance();
        assertTrue(helper.isBound());
        assertTrue(CoreHost.awaitFirstLaunch());
        assertTrue(hasRow("com.example.core.start"));

        // The binder serves the rows: a plain app is an auto-start candidate.
        List<String> autoStart = new ArrayList<>();
        for (AppAutoStartInfo info : helper.getAutoStartApps()) {
            autoStart.add(info.getPackageName());
        }
        assertTrue(autoStart.contains("com.example.core.start"));
        // Game boost figures as the server sync stores them in the row.
        AppInfoPackage row = AppInfoDbHelper.getInstance().getPackageByPackageName("com.example.core.start");
        row.setServerGameTuningCount(42L);
        row.setServerGameTuningDevices(7L);
        AppInfoDbHelper.getInstance().updatePackage(row, false);
        assertEquals(42L, helper.getGameTuningCount("com.example.core.start"));
        assertEquals(7L, helper.getGameTuningDeviceCount("com.example.core.start"));

        // The BI thread created the BI logger, which schedules the periodic BI alarm.
        AlarmManager alarms = (AlarmManager) CoreHost.app().getSystemService(Context.ALARM_SERVICE);
        boolean biAlarm = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            biAlarm |= "com.htc.pitroad.bi.action.UPDATE_PERIODICAL_EVENTS".equals(intent.getAction());
        }
        assertTrue(biAlarm);
    }

    @Test
    public void aClientInAnotherProcessGetsTheSameAnswersAndAppEvents() throws Exception {
        CoreHost.install("com.example.core.remote");
        CoreHost.install("com.example.core.remote.front");
        AppHost.landingPage();
        assertTrue(CoreHost.awaitFirstLaunch());

        // Binds as the enhancer app does, and talks through marshalled transactions only.
        final IBinder[] bound = new IBinder[1];
        Intent intent = new Intent(AppInfoService2.class.getName())
                .setClassName(CoreHost.app(), AppInfoService.class.getName());
        assertTrue(CoreHost.app().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE));
        assertTrue(CoreHost.await(() -> bound[0] != null));
        AppInfoService2 remote = AppInfoService2.AppInfoServiceStub.asInterface(new RemoteBinder(bound[0]));

        assertEquals(AppInfoService.FirstLaunchStatus.FINISH.ordinal(), remote.getFirstLaunchStatus());
        remote.setGameTuning("com.example.core.remote", true);
        assertEquals(1, remote.getGameTuning("com.example.core.remote"));
        List<String> autoStart = new ArrayList<>();
        for (AppAutoStartInfo info : remote.getAutoStartApps()) {
            autoStart.add(info.getPackageName());
        }
        assertTrue(autoStart.contains("com.example.core.remote"));

        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final AppInfoIntegrateCallback.CallbackStub callback = new AppInfoIntegrateCallback.CallbackStub() {
            private final IBinder remoteSide = new RemoteBinder(this);

            @Override
            public IBinder asBinder() {
                return remoteSide;
            }

            @Override
            public void onScanStart() {
            }

            @Override
            public void onScanEnd() {
            }

            @Override
            public void onProgress(int status) {
            }

            @Override
            public void onError(int code) {
            }

            @Override
            public void onAppInfoUpdate(AppInformation info) {
                events.add(info.getPackageName());
            }
        };
        assertTrue(remote.registerAppInfoCallBack(callback));
        UsageStatsManager usage = (UsageStatsManager) CoreHost.app().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent("com.example.core.remote.front", System.currentTimeMillis(),
                UsageEvents.Event.MOVE_TO_FOREGROUND);
        assertTrue(CoreHost.await(() -> events.contains("com.example.core.remote.front")));
        assertTrue(remote.unRegisterAppInfoCallBack(callback));
    }

    @Test
    public void firstLaunchWithUsageDataAllowedTakesTheServersFiguresAndLaterUploadsReachIt() throws Exception {
        CoreHost.install("com.example.racer");
        CoreHost.install("com.example.notes");
        // The user gives the app usage access, and allows the usage data at first run.
        AppHost.landingPageWithUsageData();
        assertTrue(CoreHost.awaitFirstLaunch());

        // The figures that the sync server's data file holds for the game.
        AppInfoPackage racer = AppInfoDbHelper.getInstance().getPackageByPackageName("com.example.racer");
        assertEquals(1, racer.getQueryServerStatus());
        assertEquals("Games", racer.getAppCategory());
        assertEquals(102400L, racer.getServerMemoryPeak());
        assertEquals(30L, racer.getServerGameTuningCount());
        List<String> games = Arrays.asList(UsageCalculator.getGameAppList(CoreHost.app()));
        assertTrue(games.contains("com.example.racer"));
        assertFalse(games.contains("com.example.notes"));
        // The sync's end marks the games as such on the phone.
        assertTrue(CoreHost.await(() -> MakerPackageManager.gameFlag("com.example.racer") != null));
        assertEquals(true, MakerPackageManager.gameFlag("com.example.racer"));
        assertNull(MakerPackageManager.gameFlag("com.example.notes"));

        // Once the enhancer is bound, the phone's serial goes along: an app installed now is uploaded
        // and counted in the figures that come back, where its figures that this phone has not
        // measured yet (uploaded as 0) leave the server's averages as they were.
        assertTrue(CoreHost.await(() -> DeviceSerialUtil.getDeviceSerial() != null));
        Servers.serve("app.com.example.chess", "Games,51200,102400,2,30,40,50,0.0000015,0.000004");
        CoreHost.install("com.example.chess");
        CoreHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess")));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(CoreHost.runStartedService("com.htc.pitroad.appminer.action.PACKAGE_ADDED"));
        assertTrue(CoreHost.await(() -> hasRow("com.example.chess")
                && AppInfoDbHelper.getInstance().getPackageByPackageName("com.example.chess").getQueryServerStatus() == 1));
        String uploads = new String(Files.readAllBytes(Servers.file("sync-uploads")), StandardCharsets.UTF_8);
        assertTrue(uploads, uploads.contains("\"p\":\"com.example.chess\""));
        AppInfoPackage chess = AppInfoDbHelper.getInstance().getPackageByPackageName("com.example.chess");
        assertEquals(41L, chess.getServerAppLockDevices());
        assertEquals(51200L, chess.getServerMemoryAverage());
        assertEquals(0.0000015, chess.getServerBackgroundPower(), 0);
        assertTrue(CoreHost.await(() -> MakerPackageManager.gameFlag("com.example.chess") != null));
        assertEquals(true, MakerPackageManager.gameFlag("com.example.chess"));
        Servers.serve();
    }

    @Test
    public void landingPageStartDropsTheRowsOfAppsRemovedMeanwhile() throws Exception {
        CoreHost.install("com.example.core.gone");
        AppHost.landingPage();
        assertTrue(CoreHost.awaitFirstLaunch());
        assertTrue(hasRow("com.example.core.gone"));

        // Removed while the app was not listening: the landing page's START_SERVICE validates.
        shadowOf(CoreHost.app().getPackageManager()).deletePackage("com.example.core.gone");
        assertTrue(CoreHost.runStartedService("com.htc.pitroad.appminer.action.START_SERVICE"));

        assertTrue(CoreHost.await(() -> !hasRow("com.example.core.gone")));
    }

    @Test
    public void packageBroadcastsKeepTheAppTableInStep() throws Exception {
        AppHost.landingPage();
        assertTrue(CoreHost.awaitFirstLaunch());

        CoreHost.install("com.example.core.added");
        CoreHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.core.added")));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(CoreHost.runStartedService("com.htc.pitroad.appminer.action.PACKAGE_ADDED"));
        assertTrue(CoreHost.await(() -> hasRow("com.example.core.added")));

        shadowOf(CoreHost.app().getPackageManager()).deletePackage("com.example.core.added");
        CoreHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.core.added")));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(CoreHost.runStartedService("com.htc.pitroad.appminer.action.PACKAGE_REMOVED"));
        assertTrue(CoreHost.await(() -> !hasRow("com.example.core.added")));
    }

    @Test
    public void bootCompletedMovesEarlierDaysDataUsageIntoTheirSlots() throws Exception {
        AppHost.landingPage();
        assertTrue(CoreHost.awaitFirstLaunch());

        // A process whose data usage was last counted two days ago, 700 bytes on that day.
        AppInfoProcess process = new AppInfoProcess();
        process.setProcessName("com.example.core.boot");
        process.setLastLaunchDate(0L);
        process.setDataUsageToday(700L);
        process.setDataUsageLastCollectDate(CoreHost.daysAgo(2));
        AppInfoDbHelper.getInstance().insertProcessList(Collections.singletonList(process), false);

        CoreHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(CoreHost.runStartedService("com.htc.pitroad.appminer.action.BOOT_COMPLETED"));

        assertTrue(CoreHost.await(() -> {
            AppInfoProcess row = AppInfoDbHelper.getInstance().getProcessByProcessName("com.example.core.boot");
            return row != null && row.getDataUsageLast2ndDay() == 700L;
        }));
        AppInfoProcess row = AppInfoDbHelper.getInstance().getProcessByProcessName("com.example.core.boot");
        assertEquals(0L, row.getDataUsageToday());
        assertEquals(0L, row.getDataUsageLast1stDay());
    }

    @Test
    public void foregroundAppsReachTheAppInfoListenersAndStampTheLastLaunch() throws Exception {
        CoreHost.install("com.example.core.front");
        AppHost.landingPage();
        assertTrue(CoreHost.awaitFirstLaunch());

        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        AppInfoNotifier.getInstance().registerListener(new AppInfoNotifier.AppInfoListener() {
            @Override
            public int getPriority() {
                return 0;
            }

            @Override
            public void onAppInfoEvent(AppInformation info) {
                seen.add(info.getPackageName());
            }

            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }
        });
        UsageStatsManager usage = (UsageStatsManager) CoreHost.app().getSystemService(Context.USAGE_STATS_SERVICE);
        final long launched = System.currentTimeMillis();
        shadowOf(usage).addEvent("com.example.core.front", launched, UsageEvents.Event.MOVE_TO_FOREGROUND);

        assertTrue(CoreHost.await(() -> seen.contains("com.example.core.front")));
        assertTrue(CoreHost.await(() ->
                AppInfoServiceHelper.getInstance().getLastLaunchDate("com.example.core.front") == launched));
    }

    /**
     * A game installed after the first scan gets its category and ratings from the sync server,
     * and the game boost notification names it. On the game list that the notification opens, its
     * row's switch turns its boost off and on on the maker's phone, and a reopened list reads the
     * state back from the device.
     */
    @Test
    public void aGameRatedByTheSyncServerIsBoostedAndItsSwitchFollowsTheDevice() throws Exception {
        Servers.serve("app.com.example.kart", "Games,51200,102400,2,800,40,1000,0.0000015,0.000004");
        AppHost.landingPageWithUsageData();
        assertTrue(CoreHost.awaitFirstLaunch());
        CoreHost.install("com.example.kart");
        CoreHost.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.kart")));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(CoreHost.runStartedService("com.htc.pitroad.appminer.action.PACKAGE_ADDED"));
        NotificationManager notifications = CoreHost.app().getSystemService(NotificationManager.class);
        assertTrue(CoreHost.await(() -> shadowOf(notifications).getNotification(1005) != null));
        Notification notification = shadowOf(notifications).getNotification(1005);
        assertEquals("Game boost can be turned on for com.example.kart",
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The notification opens the game list. The game, rated high, is boosted on its first
        // load; each switch turns the device's forced dimension, and the next list reads it back.
        Intent gameList = shadowOf(notification.contentIntent).getSavedIntent();
        boolean[] shown = {true, false, true};
        for (int i = 0; i < shown.length; i++) {
            boolean on = shown[i];
            ActivityController<GameTuningActivity> screen = Robolectric.buildActivity(GameTuningActivity.class, gameList).setup();
            ListView list = screen.get().findViewById(R.id.game_list);
            assertTrue(CoreHost.await(() -> GamesTestSupport.rows(list).equals(Collections.singletonList("com.example.kart"))));
            assertTrue(CoreHost.await(() -> MakerPackageManager.forcedDimension("com.example.kart") == (on ? 450 : 0)));
            assertEquals(on, switchOn(list));
            if (i < shown.length - 1) {
                GamesTestSupport.tapRow(list, 0);
                assertTrue(CoreHost.await(() -> MakerPackageManager.forcedDimension("com.example.kart") == (on ? 0 : 450)));
            }
            screen.pause().stop().destroy();
        }
        Servers.serve();
    }

    private static boolean switchOn(ListView list) {
        return ((CompoundButton) list.getAdapter().getView(0, null, list).findViewById(R.id.switch_on)).isChecked();
    }
}
