package com.htc.pitroad.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.MakerPackageManager;
import com.htc.pitroad.applock.ui.activities.PatternActivity;
import com.htc.pitroad.applock.ui.activities.UninstallBoostplusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

/** The app lock on the maker's phone, whose enhancer lets the app draw its lock window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.htc.pitroad.applock")
public class AppLockDeviceTest {

    @After
    public void tearDown() {
        AppLockFlow.stopService();
    }

    @Test
    public void aLockedAppIsCoveredWithNoOverlayGrantByHand() {
        AppLockFlow.installApp(AppLockFlow.CHAT, "Chat");
        assertFalse(Settings.canDrawOverlays(RuntimeEnvironment.getApplication()));
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        AppLockFlow.tapRow(main, "Chat");
        AppLockFlow.runServiceCommands();

        AppLockFlow.foreground(AppLockFlow.CHAT);
        View[] window = new View[1];
        AppLockFlow.waitFor(() -> (window[0] = AppLockFlow.lockWindow()) != null);
        assertNotNull(window[0]);
        assertTrue(AppHost.texts(window[0]).contains("Unlock Chat"));
        assertTrue(Settings.canDrawOverlays(RuntimeEnvironment.getApplication()));
    }

    /**
     * The package manager asks before this app is uninstalled: without app lock set up the app
     * allows at once; with it, the right pattern allows the uninstall of that id.
     */
    @Test
    public void theUninstallCheckAnswersThePackageManager() {
        Context app = RuntimeEnvironment.getApplication();
        Activity check = AppHost.show(new Intent(app, UninstallBoostplusActivity.class)
                .putExtra(PackageManager.EXTRA_VERIFICATION_ID, 41));
        assertEquals(Integer.valueOf(PackageManager.VERIFICATION_ALLOW), MakerPackageManager.uninstallAnswer(41));
        assertTrue(check.isFinishing());
        // nothing to answer
        assertTrue(AppHost.show(new Intent(app, UninstallBoostplusActivity.class)).isFinishing());

        AppLockFlow.setUp(1, 2, 3, 6);
        Activity verify = AppHost.follow(AppHost.show(new Intent(app, UninstallBoostplusActivity.class)
                .putExtra(PackageManager.EXTRA_VERIFICATION_ID, 42)));
        assertEquals(PatternActivity.class, verify.getClass());
        AppLockFlow.draw(verify, 1, 2, 3, 5);
        assertNull(MakerPackageManager.uninstallAnswer(42));
        AppLockFlow.draw(verify, 1, 2, 3, 6);
        assertEquals(Integer.valueOf(PackageManager.VERIFICATION_ALLOW), MakerPackageManager.uninstallAnswer(42));
    }

    /** With an enrolled finger, the fingerprint allows the uninstall and the screen closes without rejecting it. */
    @Test
    public void aFingerprintAnswersTheUninstallCheckOnce() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fingerprints = AppLockFlow.enrolledFinger();
        AppLockFlow.setUp(1, 2, 3, 6);
        Activity check = AppHost.show(new Intent(app, UninstallBoostplusActivity.class)
                .putExtra(PackageManager.EXTRA_VERIFICATION_ID, 55));
        ActivityController<PatternActivity> verify = Robolectric.buildActivity(PatternActivity.class,
                shadowOf(check).getNextStartedActivity()).setup();

        fingerprints.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertTrue(verify.get().isFinishing());
        // Android closes the finished screen.
        verify.pause().stop().destroy();
        assertEquals(Integer.valueOf(PackageManager.VERIFICATION_ALLOW), MakerPackageManager.uninstallAnswer(55));
    }
}
