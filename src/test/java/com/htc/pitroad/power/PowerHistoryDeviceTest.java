package com.htc.pitroad.power;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.EnhancerService;
import com.htc.pitroad.appminer.appevent.EnhancerServiceManager;
import com.htc.pitroad.boost.JobSteps;
import com.htc.pitroad.power.background.PowerDaoManager;
import com.htc.pitroad.power.dao.BackgroundHistory;
import com.htc.pitroad.power.dao.StatRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The power history on the maker's phone, in a process of its own: the background recorder
 * registers once per process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PowerHistoryDeviceTest {

    private long wallStart;
    private long elapsedStart;

    @Test
    public void backgroundTimeAndPowerOfTheRunningAppsAreStoredFromWhatTheDeviceReports() throws Exception {
        RunningAppProcessInfo chat = PowerDeviceTest.runInBackground("com.example.chat", "Chat");
        EnhancerService.reportPowerUsage("com.example.chat", chat.uid, 1.0);
        Context context = RuntimeEnvironment.getApplication();
        wallStart = System.currentTimeMillis();
        elapsedStart = SystemClock.elapsedRealtime();
        AppHost.landingPage();
        JobSteps.runAppInfoServiceStart("com.example.chat");
        // the enhancer is bound: the monitor reads the energy that Chat has used so far before the
        // screen goes off, not after the report below
        PowerTestSupport.await("the enhancer", () -> EnhancerServiceManager.getInstance().getPowerUsageSipper() != null);
        Thread.sleep(1500);
        keepClocksInStep();

        // the screen goes off: the time that Chat ran in the background so far is stored
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        long slot = PowerDaoManager.getMinuteSlot(System.currentTimeMillis());
        PowerTestSupport.await("Chat's background time", () -> {
            BackgroundHistory row = PowerDaoManager.getInstance().getBackgroundHistory("com.example.chat", "com.example.chat", slot);
            return row != null && row.getDuration() > 0;
        });

        // Chat draws 0.001 mAh while the screen is off, as the device reports
        Thread.sleep(500);
        keepClocksInStep();
        EnhancerService.reportPowerUsage("com.example.chat", chat.uid, 1.001);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        PowerTestSupport.await("Chat's background power", () -> {
            StatRecord row = PowerDaoManager.getInstance().getUidPowerUsage((long) chat.uid);
            return row != null && row.getEnergy() > 0;
        });
    }

    /**
     * A phone's elapsed clock runs with its wall clock, while the host's moves only as the looper
     * is idled: it is moved on to the wall clock's time since the test began, before the app's
     * service started and the recorder took its base times, so the recorder doesn't take the busy
     * host's lag for a clock change.
     */
    private void keepClocksInStep() {
        long behind = (System.currentTimeMillis() - wallStart) - (SystemClock.elapsedRealtime() - elapsedStart);
        ShadowLooper.idleMainLooper(Math.max(0, behind), TimeUnit.MILLISECONDS);
    }
}
