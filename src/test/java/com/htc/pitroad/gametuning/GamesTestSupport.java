package com.htc.pitroad.gametuning;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.landingpage.Screens;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.versioncheck.DmSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Installs launchable apps and waits for the app's worker threads, for the game tests. */
public final class GamesTestSupport {

    /** The setting that points the remote config stand-in at a file. */
    private static final String DM_CONFIG = "com.htc.lib1.dm.config";

    private GamesTestSupport() {
    }

    /** Installs a package with a launcher activity and the given label. */
    public static void install(String packageName, String label) {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = app;
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, filter);
    }

    /** Waits until the app miner has finished its first scan of the installed apps. */
    public static void awaitAppMiner() throws Exception {
        Screens.waitFor(() -> AppInfoServiceHelper.getInstance().getSearchAppsStatus()
                == AppInfoService.FirstLaunchStatus.FINISH);
    }

    /**
     * Stores what the app server reports for an installed app, as the app miner's sync does: its
     * category, on how many devices it is boosted and on how many it is known.
     */
    public static void rate(String packageName, long boosted, long devices) throws Exception {
        final AppInfoDbHelper db = AppInfoDbHelper.getInstance(RuntimeEnvironment.getApplication());
        Screens.waitFor(() -> db.getPackageByPackageName(packageName) != null);
        AppInfoPackage row = db.getPackageByPackageName(packageName);
        row.setAppCategory("Games");
        row.setServerGameTuningCount(boosted);
        row.setServerGameTuningDevices(devices);
        db.updatePackage(row, false);
    }

    /**
     * Points the remote config at a file holding the given key and value pairs, and opens a new
     * DM session so that the app reads them.
     */
    public static void dmConfig(String... keysAndValues) throws IOException {
        Properties values = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = File.createTempFile("dm_config", ".properties");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            values.store(out, null);
        }
        System.setProperty(DM_CONFIG, file.getAbsolutePath());
        new DmSession(RuntimeEnvironment.getApplication());
    }

    /** Takes the remote config file away again. */
    public static void clearDmConfig() {
        System.clearProperty(DM_CONFIG);
        new DmSession(RuntimeEnvironment.getApplication());
    }

    /** The texts of each row the list's adapter shows. */
    public static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(String.join(" ", AppHost.texts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    /** Opens the activity's options menu and chooses the item with the given title. */
    public static void chooseMenuItem(Activity activity, int titleId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        String title = activity.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps the list's row at the position, as a finger on the row would. */
    public static void tapRow(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }
}
