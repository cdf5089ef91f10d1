package com.htc.pitroad.boost;

import static com.htc.pitroad.boost.JobSteps.MB;
import static com.htc.pitroad.boost.JobSteps.await;
import static com.htc.pitroad.boost.JobSteps.tapCircle;
import static com.htc.pitroad.boost.JobSteps.tapTile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.htc.pitroad.Device;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.boost.model.RunningAppInfo;
import com.htc.pitroad.boost.process.BoostPrefs;
import com.htc.pitroad.boost.service.SmartBoostController;
import com.htc.pitroad.boost.ui.PhoneBoostScanningActivity;
import com.htc.pitroad.boost.ui.SmartBoostSettingActivity;
import com.htc.pitroad.boost.ui.WhiteListManageActivity;
import com.htc.pitroad.result.activity.ResultActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BoostJobsTest {

    /** These jobs as another maker's phone runs them, without the enhancer. */
    @BeforeClass
    public static void anotherMakersPhone() {
        Device.select("none");
    }

    /** Opens phone boost from the landing page and waits until its scan has listed the apps. */
    static Activity scannedPhoneBoost(Activity landing) throws InterruptedException {
        final Activity boost = tapTile(landing, R.id.landingpage_activity_btn_boost);
        assertEquals(PhoneBoostScanningActivity.class, boost.getClass());
        await(() -> boost.findViewById(R.id.BtnBoost).getVisibility() == View.VISIBLE);
        return boost;
    }

    /** Taps the row of a list whose app has the given label. */
    static void tapRow(ListView list, String label) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof RunningAppInfo && label.equals(((RunningAppInfo) item).packageName)) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(label + " is not listed");
    }

    /** Opens the white list's add or remove screen from its menu and waits for its app list. */
    static ListView whiteListScreen(Activity whiteList, int menuItem) throws InterruptedException {
        shadowOf(whiteList).clickMenuItem(menuItem);
        ShadowLooper.idleMainLooper();
        final ListView apps = (ListView) whiteList.findViewById(R.id.whitelist);
        await(() -> apps.getCount() > 0 && apps.getChildCount() > 0);
        return apps;
    }

    @Test
    public void phoneBoostKillsTheScannedAppsAndShowsTheFreedMemory() throws Exception {
        RunningApps.usedRecently("com.example.chat", "Chat", 10050, 50 * MB);
        RunningApps.usedRecently("com.example.maps", "Maps", 10051, 30 * MB);
        Activity boost = scannedPhoneBoost(AppHost.landingPage());
        List<String> shown = AppHost.texts(boost.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Chat", "Maps", "83.9", "MB")));

        // The scan measures each app by killing its background processes once; Boost kills them again.
        assertFalse(RunningApps.running("com.example.chat"));
        RunningApps.run("com.example.chat", 10050, 50 * MB);
        RunningApps.run("com.example.maps", 10051, 30 * MB);
        Activity result = tapCircle(boost, R.id.BtnBoost, 3000);
        assertEquals(ResultActivity.class, result.getClass());
        assertEquals(80 * MB, result.getIntent().getLongExtra("extra_released_memory", 0));
        await(() -> !RunningApps.running("com.example.chat") && !RunningApps.running("com.example.maps"));
    }

    @Test
    public void appsOnTheWhiteListAreNeitherListedNorKilledByTheNextBoost() throws Exception {
        RunningApps.usedRecently("com.example.chat", "Chat", 10050, 50 * MB);
        RunningApps.usedRecently("com.example.maps", "Maps", 10051, 30 * MB);
        Activity landing = AppHost.landingPage();
        Activity boost = scannedPhoneBoost(landing);

        shadowOf(boost).clickMenuItem(R.id.action_white_list);
        Intent next = shadowOf(boost).getNextStartedActivity();
        final Activity whiteList = AppHost.show(next);
        assertEquals(WhiteListManageActivity.class, whiteList.getClass());
        // Add both apps, then take Maps off the list again.
        ListView apps = whiteListScreen(whiteList, 2);
        // A row's check box shows, and shows the tap.
        CompoundButton box = (CompoundButton) apps.getChildAt(0).findViewById(R.id.checkbox_sel);
        assertTrue(box.getWidth() > 0);
        Drawable unchecked = box.getButtonDrawable().getCurrent();
        tapRow(apps, "Chat");
        tapRow(apps, "Maps");
        assertTrue(box.isChecked());
        assertNotSame(unchecked, box.getButtonDrawable().getCurrent());
        whiteList.findViewById(R.id.add).performClick();
        await(() -> AppHost.texts(whiteList.findViewById(R.id.fragment_container)).containsAll(Arrays.asList("Chat", "Maps")));
        await(() -> BoostPrefs.getWhiteList(whiteList).contains("com.example.maps"));
        tapRow(whiteListScreen(whiteList, R.id.remove_from_list), "Maps");
        whiteList.findViewById(R.id.remove).performClick();
        await(() -> !AppHost.texts(whiteList.findViewById(R.id.fragment_container)).contains("Maps"));
        assertTrue(AppHost.texts(whiteList.findViewById(R.id.fragment_container)).contains("Chat"));
        whiteList.onBackPressed();
        boost.finish();

        RunningApps.run("com.example.chat", 10050, 50 * MB);
        RunningApps.run("com.example.maps", 10051, 30 * MB);
        Activity again = scannedPhoneBoost(landing);
        List<String> texts = AppHost.texts(again.getWindow().getDecorView());
        assertTrue(texts.contains("Maps"));
        assertFalse(texts.contains("Chat"));
        RunningApps.run("com.example.maps", 10051, 30 * MB);
        tapCircle(again, R.id.BtnBoost, 3000);
        await(() -> !RunningApps.running("com.example.maps"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(RunningApps.running("com.example.chat"));
    }

    @Test
    public void anAppWhiteListedDuringTheScanLeavesTheFreedMemory() throws Exception {
        RunningApps.usedRecently("com.example.chat", "Chat", 10050, 50 * MB);
        RunningApps.usedRecently("com.example.maps", "Maps", 10051, 30 * MB);
        Activity boost = scannedPhoneBoost(AppHost.landingPage());

        shadowOf(boost).clickMenuItem(R.id.action_white_list);
        Intent next = shadowOf(boost).getNextStartedActivity();
        final Activity whiteList = AppHost.show(next);
        tapRow(whiteListScreen(whiteList, 2), "Chat");
        whiteList.findViewById(R.id.add).performClick();
        await(() -> BoostPrefs.getWhiteList(whiteList).contains("com.example.chat"));
        whiteList.onBackPressed();
        shadowOf(boost).receiveResult(next, Activity.RESULT_CANCELED, null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(boost);
        ShadowLooper.idleMainLooper();

        List<String> shown = AppHost.texts(boost.getWindow().getDecorView());
        assertFalse(shown.toString(), shown.contains("Chat"));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Maps", "31.5", "MB")));
        Activity result = tapCircle(boost, R.id.BtnBoost, 3000);
        assertEquals(30 * MB, result.getIntent().getLongExtra("extra_released_memory", 0));
    }

    @Test
    public void aRowOffersTheWhiteListAndTheAcceptedAppLeavesTheBoost() throws Exception {
        RunningApps.usedRecently("com.example.chat", "Chat", 10050, 50 * MB);
        RunningApps.usedRecently("com.example.maps", "Maps", 10051, 30 * MB);
        final Activity boost = scannedPhoneBoost(AppHost.landingPage());

        tapRow((ListView) boost.findViewById(R.id.scanning_listview), "Maps");
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !AppHost.texts(boost.getWindow().getDecorView()).contains("Maps"));
        await(() -> BoostPrefs.getWhiteList(boost).contains("com.example.maps#"));

        RunningApps.run("com.example.chat", 10050, 50 * MB);
        RunningApps.run("com.example.maps", 10051, 30 * MB);
        tapCircle(boost, R.id.BtnBoost, 3000);
        await(() -> !RunningApps.running("com.example.chat"));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(RunningApps.running("com.example.maps"));
    }

    @Test
    public void smartBoostFreesMemoryWhenAnAppOpensAndItsSettingsShowTheHistory() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("com.htc.pitroad_settings_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.pre_smartboost_key), true).commit();
        RunningApps.install("com.example.browser", "Browser", 10049);
        RunningApps.usedRecently("com.example.chat", "Chat", 10050, 120 * MB);
        RunningApps.usedRecently("com.example.maps", "Maps", 10051, 150 * MB);
        // 350 MB free against a 300 MB low-memory line: smart boost aims at 2 x 300 - 350 = 250 MB.
        RunningApps.memory(350 * MB, 300 * MB);
        AppHost.landingPage();
        try {
            smartBoostAfterAppSwitch(context);
        } finally {
            // The user turns smart boost off again: it unbinds and stops, as the landing page
            // does, so no binding outlives this test.
            SmartBoostController.getInstance().unbind();
            SmartBoostController.getInstance().stop();
            ShadowLooper.idleMainLooper();
        }
    }

    private void smartBoostAfterAppSwitch(Context context) throws Exception {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usm).addEvent("com.example.browser", System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        await(() -> !RunningApps.running("com.example.chat") && !RunningApps.running("com.example.maps"));
        await(() -> ShadowToast.getLatestToast() != null);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message);
        assertEquals("Smart boost freed 283 MB", toast.getText().toString());

        // The next time the user opens the app, the boost tile shows smart boost's history.
        final Activity settings = tapTile(AppHost.launch(), R.id.landingpage_activity_btn_boost);
        assertEquals(SmartBoostSettingActivity.class, settings.getClass());
        await(() -> AppHost.texts(settings.getWindow().getDecorView()).contains("Browser"));
        assertTrue(AppHost.texts(settings.getWindow().getDecorView()).contains("Freed this week: 283 MB"));
    }
}
