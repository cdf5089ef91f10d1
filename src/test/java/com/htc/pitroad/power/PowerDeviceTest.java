package com.htc.pitroad.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.MakerPackageManager;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.services.AppInfoService;
import com.htc.pitroad.boost.JobSteps;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.power.ui.PowerOptimizerActivity;
import com.htc.pitroad.power.ui.RecommendationActivity;
import com.htc.pitroad.result.activity.ResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The power jobs on the maker's phone with its enhancer app (the start's device). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PowerDeviceTest {

    /** Each test's app starts in a fresh process. */
    @Before
    public void freshProcess() {
        PowerTestSupport.freshProcess();
    }

    /** Runs an installed app in the background on the host. */
    static RunningAppProcessInfo runInBackground(String pkg, String label) throws Exception {
        PowerTestSupport.install(pkg, label);
        Context context = RuntimeEnvironment.getApplication();
        RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, 4000 + Math.abs(pkg.hashCode() % 1000),
                new String[] {pkg});
        process.uid = context.getPackageManager().getApplicationInfo(pkg, 0).uid;
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        return process;
    }

    /** The host's battery: 2000 mAh left, drawing 500 mA, so four hours to go. */
    static void dischargingBattery() {
        BatteryManager battery = (BatteryManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BATTERY_SERVICE);
        shadowOf(battery).setIsCharging(false);
        shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, 2000000L);
        shadowOf(battery).setLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, -500000L);
    }

    @Test
    public void batteryTileOpensTheOptimizerWithTheRunningAppsAndTheTimeLeft() throws Exception {
        runInBackground("com.example.chat", "Chat");
        dischargingBattery();
        Activity landing = AppHost.landingPage();
        PowerTestSupport.awaitAppDatabase();

        final Activity optimizer = JobSteps.tapTile(landing, R.id.landingpage_activity_btn_power_opt);
        assertEquals(PowerOptimizerActivity.class, optimizer.getClass());
        PowerTestSupport.await("the app list", () -> AppHost.texts(optimizer.getWindow().getDecorView()).contains("Chat"));
        List<String> texts = AppHost.texts(optimizer.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(optimizer.getString(R.string.power_optimizer_head_remaining_time, "4 hr")));

        PowerTestSupport.tapChild((ExpandableListView) optimizer.findViewById(R.id.power_optimizer_listview), "Chat");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox_oba)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PowerTestSupport.await("background stop stored for Chat", () -> AppInfoServiceHelper.getInstance()
                .getPowerOptStatus(Collections.singletonList("com.example.chat")).get(0).isSuggested());
    }

    @Test
    public void theSavingTimeCheckPostsSaveBatteryWhoseRecommendationIsOptimizedToTheTimeGained() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PowerTestSupport.keepBatteryHistory(context, 80);
        RunningAppProcessInfo chat = runInBackground("com.example.chat", "Chat");
        // the history that the device's reports left: Chat draws 0.003 mAh per ms in the
        // background, where it ran half an hour a day
        PowerTestSupport.keepBackgroundPower("com.example.chat", chat.uid, 0.003);
        AppHost.landingPage();
        PowerTestSupport.awaitAppDatabase();

        // the evening alarm hands the saving-time check to the app info service
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
            if ("com.htc.pitroad.intent.action.SCHEDULED_SCAN".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
                scheduled.operation.send();
            }
        }
        ShadowLooper.idleMainLooper();
        ServiceController<AppInfoService> service = Robolectric.buildService(AppInfoService.class).create();
        Intent check;
        while ((check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if ("com.htc.pitroad.intent.action.CHECK_BATTERY_OPTIMIZER_SUGGESTION".equals(check.getAction())) {
                service.withIntent(check).startCommand(0, 1);
            }
        }
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] saveBattery = new Notification[1];
        PowerTestSupport.await("the Save battery notification", () -> {
            for (Notification posted : shadowOf(notifications).getAllNotifications()) {
                if ("Save battery".equals(shadowOf(posted).getContentTitle().toString())) {
                    saveBattery[0] = posted;
                }
            }
            return saveBattery[0] != null;
        });

        final Activity recommendation = AppHost.show(shadowOf(saveBattery[0].contentIntent).getSavedIntent());
        assertEquals(RecommendationActivity.class, recommendation.getClass());
        PowerTestSupport.await("the recommended apps", () ->
                AppHost.texts(recommendation.findViewById(R.id.recommend_listview)).contains("Chat"));
        // Chat's box shows that it is picked
        CheckBox box = recommendation.findViewById(R.id.recommend_listview).findViewById(R.id.check_box);
        assertTrue(box.getWidth() > 0 && box.isChecked());
        recommendation.findViewById(R.id.BtnOptimize).findViewById(R.id.widget_circlebutton_img_bg).performClick();
        PowerTestSupport.await("the result page", () -> shadowOf(recommendation).peekNextStartedActivity() != null);
        assertTrue(AppInfoServiceHelper.getInstance().getPowerOptStatus(Collections.singletonList("com.example.chat"))
                .get(0).isSuggested());

        // (0.003 mAh/ms x 1,800,000 ms a day / 1000 mAh) x 1,800,000 ms a day = 162 minutes
        Activity result = AppHost.show(shadowOf(recommendation).getNextStartedActivity());
        assertEquals(ResultActivity.class, result.getClass());
        List<String> texts = AppHost.texts(result.getWindow().getDecorView());
        int gained = texts.indexOf("Battery life extended by");
        assertEquals(texts.toString(), Arrays.asList("2", "h", "42", "min"), texts.subList(gained + 1, gained + 5));
    }

    /**
     * The sync sets each app's power profile up on the device; the optimizer's cloud switch turns
     * the app's policy on and off there.
     */
    @Test
    public void theSyncSetsUpThePowerProfilesAndTheOptimizerSwitchesThePolicy() throws Exception {
        runInBackground("com.example.racer", "Racer");
        Activity landing = AppHost.landingPageWithUsageData();
        PowerTestSupport.awaitAppDatabase();
        PowerTestSupport.await("the racer's power profile", () -> MakerPackageManager.powerPolicyOn("com.example.racer") != null);
        assertEquals("com.example.racer.Main,2", MakerPackageManager.powerPolicy("com.example.racer"));
        assertEquals(false, MakerPackageManager.powerPolicyOn("com.example.racer"));

        Activity optimizer = JobSteps.tapTile(landing, R.id.landingpage_activity_btn_power_opt);
        PowerTestSupport.await("the app list", () -> AppHost.texts(optimizer.getWindow().getDecorView()).contains("Racer"));
        for (boolean on : new boolean[] {true, false}) {
            PowerTestSupport.tapChild((ExpandableListView) optimizer.findViewById(R.id.power_optimizer_listview), "Racer");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((CheckBox) dialog.findViewById(R.id.checkbox_cloud)).setChecked(on);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            PowerTestSupport.await("the policy switched", () -> MakerPackageManager.powerPolicyOn("com.example.racer") == on);
        }
    }
}
