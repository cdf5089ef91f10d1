package com.htc.pitroad.autostart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.htc.pitroad.Device;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.autostart.guard.AutoStartGuardManager;
import com.htc.pitroad.autostart.object.AppAutoStartInfo;
import com.htc.pitroad.autostart.service.AutoStartGuardService;
import com.htc.pitroad.landingpage.helper.AppInfoServiceHelper;
import com.htc.pitroad.power.PowerTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/** Which apps the auto-start guard lists and stops, and its service on a device without the enhancer. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartRulesTest {

    /** These jobs as another maker's phone runs them, without the enhancer. */
    @BeforeClass
    public static void anotherMakersPhone() {
        Device.select("none");
    }

    @Test
    public void theGuardListsUserAppsOnlyAndStopsTheAlwaysStoppedAndTheLongUnused() {
        PowerTestSupport.freshProcess();
        PowerTestSupport.install("com.example.chat", "Chat");
        PowerTestSupport.install("com.example.maps", "Maps");
        PowerTestSupport.install("com.example.notes", "Notes");
        PowerTestSupport.install("com.android.settings", "Settings");
        PowerTestSupport.install("com.example.preloaded", "Preloaded", ApplicationInfo.FLAG_SYSTEM);
        AppHost.launch();
        PowerTestSupport.awaitAppDatabase();

        Set<String> listed = new TreeSet<>();
        for (AppAutoStartInfo info : AppInfoServiceHelper.getInstance().getAutoStartApps()) {
            listed.add(info.getPackageName());
        }
        assertTrue(listed.toString(), listed.containsAll(Arrays.asList("com.example.chat", "com.example.maps", "com.example.notes")));
        assertFalse(listed.contains("com.android.settings"));
        assertFalse(listed.contains("com.example.preloaded"));

        // as the auto-start screen stores the choices: always stop, stop when unused, let it start
        AppInfoServiceHelper.getInstance().setAppAutoStart("com.example.chat", 1);
        AppInfoServiceHelper.getInstance().setAppAutoStart("com.example.maps", 2);
        AppInfoServiceHelper.getInstance().setAppAutoStart("com.example.notes", 0);

        AutoStartGuardManager guard = AutoStartGuardManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(guard.isEnabled());
        // Maps was installed just now, so it is not unused for the three scheduled days yet
        Set<String> due = new TreeSet<>(Arrays.asList(guard.getStopAutoStartAppList()));
        assertTrue(due.contains("com.example.chat"));
        assertFalse(due.contains("com.example.maps"));
        assertFalse(due.contains("com.example.notes"));
    }

    @Test
    public void withoutTheEnhancerEachActionOfTheGuardServiceStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        AutoStartGuardService.startSelf(app);
        AutoStartGuardService.requestStopSelf(app);
        AutoStartGuardService.requestStopAllApps(app, true);
        AutoStartGuardService.requestStopPackage(app, "com.example.chat", false);
        app.startService(new Intent(app, AutoStartGuardService.class)
                .setAction("com.htc.pitroad.autostartguard.action.APP_UPDATE_FINISH"));

        int actions = 0;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (!AutoStartGuardService.class.getName().equals(started.getComponent().getClassName())) {
                continue;
            }
            ServiceController<AutoStartGuardService> service =
                    Robolectric.buildService(AutoStartGuardService.class, started).create().startCommand(0, 1);
            assertTrue(started.getAction(), shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            actions++;
        }
        assertEquals(5, actions);
    }
}
