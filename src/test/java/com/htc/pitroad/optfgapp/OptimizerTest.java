package com.htc.pitroad.optfgapp;

import static com.htc.pitroad.gametuning.GamesTestSupport.awaitAppMiner;
import static com.htc.pitroad.gametuning.GamesTestSupport.clearDmConfig;
import static com.htc.pitroad.gametuning.GamesTestSupport.dmConfig;
import static com.htc.pitroad.gametuning.GamesTestSupport.install;
import static com.htc.pitroad.gametuning.GamesTestSupport.rate;
import static com.htc.pitroad.gametuning.GamesTestSupport.rows;
import static com.htc.pitroad.landingpage.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.Device;
import com.htc.pitroad.MakerPackageManager;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.JobSteps;
import com.htc.pitroad.gametuning.util.ResolutionUtils;
import com.htc.pitroad.landingpage.activity.LandingPageActivity;
import com.htc.pitroad.optfgapp.lister.InstalledAppsLister;
import com.htc.pitroad.optfgapp.model.AppOptInfo;
import com.htc.pitroad.optfgapp.model.strategy.AutoOptBlacklistStrategy;
import com.htc.pitroad.optfgapp.model.strategy.AutoOptResetStrategy;
import com.htc.pitroad.optfgapp.model.strategy.AutoOptServerWhitelistStrategy;
import com.htc.pitroad.optfgapp.model.strategy.AutoOptWhitelistStrategy;
import com.htc.pitroad.optfgapp.receivers.ReceiverOFA;
import com.htc.pitroad.optfgapp.resolution.LargeResolution;
import com.htc.pitroad.optfgapp.resolution.MediumResolution;
import com.htc.pitroad.optfgapp.resolution.Resolution;
import com.htc.pitroad.optfgapp.resolution.SmallResolution;
import com.htc.pitroad.optfgapp.store.AppOptStore;
import com.htc.pitroad.optfgapp.ui.MainListActivity;
import com.htc.pitroad.optfgapp.util.OfaUtils;
import com.htc.pitroad.optfgapp.util.ResUtils;
import com.htc.pitroad.optfgapp.whitelist.impl.DbWhiteList;
import com.htc.pitroad.optfgapp.whitelist.impl.RatingWhiteList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OptimizerTest {

    /**
     * These jobs as the maker's older phone runs them: its PackageManager lowers an app's
     * resolution, and the optimizer's notification opens the optimizer's own list.
     */
    @BeforeClass
    public static void makersOlderPhone() {
        Device.select("1.3");
    }

    @After
    public void tearDown() {
        clearDmConfig();
    }

    private static Notification shownNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(1005);
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationOpensTheListOfAppsToOptimize() throws Exception {
        install("com.supercell.clashofclans", "Clash");
        install("org.example.notes", "notes");
        install("com.android.chrome", "Chrome");
        Activity landing = AppHost.landingPage();

        OfaUtils.sendNotification(landing, Collections.singletonList("Clash"), OfaUtils.optimizedMessageIds);
        Notification notification = shownNotification();
        assertEquals("Optimized for smoother play: Clash", text(notification));

        final Activity list = AppHost.show(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals(MainListActivity.class, list.getClass());
        final ListView apps = (ListView) list.findViewById(R.id.mainListView);
        // Sorted by name, with the black-listed app greyed out at the end.
        waitFor(() -> rows(apps).equals(Arrays.asList("Clash", "notes", "Chrome")));
        assertTrue(apps.getAdapter().getView(1, null, apps).isEnabled());
        assertFalse(apps.getAdapter().getView(2, null, apps).isEnabled());

        // Opened from the notification, it tells its receiver the notification is gone.
        Intent removed = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.htc.intent.action.NOTIFICATION_REMOVED".equals(i.getAction()))
                .findFirst().get();
        assertEquals(ReceiverOFA.class.getName(), removed.getComponent().getClassName());

        // Back leads to the landing page.
        list.onBackPressed();
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(LandingPageActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void listLoadTakesTheRemoteWhiteListAndRunsEachStrategyOncePerVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        dmConfig("strOFAWhiteListEnabled", "{\"enabled\":1,\"ver\":3}",
                "strOFAWhiteList", "{\"list\":{\"org.example.race\":720,\"org.example.other\":450}}");
        install("org.example.race", "Race");
        Activity landing = AppHost.landingPage();
        assertTrue(new AutoOptResetStrategy().isNeeded(context));
        assertTrue(offMain(() -> new AutoOptServerWhitelistStrategy().isNeeded(context)));

        // As the landing page's tile opens it.
        final Activity list = AppHost.show(new Intent(landing, MainListActivity.class)
                .putExtra("launch_from_landingpage", true));
        waitFor(() -> rows((ListView) list.findViewById(R.id.mainListView)).equals(Collections.singletonList("Race")));

        DbWhiteList stored = new DbWhiteList(context);
        assertEquals(720, stored.getFromList(new AppOptInfo("org.example.race")).getResolution());
        assertEquals(450, stored.getFromList(new AppOptInfo("org.example.other")).getResolution());
        assertFalse(offMain(() -> new AutoOptServerWhitelistStrategy().isNeeded(context)));
        // The local lists ran for this app version; the reset ran before the first of them only.
        assertFalse(new AutoOptBlacklistStrategy().isNeeded(context));
        assertFalse(new AutoOptWhitelistStrategy().isNeeded(context));
        assertFalse(new AutoOptResetStrategy().isNeeded(context));

        dmConfig("strOFAWhiteListEnabled", "{\"enabled\":1,\"ver\":4}");
        assertTrue(offMain(() -> new AutoOptServerWhitelistStrategy().isNeeded(context)));
        dmConfig("strOFAWhiteListEnabled", "{\"enabled\":0,\"ver\":4}");
        assertFalse(offMain(() -> new AutoOptServerWhitelistStrategy().isNeeded(context)));
    }

    @Test
    public void appsOptimizedOnTheFirstLoadStayListed() throws Exception {
        // Clash is on the app's own white list.
        install("com.supercell.clashofclans", "Clash");
        install("org.example.notes", "notes");
        Activity landing = AppHost.landingPage();

        final Activity list = JobSteps.tapTile(landing, R.id.landingpage_activity_btn_game);
        assertEquals(MainListActivity.class, list.getClass());
        final ListView apps = (ListView) list.findViewById(R.id.mainListView);
        waitFor(() -> !rows(apps).isEmpty());
        assertEquals(450, MakerPackageManager.forcedDimension("com.supercell.clashofclans"));
        assertEquals(0, MakerPackageManager.forcedDimension("org.example.notes"));
        waitFor(() -> shownNotification() != null);
        assertEquals("Optimized for smoother play: Clash", text(shownNotification()));
        assertEquals(Arrays.asList("Clash", "notes"), rows(apps));
    }

    @Test
    public void screenWidthPicksTheLoweredResolution() throws Exception {
        Resolution[] classes = {new SmallResolution(), new MediumResolution(), new LargeResolution()};
        int[] widths = {719, 720, 1079, 1080, 1439, 1440, 2160};
        int[] lowered = {0, 450, 450, 720, 720, 1080, 1080};
        for (int i = 0; i < widths.length; i++) {
            int height = 0;
            for (Resolution resolution : classes) {
                if (resolution.matches(widths[i])) {
                    assertEquals("one class per width", 0, height);
                    height = resolution.getHeight();
                }
            }
            assertEquals("width " + widths[i], lowered[i], height);
        }

        // This phone-sized screen is 720 pixels wide: both features would lower a game to 450.
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(450, ResUtils.getScreenResolution(context).getHeight());
        assertTrue(ResUtils.isScreenResSupported(context));
        assertEquals(ResolutionUtils.DowngradeResolution.DOWNGRADE_RESOLUTION_450,
                ResolutionUtils.getDowngradeResolution(context));
    }

    @Test
    public void notificationNamesTwoAppsCountsTheRestAndIsNotRepeated() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OfaUtils.sendNotification(context, Arrays.asList("A", "B"), OfaUtils.optimizedMessageIds);
        assertEquals("Optimized for smoother play: A and B", text(shownNotification()));

        OfaUtils.sendNotification(context, Arrays.asList("A", "B", "C", "D"), OfaUtils.optimizedMessageIds);
        assertEquals("Optimized for smoother play: A, B and 2 more", text(shownNotification()));

        // The same text within a week is not shown again.
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        OfaUtils.sendNotification(context, Arrays.asList("A", "B", "C", "D"), OfaUtils.optimizedMessageIds);
        assertNull(shownNotification());
    }

    /** Runs on a worker thread, as the optimizer's loader does: the remote config is not read on the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(call).get();
        } finally {
            worker.shutdown();
        }
    }

    private static RatingWhiteList ratingList() throws Exception {
        return offMain(() -> new RatingWhiteList(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void ratingSettingsComeFromTheRemoteConfig() throws Exception {
        dmConfig("strOFARating", "{\"enabled\":\"0\"}");
        assertFalse(ratingList().isEnabled());
        dmConfig("strOFARating", "{\"enabled\":\"TRUE\"}");
        assertTrue(ratingList().isEnabled());
        dmConfig("strOFARating", "{\"enabled\":\"yes\"}");
        assertFalse(ratingList().isEnabled());
        // A value that is not JSON, or none at all, leaves the defaults: enabled.
        dmConfig("strOFARating", "enabled");
        assertTrue(ratingList().isEnabled());
        dmConfig();
        assertTrue(ratingList().isEnabled());
    }

    @Test
    public void installedAppsAreFoundByTheirPackageNotTheirLabel() throws Exception {
        install("org.example.chess", "Chess");
        install("org.example.chesspro", "Chess");
        InstalledAppsLister installed = offMain(() -> new InstalledAppsLister(RuntimeEnvironment.getApplication()));
        assertFalse(installed.belongsToList(new AppOptInfo("org.example.absent", "Chess")));
        assertTrue(installed.belongsToList(new AppOptInfo("org.example.chess")));
        assertEquals("org.example.chess", installed.getFromList(new AppOptInfo("org.example.chess", "Chess")).getPkgName());
        assertEquals("org.example.chesspro", installed.getFromList(new AppOptInfo("org.example.chesspro", "Chess")).getPkgName());
    }

    @Test
    public void ratingListTakesAppsBoostedOnMoreThanTheBound() throws Exception {
        String[] apps = {"org.example.above", "org.example.at", "org.example.few", "org.example.wrong",
                "org.example.switched", "com.facebook.katana"};
        for (String app : apps) {
            install(app, app);
        }
        AppHost.landingPage();
        awaitAppMiner();
        rate("org.example.above", 8, 10);
        rate("org.example.at", 7, 10);
        rate("org.example.few", 9, 9);
        rate("org.example.wrong", 12, 10);
        rate("org.example.switched", 10, 10);
        rate("com.facebook.katana", 10, 10);
        AppOptStore.setSwitchedByUser(RuntimeEnvironment.getApplication(), "org.example.switched", false);
        dmConfig("strOFARating", "{\"enabled\":1,\"effectiveCount\":10,\"highBound\":0.7}");

        final RatingWhiteList list = ratingList();
        for (String app : apps) {
            assertEquals(app, app.equals("org.example.above"), offMain(() -> list.belongsToList(new AppOptInfo(app))));
        }
    }
}
