package com.htc.pitroad.boost;

import static com.htc.pitroad.boost.BoostJobsTest.scannedPhoneBoost;
import static com.htc.pitroad.boost.JobSteps.MB;
import static com.htc.pitroad.boost.JobSteps.await;
import static com.htc.pitroad.boost.JobSteps.tapCircle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.appevent.AppInfoNotifier;
import com.htc.pitroad.appminer.appevent.UsageCalculator;
import com.htc.pitroad.appminer.services.AppInformation;
import com.htc.pitroad.landingpage.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Phone boost and smart boost on the maker's phone with its enhancer app (the start's device). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BoostDeviceTest {

    @Test
    public void phoneBoostListsTheRunningAppsWithTheirMemoryAndEndsTheTickedOnes() throws Exception {
        RunningApps.usedRecently("com.example.chat", "Chat", 10050, 50 * MB);
        RunningApps.usedRecently("com.example.maps", "Maps", 10051, 30 * MB);
        RunningApps.usedRecently("com.example.music", "Music", 10052, 20 * MB);
        Activity landing = AppHost.landingPage();
        Activity boost = scannedPhoneBoost(landing);
        List<String> shown = AppHost.texts(boost.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Chat", "Maps", "Music", "52.43 MB", "31.46 MB", "20.97 MB")));

        // Music is unticked: it is left running, and the boost frees the other two.
        ListView list = (ListView) boost.findViewById(R.id.scanning_listview);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains("Music")) {
                list.getChildAt(i).findViewById(R.id.checkbox_clean).performClick();
            }
        }
        Activity result = tapCircle(boost, R.id.BtnBoost, 3000);
        assertEquals(80 * MB, result.getIntent().getLongExtra("extra_released_memory", 0));
        await(() -> !RunningApps.running("com.example.chat") && !RunningApps.running("com.example.maps"));
        assertTrue(RunningApps.running("com.example.music"));

        boost.finish();
        List<String> again = AppHost.texts(scannedPhoneBoost(landing).getWindow().getDecorView());
        assertTrue(again.toString(), again.contains("Music"));
        assertFalse(again.toString(), again.contains("Chat") || again.contains("Maps"));
    }

    @Test
    public void smartBoostEndsTheAppsLaunchedEarliestWhenAnotherComesToTheFrontAndKeepsItsHistory() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.htc.pitroad_settings_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.pre_smartboost_key), true).commit();
        RunningApps.usedRecently("com.example.chat", "Chat", 10050, 120 * MB);
        RunningApps.usedRecently("com.example.maps", "Maps", 10051, 150 * MB);
        RunningApps.usedRecently("com.example.camera", "Camera", 10052, 10 * MB);
        RunningApps.usedRecently("com.example.mail", "Mail", 10053, 10 * MB);
        // Browser holds enough memory for smart boost to tell what it freed, once it has kept the row.
        RunningApps.usedRecently("com.example.browser", "Browser", 10049, 200 * MB);
        RunningApps.memory(1000 * MB, 300 * MB);
        AppHost.landingPage();
        JobSteps.runAppInfoServiceStart("com.example.chat", "com.example.maps", "com.example.camera", "com.example.mail");
        // The user opens Chat and Maps, then two apps more, so that the last three opened are
        // not Chat and Maps; with memory to spare, nothing is ended. Each launch is both saved
        // (the app miner's thread) and heard by smart boost (the notifier's), before memory drops.
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        for (String opened : Arrays.asList("com.example.chat", "com.example.maps", "com.example.camera", "com.example.mail")) {
            shadowOf(usm).addEvent(opened, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
            await(() -> UsageCalculator.getAPPLastLaunchDate(context, opened) != 0 && opened.equals(lastHeard()));
        }
        assertTrue(RunningApps.running("com.example.chat"));

        // 350 MB free against a 300 MB low-memory line: smart boost aims at 2 x 300 - 350 = 250 MB.
        RunningApps.memory(350 * MB, 300 * MB);
        shadowOf(usm).addEvent("com.example.browser", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        await(() -> !RunningApps.running("com.example.chat") && !RunningApps.running("com.example.maps"));
        assertTrue(RunningApps.running("com.example.camera"));
        await(() -> ShadowToast.getLatestToast() != null);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals("Smart boost freed 283 MB", toast.getText().toString());
        final Activity settings = JobSteps.tapTile(AppHost.launch(), R.id.landingpage_activity_btn_boost);
        await(() -> AppHost.texts(settings.getWindow().getDecorView()).containsAll(Arrays.asList("Browser", "Freed 283 MB")));
        Screens.endSmartBoost();
    }

    /** The app of the last foreground event that every listener of the app, smart boost among them, has heard. */
    private static String lastHeard() {
        AppInfoNotifier notifier = AppInfoNotifier.getInstance();
        // the notifier calls its listeners holding its own lock
        synchronized (notifier) {
            AppInformation last = notifier.getLastAppInfo();
            return last == null ? null : last.getPackageName();
        }
    }
}
