package com.htc.pitroad.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.htc.pitroad.Device;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.autostart.guard.AutoStartGuardManager;
import com.htc.pitroad.autostart.object.AppAutoStartInfo;
import com.htc.pitroad.autostart.service.AutoStartGuardService;
import com.htc.pitroad.autostart.ui.AutoStartActivity;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.power.PowerTestSupport;
import com.htc.pitroad.util.CommonUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The auto-start screen and the reminder that opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AutoStartScreenTest {

    /** These jobs as another maker's phone runs them, without the enhancer. */
    @BeforeClass
    public static void anotherMakersPhone() {
        Device.select("none");
    }

    private static AppAutoStartInfo chat() {
        for (AppAutoStartInfo info : AppInfoServiceHelper.getInstance().getAutoStartApps()) {
            if ("com.example.chat".equals(info.getPackageName())) {
                return info;
            }
        }
        return null;
    }

    private static void choose(int item) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
    }

    @Test
    public void anAppSetToStopWhenUnusedIsRemindedOfAndTheReminderOpensTheList() throws Exception {
        PowerTestSupport.freshProcess();
        PowerTestSupport.install("com.example.chat", "Chat");
        PowerTestSupport.install("com.example.mail", "Mail");
        AppHost.landingPage();
        PowerTestSupport.awaitAppDatabase();
        Context context = RuntimeEnvironment.getApplication();

        // the screen as the reminder opens it
        final Activity screen = AppHost.show(new Intent(context, AutoStartActivity.class).putExtra("FromPlace", 2));
        final ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.autostart_listview);
        PowerTestSupport.await("the app list", () -> AppHost.texts(list).contains("Chat"));
        assertTrue(AppHost.texts(list).contains(screen.getString(R.string.autostart_type_turnoff_extend)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.battery_saver_on).getVisibility());

        PowerTestSupport.tapChild(list, "Chat");
        choose(1); // stop when unused
        PowerTestSupport.await("Chat stored as stopped when unused", () -> chat().getAppType() == 2 && chat().isEnabled());
        assertTrue(AppHost.texts(list).contains(screen.getString(R.string.autostart_type_autostop)));
        PowerTestSupport.tapChild(list, "Mail");
        choose(1);

        shadowOf(screen).clickMenuItem(R.id.action_set_auto_stop);
        choose(1); // after five days
        shadowOf(screen).clickMenuItem(R.id.action_set_reminder_setup);
        choose(0); // remind of every app

        // after the guard stopped Chat and Mail, it reminds of each once
        AutoStartGuardManager.getInstance(context).showNotification("com.example.chat");
        AutoStartGuardManager.getInstance(context).showNotification("com.example.chat");
        SystemClock.sleep(1);
        AutoStartGuardManager.getInstance(context).showNotification("com.example.mail");
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> reminders = new ArrayList<>();
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            if (context.getString(R.string.title_activity_auto_start).equals(shadowOf(posted).getContentTitle())) {
                reminders.add(posted);
            }
        }
        assertEquals(2, reminders.size());
        for (Notification reminder : reminders) {
            assertTrue(Arrays.asList(context.getString(R.string.autostart_autostop_notification_content, "Chat", "5"),
                    context.getString(R.string.autostart_autostop_notification_content, "Mail", "5"))
                    .contains(shadowOf(reminder).getContentText()));
            // each reminder opens the list, also after the other was tapped
            reminder.contentIntent.send();
            Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(AutoStartActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(2, open.getIntExtra("FromPlace", 0));
        }
    }

    @Test
    public void turningTheSwitchOffStopsTheGuard() {
        PowerTestSupport.freshProcess();
        AppHost.landingPage();
        final Context context = RuntimeEnvironment.getApplication();
        final Activity screen = AppHost.show(new Intent(context, AutoStartActivity.class).putExtra("FromPlace", 2));
        final SwitchCompat toggle = (SwitchCompat) screen.getWindow().getDecorView().findViewById(R.id.action_switch);
        PowerTestSupport.await("the switch", toggle::isEnabled);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // earlier starts
        }

        toggle.setChecked(false);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.battery_saver_off).getVisibility());
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AutoStartGuardService.class.getName(), stop.getComponent().getClassName());
        assertEquals("com.htc.pitroad.autostartguard.action.STOP_SELF", stop.getAction());
        PowerTestSupport.await("the setting kept", () ->
                !CommonUtil.readSettingProvider(context, "AUTOSTART_ENABLED", true));
    }
}
