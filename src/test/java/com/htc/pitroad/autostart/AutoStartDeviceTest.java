package com.htc.pitroad.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.Device;
import com.htc.pitroad.EnhancerService;
import com.htc.pitroad.R;
import com.htc.pitroad.autostart.service.AutoStartGuardService;
import com.htc.pitroad.autostart.ui.AutoStartActivity;
import com.htc.pitroad.boost.JobSteps;
import com.htc.pitroad.power.PowerTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/** Auto start on the older device (enhancer 1.2 to 1.4), whose landing page offers it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AutoStartDeviceTest {

    @BeforeClass
    public static void olderDevice() {
        Device.select("1.3");
    }

    @Test
    public void theAutoStartTileListsTheAppsAndTheGuardForceStopsOneSetToAlwaysStopAlsoWhenAProcessOfItDies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PowerTestSupport.install("com.example.chat", "Chat");
        RunningAppProcessInfo chat = new RunningAppProcessInfo("com.example.chat", 4321, new String[] {"com.example.chat"});
        chat.uid = context.getPackageManager().getApplicationInfo("com.example.chat", 0).uid;
        chat.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setProcesses(Collections.singletonList(chat));
        // this device's enhancer can't give usage access: the user gives it in the system settings
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Activity landing = AppHost.landingPage();
        PowerTestSupport.awaitAppDatabase();

        final Activity screen = JobSteps.tapTile(landing, R.id.landingpage_activity_btn_power);
        assertEquals(AutoStartActivity.class, screen.getClass());
        final ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.autostart_listview);
        PowerTestSupport.await("the app list", () -> AppHost.texts(list).contains("Chat"));
        PowerTestSupport.tapChild(list, "Chat");
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(0), 0, 0);
        PowerTestSupport.await("Chat shown as always stopped", () ->
                AppHost.texts(list).contains(screen.getString(R.string.autostart_type_alwaystop)));

        // the guard service runs the stop that the app asked of it
        ServiceController<AutoStartGuardService> guard = Robolectric.buildService(AutoStartGuardService.class).create();
        Intent started;
        int id = 1;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AutoStartGuardService.class.getName().equals(started.getComponent().getClassName())) {
                guard.withIntent(started).startCommand(0, id++);
            }
        }
        PowerTestSupport.await("Chat force-stopped", () -> shadowOf(am).isPackageForceStopped("com.example.chat"));
        assertTrue(am.getRunningAppProcesses() == null);

        // Chat runs again in two processes, beside Maps, which is not on the stop list. The device
        // reports one process of each gone in the background: the guard stops Chat, whose other
        // process goes, and leaves Maps running.
        PowerTestSupport.install("com.example.maps", "Maps");
        shadowOf(am).setProcesses(Arrays.asList(process("com.example.chat", 4321), process("com.example.chat:sync", 4322),
                process("com.example.maps", 4331), process("com.example.maps:push", 4332)));
        EnhancerService.reportProcessGone(4332);
        EnhancerService.reportProcessGone(4322);
        PowerTestSupport.await("Chat stopped", () -> am.getRunningAppProcesses().size() == 1);
        assertEquals("com.example.maps", am.getRunningAppProcesses().get(0).processName);
    }

    /** A background process of an installed app. */
    private static RunningAppProcessInfo process(String name, int pid) throws Exception {
        String packageName = name.split(":")[0];
        RunningAppProcessInfo process = new RunningAppProcessInfo(name, pid, new String[] {packageName});
        process.uid = RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0).uid;
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        return process;
    }
}
