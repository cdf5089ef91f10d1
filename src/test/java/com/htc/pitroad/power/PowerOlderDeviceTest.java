package com.htc.pitroad.power;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.Device;
import com.htc.pitroad.MakerPackageManager;
import com.htc.pitroad.servers.Servers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The power profiles on the maker's older phone, whose power policy is of version 0. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PowerOlderDeviceTest {

    @BeforeClass
    public static void makersOlderPhone() {
        Device.select("1.3");
    }

    /** A version 0 profile that the user may not switch off is forced as the app's CPU profile. */
    @Test
    public void theSyncForcesTheCpuProfileThatTheUserCantSwitch() throws Exception {
        Servers.serve("power.com.example.racer", "msm8996|0|pitroad|0|null|performance|false");
        PowerTestSupport.install("com.example.racer", "Racer");
        AppHost.landingPageWithUsageData();
        PowerTestSupport.awaitAppDatabase();
        PowerTestSupport.await("the racer's CPU profile", () -> MakerPackageManager.cpuProfile("com.example.racer") != null);
        assertEquals("performance", MakerPackageManager.cpuProfile("com.example.racer"));
        assertNull(MakerPackageManager.powerPolicy("com.example.racer"));
        Servers.serve();
    }
}
