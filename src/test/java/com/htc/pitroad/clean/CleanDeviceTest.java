package com.htc.pitroad.clean;

import static com.htc.pitroad.boost.JobSteps.MB;
import static com.htc.pitroad.boost.JobSteps.await;
import static com.htc.pitroad.boost.JobSteps.tapCircle;
import static com.htc.pitroad.boost.JobSteps.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListView;

import com.android.server.power.parcelable.HtcPowerWarning;
import com.android.server.power.parcelable.HtcPowerWarningList;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.receivers.PowerWarningReceiver;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.boost.JobSteps;
import com.htc.pitroad.boost.RunningApps;
import com.htc.pitroad.clean.schedule.ScheduledScanReceiver;
import com.htc.pitroad.clean.junkfiles.ui.JunkFilesListActivity;
import com.htc.pitroad.result.activity.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** The clean jobs on the maker's phone with its enhancer app (the start's device). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CleanDeviceTest {

    @Test
    public void theDailyScanAndTheJunkFilesTileFindTheAppsCacheTheEnhancerCleansItAndTheNextScanFindsNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File temp = CleanJobsTest.file(new File(CleanJobsTest.sharedStorage(), "Notes"), "draft.tmp", 200000);
        // An app with 120 MB of cache, in its cache folder and in the storage statistics.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.chat";
        ApplicationInfo chat = installed.applicationInfo = new ApplicationInfo();
        chat.packageName = "com.example.chat";
        chat.nonLocalizedLabel = "Chat";
        chat.uid = 10050;
        chat.storageUuid = StorageManager.UUID_DEFAULT;
        chat.dataDir = Files.createTempDirectory("chat").toString();
        shadowOf(context.getPackageManager()).installPackage(installed);
        File cached = CleanJobsTest.file(new File(chat.dataDir, "cache"), "thumbs.bin", 120 * MB);
        StorageStats stats = new StorageStats();
        stats.codeBytes = 10 * MB;
        stats.dataBytes = 125 * MB;
        stats.cacheBytes = 120 * MB;
        StorageStatsManager storage = context.getSystemService(StorageStatsManager.class);
        shadowOf(storage).addStorageStats(chat.storageUuid, "com.example.chat", UserHandle.getUserHandleForUid(chat.uid), stats);

        Activity landing = AppHost.landingPage();
        // The daily scan, set to remind of more than 100 MB, finds the cache and reminds of it.
        context.getSharedPreferences("com.htc.pitroad_settings_preferences", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pre_junk_key), "100").commit();
        context.sendBroadcast(new Intent("com.htc.pitroad.intent.action.SCHEDULED_SCAN")
                .setClass(context, ScheduledScanReceiver.class));
        ShadowLooper.idleMainLooper();
        Intent check;
        while ((check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if ("com.htc.pitroad.intent.action.CHECK_JUNK_FILES".equals(check.getAction())) {
                Robolectric.buildService(AppInfoService.class, check).create().startCommand(0, 1);
            }
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(1001) != null);
        assertEquals("126 MB of junk files can be cleaned.",
                shadowOf(shadowOf(notifications).getNotification(1001)).getContentText().toString());

        // Chat runs in the background: the tile's memory part lists it, and Clean stops it.
        RunningApps.run("com.example.chat", 10050, 40 * MB);
        final Activity junk = tapTile(landing, R.id.landingpage_activity_btn_junkfiles);
        assertEquals(JunkFilesListActivity.class, junk.getClass());
        await(() -> junk.findViewById(R.id.BtnClean).getVisibility() == View.VISIBLE);
        assertTrue(CleanJobsTest.texts(junk).toString(), CleanJobsTest.texts(junk).containsAll(
                Arrays.asList("168", "Chat", "126 MB", "Temporary files (1/1)")));

        Activity result = tapCircle(junk, R.id.BtnClean, 3000);
        assertEquals(ResultActivity.class, result.getClass());
        await(() -> !cached.exists() && !temp.exists() && !RunningApps.running("com.example.chat"));
        assertEquals(0, storage.queryStatsForPackage(chat.storageUuid, "com.example.chat",
                UserHandle.getUserHandleForUid(chat.uid)).getCacheBytes());

        final Activity again = tapTile(landing, R.id.landingpage_activity_btn_junkfiles);
        await(() -> again.findViewById(R.id.BtnClean).getVisibility() == View.VISIBLE);
        assertFalse(CleanJobsTest.texts(again).toString(), CleanJobsTest.texts(again).contains("Chat"));
        assertFalse(CleanJobsTest.texts(again).contains("Temporary files (1/1)"));
    }

    /** The phone's power service warns of two apps; the app manager's issues page lists both. */
    @Test
    public void aPowerWarningForTwoAppsIsListedByTheAppManager() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CleanJobsTest.installWithStorage("com.example.chat", "Chat", 10050, 25 * MB);
        CleanJobsTest.installWithStorage("com.example.maps", "Maps", 10051, 40 * MB);
        RunningApps.run("com.example.chat", 10050, 30 * MB);
        Activity landing = AppHost.landingPage();
        JobSteps.runAppInfoServiceStart("com.example.chat", "com.example.maps");
        await(() -> PowerWarningReceiver.initialized);

        long now = System.currentTimeMillis();
        context.sendBroadcast(new Intent("com.htc.powersaving.ACTION_POWER_WARNING").putExtra("content_list",
                new HtcPowerWarningList(Arrays.asList(new HtcPowerWarning("com.example.chat", 1, now),
                        new HtcPowerWarning("com.example.maps", 0, now)))));
        await(() -> AppInfoDbHelper.getInstance(context).getPowerWarningsByDistinctPackage().size() == 2);

        Activity apps = tapTile(landing, R.id.landingpage_activity_btn_appmanager);
        ListView issues = CleanJobsTest.lists(apps.getWindow().getDecorView(), new ArrayList<ListView>()).get(1);
        await(() -> AppHost.texts(issues).equals(Arrays.asList("Running", "Chat", "1 issue found",
                "Not running", "Maps", "1 issue found")));
    }
}
