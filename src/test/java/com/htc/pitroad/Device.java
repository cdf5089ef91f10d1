package com.htc.pitroad;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.Settings;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * Stand-in for the device that the app is made for: the maker's phone with its enhancer app, set
 * up on Robolectric's host before the app starts. The phone answers with the maker's name, a
 * readable serial and its board, and has a keyboard, its internal storage (64 GB, 20 GB free) and
 * memory (4 GB, 1.5 GB available), which a test may set again; the enhancer (the system package com.htc.pitroad.enhancerservice) carries its
 * version meta-data, and the app's bind intents to it reach {@link EnhancerService}.
 *
 * The enhancer's version is a setting of the start: -Dpitroad.enhancer=1.7 (the default: full
 * control and the serial), 1.2 to 1.4 for the older device with part control, none for another
 * maker's phone without the enhancer.
 */
public final class Device {

    public static final String MANUFACTURER = "HTC";
    public static final String SERIAL = "HT0000000001";
    /** The phone's board, for which the sync server holds power profiles. */
    public static final String BOARD = "msm8996";
    public static final String ENHANCER_PACKAGE = "com.htc.pitroad.enhancerservice";
    private static final int ENHANCER_UID = 10099;

    /** The setting that picks the device: the enhancer's version, or none for another maker's phone. */
    public static final String SETTING = "pitroad.enhancer";

    private Device() {
    }

    /**
     * Picks the device for the starts that follow in this JVM (call before the app starts, as in
     * a @BeforeClass method): an enhancer version, or "none" for another maker's phone without the
     * enhancer, the device that the tests written for it expect.
     */
    public static void select(String enhancer) {
        System.setProperty(SETTING, enhancer);
    }

    /** The enhancer's version that the setting gives, or "none" for another maker's phone. */
    public static String enhancer() {
        return System.getProperty(SETTING, "1.7");
    }

    /**
     * Sets the host up as the phone, with the enhancer of the version that the setting gives; with
     * "none" the host stays another maker's phone.
     */
    public static void setUp(Application app) {
        String version = enhancer();
        if ("none".equals(version)) {
            return;
        }
        ShadowBuild.setManufacturer(MANUFACTURER);
        ShadowBuild.setSerial(SERIAL);
        ShadowSystemProperties.override("ro.product.board", BOARD);
        // the phone's internal storage, mounted, in blocks of 4096 bytes, and its memory
        File storage = Environment.getExternalStorageDirectory();
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(
                new StorageVolumeBuilder("primary", storage, "Internal storage", Process.myUserHandle(),
                        Environment.MEDIA_MOUNTED).build());
        ShadowStatFs.registerStats(storage, 15625000, 4882812, 4882812);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 4L * 1024 * 1024 * 1024;
        memory.availMem = 1536L * 1024 * 1024;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // the phone's keyboard
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                "com.android.inputmethod.latin/.LatinIME");

        PackageInfo enhancer = new PackageInfo();
        enhancer.packageName = ENHANCER_PACKAGE;
        enhancer.applicationInfo = new ApplicationInfo();
        enhancer.applicationInfo.packageName = ENHANCER_PACKAGE;
        enhancer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // a uid and storage of its own, as every package on a phone has (uid 0 is root's: the
        // host's processes would pass for the enhancer's)
        enhancer.applicationInfo.uid = ENHANCER_UID;
        enhancer.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
        enhancer.applicationInfo.metaData = new Bundle();
        enhancer.applicationInfo.metaData.putFloat("pitroad_enhancerservice_version",
                Float.parseFloat(version));
        shadowOf(app.getPackageManager()).installPackage(enhancer);

        // the action and component that the app binds to the enhancer's service with
        Intent bind = new Intent("com.htc.boostplus.enhancer")
                .setClassName(ENHANCER_PACKAGE, ENHANCER_PACKAGE + ".PitroadEnhancerService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                new EnhancerService(app));
    }
}
