package com.htc.pitroad.clean;

import static com.htc.pitroad.boost.JobSteps.MB;
import static com.htc.pitroad.boost.JobSteps.await;
import static com.htc.pitroad.boost.JobSteps.tapCircle;
import static com.htc.pitroad.boost.JobSteps.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.htc.pitroad.Device;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.boost.JobSteps;
import com.htc.pitroad.boost.RunningApps;
import com.htc.pitroad.clean.appmanager.appdata.AppEntry;
import com.htc.pitroad.clean.appmanager.ui.AppMgrListActivity;
import com.htc.pitroad.clean.junkfiles.ui.JunkFilesListActivity;
import com.htc.pitroad.result.activity.ResultActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CleanJobsTest {

    /** These jobs as another maker's phone runs them, without the enhancer. */
    @BeforeClass
    public static void anotherMakersPhone() {
        Device.select("none");
    }

    /** Writes a file of the given size; sizes from 1 MB up are sparse, so they cost no disk. */
    static File file(File dir, String name, long size) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        if (size >= MB) {
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.setLength(size);
            }
        } else {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(new byte[(int) size]);
            }
        }
        return file;
    }

    /** The shared storage as a mounted volume the app may write to, after the user granted access. */
    static File sharedStorage() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // the maker's phone has it already
        if (storage.getStorageVolume(root) == null) {
            shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal storage",
                    Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        }
        return root;
    }

    /** An installed app taking code and data space, as storage stats report it. */
    static void installWithStorage(String packageName, String label, int uid, long bytes) {
        RunningApps.install(packageName, label, uid);
        StorageStats stats = new StorageStats();
        stats.codeBytes = bytes / 2;
        stats.dataBytes = bytes - bytes / 2;
        StorageStatsManager ssm = RuntimeEnvironment.getApplication().getSystemService(StorageStatsManager.class);
        shadowOf(ssm).addStorageStats(StorageManager.UUID_DEFAULT, packageName, UserHandle.getUserHandleForUid(uid), stats);
    }

    static List<String> texts(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void junkFilesAreFoundTheTickedOnesCleanedAndTheFreedStorageShown() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = sharedStorage();
        File apk = file(new File(root, "Download"), "old.apk", 300000);
        File temp = file(new File(root, "Notes"), "draft.tmp", 200000);
        File log = file(new File(root, "logs"), "app.log", 100000);
        File cache = file(context.getExternalCacheDir(), "thumbs.bin", 400000);
        File song = file(new File(root, "Music"), "song.mp3", 500000);
        File theme = file(new File(root, "Android/data/com.htc.launcher"), "theme.tmp", 500000);

        // Back during the entrance leaves before any scan began, and none begins after.
        Activity landing = AppHost.landingPage();
        landing.findViewById(R.id.landingpage_activity_btn_junkfiles).findViewById(R.id.widget_circlebutton_img_bg).performClick();
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        // (Frames run only as time passes, so that the entrance takes its second.)
        ShadowChoreographer.setPaused(true);
        final Activity left = AppHost.show(shadowOf(landing).getNextStartedActivity());
        left.onBackPressed();
        ShadowChoreographer.setPaused(false);
        assertTrue(left.isFinishing());
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertNotEquals(View.VISIBLE, left.findViewById(R.id.BtnClean).getVisibility());

        final Activity junk = tapTile(landing, R.id.landingpage_activity_btn_junkfiles);
        assertEquals(JunkFilesListActivity.class, junk.getClass());
        await(() -> junk.findViewById(R.id.BtnClean).getVisibility() == View.VISIBLE);
        assertTrue(texts(junk).toString(), texts(junk).containsAll(Arrays.asList("1.00", "MB", "old.apk")));
        // The user keeps the APK: its row is unticked.
        ListView rows = (ListView) junk.findViewById(R.id.junks_listview);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (AppHost.texts(rows.getChildAt(i)).contains("old.apk")) {
                rows.getChildAt(i).findViewById(R.id.check_box).performClick();
            }
        }

        Activity result = tapCircle(junk, R.id.BtnClean, 3000);
        assertEquals(ResultActivity.class, result.getClass());
        assertEquals("from_clear_junk", result.getIntent().getStringExtra("extra_from"));
        assertEquals(700000L, result.getIntent().getLongExtra("extra_released_storage", 0));
        await(() -> !temp.exists() && !log.exists() && !cache.exists());
        assertTrue(apk.exists());
        assertTrue(song.exists());
        assertTrue(theme.exists());
    }

    /** Every list view in the screen (the app manager's pages have no ids). */
    static List<ListView> lists(View view, List<ListView> found) {
        if (view instanceof ListView) {
            found.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    static int rowOf(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof AppEntry && label.equals(((AppEntry) item).label)) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void appManagerListsAppsAndUninstallsTheCheckedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        installWithStorage("com.example.chat", "Chat", 10050, 25 * MB);
        installWithStorage("com.example.maps", "Maps", 10051, 40 * MB);
        Activity landing = AppHost.landingPage();
        JobSteps.runAppInfoServiceStart("com.example.chat", "com.example.maps");

        final Activity apps = tapTile(landing, R.id.landingpage_activity_btn_appmanager);
        assertEquals(AppMgrListActivity.class, apps.getClass());
        final ListView list = lists(apps.getWindow().getDecorView(), new ArrayList<ListView>()).get(0);
        await(() -> rowOf(list, "Chat") >= 0 && rowOf(list, "Maps") >= 0);
        shadowOf(apps).clickMenuItem(R.id.appmgr_sort_size);
        ShadowLooper.idleMainLooper();
        assertTrue(rowOf(list, "Maps") < rowOf(list, "Chat"));
        assertTrue(texts(apps).toString(), texts(apps).containsAll(Arrays.asList("Chat", "26.21 MB", "Maps", "41.94 MB")));

        int row = rowOf(list, "Chat");
        // The row's check box shows, and shows the tap.
        CompoundButton box = (CompoundButton) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.check_box);
        assertTrue(box.getWidth() > 0);
        Drawable unchecked = box.getButtonDrawable().getCurrent();
        list.performItemClick(list.getChildAt(row - list.getFirstVisiblePosition()), row, row);
        ShadowLooper.idleMainLooper();
        assertTrue(box.isChecked());
        assertNotSame(unchecked, box.getButtonDrawable().getCurrent());
        apps.findViewById(R.id.appmgr_uninstall_button).performClick();
        Intent uninstall = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.chat"), uninstall.getData());

        // The system uninstalls it and tells the apps.
        shadowOf(context.getPackageManager()).deletePackage("com.example.chat");
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chat"))
                .putExtra(Intent.EXTRA_UID, 10050));
        await(() -> rowOf(list, "Chat") < 0);
        assertTrue(rowOf(list, "Maps") >= 0);

        // A newly installed app joins the list.
        installWithStorage("com.example.news", "News", 10052, 5 * MB);
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.news"))
                .putExtra(Intent.EXTRA_UID, 10052));
        await(() -> rowOf(list, "News") >= 0);
    }

    @Test
    public void theEveningScanRemindsOfJunkLowStorageAndRarelyUsedAppsAndADismissedJunkReminderCounts() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        File root = sharedStorage();
        file(new File(root, "Download"), "movie.tmp", 600 * MB);
        // 5 % of the storage is free.
        ShadowStatFs.registerStats(root, 100000, 5000, 5000);
        context.getSharedPreferences("com.htc.pitroad_settings_preferences", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.pre_junk_key), "100").commit();
        installWithStorage("com.example.chat", "Chat", 10050, 25 * MB);
        installWithStorage("com.example.maps", "Maps", 10051, 40 * MB);
        AppHost.landingPage();
        JobSteps.runAppInfoServiceStart("com.example.chat", "com.example.maps");
        // An earlier evening scan met both apps unused 40 days ago; the user has ignored the junk
        // reminder twice since, so it now needs more than 500 MB.
        BadgeHelper.setRareappScantimeList(context, new ArrayList<>(Arrays.asList("com.example.chat", "com.example.maps")),
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40));
        BadgeHelper.setIntValue(context, "junk_ignored_count", 2);

        // The evening alarm goes off.
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            if ("com.htc.pitroad.intent.action.SCHEDULED_SCAN".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                alarm = scheduled.operation;
            }
        }
        alarm.send();
        ShadowLooper.idleMainLooper();
        // The receiver hands each check to the app info service.
        ServiceController<AppInfoService> service = Robolectric.buildService(AppInfoService.class).create();
        Intent check;
        int id = 1;
        while ((check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (check.getAction() != null && check.getAction().startsWith("com.htc.pitroad.intent.action.CHECK_")) {
                service.withIntent(check).startCommand(0, id++);
            }
        }
        assertEquals(5, id);

        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).getNotification(1001) != null);
        Notification junk = shadowOf(notifications).getNotification(1001);
        assertEquals("629 MB of junk files can be cleaned.", shadowOf(junk).getContentText().toString());
        // The rarely used apps check waits five seconds before it reads the usage data.
        await(8000, () -> shadowOf(notifications).getNotification(1003) != null);
        Notification rare = shadowOf(notifications).getNotification(1003);
        assertEquals("2 apps have not been used for a month.", shadowOf(rare).getContentText().toString());
        await(() -> shadowOf(notifications).getNotification(1002) != null);
        assertEquals("Storage is almost full", shadowOf(shadowOf(notifications).getNotification(1002)).getContentTitle().toString());

        // Dismissing the junk reminder a third time stops the junk reminders.
        junk.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(3, BadgeHelper.getIntValue(context, "junk_ignored_count", 0));

        // Opening the apps reminder lists both apps on top as suggested, by last use.
        final Activity apps = AppHost.show(shadowOf(rare.contentIntent).getSavedIntent());
        assertEquals(AppMgrListActivity.class, apps.getClass());
        await(() -> texts(apps).contains("Chat") && texts(apps).contains("Rarely used"));
        assertTrue(texts(apps).toString(), texts(apps).contains("SUGGESTED TO REMOVE (2)"));
    }
}
