package com.htc.pitroad.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.htc.pitroad.AppHost;
import com.htc.pitroad.applock.dao.PasswordDao;
import com.htc.pitroad.applock.dao.ProtectedAppDao;
import com.htc.pitroad.applock.security.Hashing;
import com.htc.pitroad.applock.security.LockType;
import com.htc.pitroad.applock.ui.activities.AppLockMainActivity;
import com.htc.pitroad.applock.ui.activities.PatternActivity;
import com.htc.pitroad.applock.ui.activities.ResetMethod;
import com.htc.pitroad.applock.util.AppLockPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.htc.pitroad.applock")
public class AppLockJobsTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppLockFlow.installApp(AppLockFlow.CHAT, "Chat");
        // The user grants the overlay the lock window is drawn in.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        AppLockFlow.stopService();
    }

    @Test
    public void firstSetupStoresTheHashedPatternAndTheBirthdayBackup() {
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);

        assertEquals(AppLockMainActivity.class, main.getClass());
        assertTrue(AppHost.texts(main.getWindow().getDecorView()).contains("Chat"));
        PasswordDao passwords = new PasswordDao(app);
        assertEquals(LockType.PATTERN, passwords.getPassword().getType());
        assertEquals(Hashing.sha256("1236"), passwords.getPassword().getPassword());
        assertTrue(AppLockPrefs.isInitialized(app));
        assertEquals(ResetMethod.BIRTHDAY.getValue(), AppLockPrefs.getSqType(app));
        assertEquals(Hashing.sha256("1990/5/17"), AppLockPrefs.getSqAnswer(app));
    }

    @Test
    public void lockedAppIsCoveredUntilTheRightPatternIsDrawn() {
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        AppLockFlow.tapRow(main, "Chat");
        assertEquals(Collections.singletonList(AppLockFlow.CHAT), new ProtectedAppDao(app).getAllPackages());
        assertNotNull(AppLockFlow.runServiceCommands());

        AppLockFlow.foreground(AppLockFlow.CHAT);
        android.view.View window = AppLockFlow.lockWindow();
        assertNotNull(window);
        assertTrue(AppHost.texts(window).toString(), AppHost.texts(window).toString().contains("Chat"));

        AppLockFlow.draw(window, 1, 2, 3, 5);
        assertNotNull(AppLockFlow.lockWindow());

        AppLockFlow.draw(window, 1, 2, 3, 6);
        assertNull(AppLockFlow.lockWindow());
    }

    @Test
    public void theTileAsksForThePatternOnceSetUpAndOnlyTheRightOneOpensTheList() {
        AppLockFlow.setUp(1, 2, 3, 6);
        Activity verify = AppLockFlow.openTile(AppHost.launch());
        assertEquals(PatternActivity.class, verify.getClass());

        AppLockFlow.draw(verify, 1, 4, 7, 8);
        assertFalse(verify.isFinishing());

        AppLockFlow.draw(verify, 1, 2, 3, 6);
        assertTrue(verify.isFinishing());
        assertEquals(AppLockMainActivity.class, AppHost.follow(verify).getClass());
    }

    @Test
    public void unlockedAppIsLockedAgainWhenTheUserUnlocksTheScreen() {
        lockChatAndUnlockIt();

        // Leaving the app and coming back keeps it unlocked under the default option.
        AppLockFlow.foreground("com.android.settings");
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNull(AppLockFlow.lockWindow());

        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_USER_PRESENT));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AppLockFlow.foreground("com.android.settings");
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNotNull(AppLockFlow.lockWindow());
    }

    @Test
    public void threeMinuteOptionRelocksOnlyAfterTheScreenWasOffThatLong() {
        lockChatAndUnlockIt();
        new com.htc.pitroad.applock.dao.LockOptionDao(app).setLockOption(2);
        System.out.println("T0=" + com.htc.pitroad.bi.BiUtils.currentTimeSeconds());

        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES);
        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_ON));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        System.out.println("T1=" + com.htc.pitroad.bi.BiUtils.currentTimeSeconds());
        AppLockFlow.foreground("com.android.settings");
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNull(AppLockFlow.lockWindow());

        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.MINUTES);
        app.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_ON));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AppLockFlow.foreground("com.android.settings");
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNotNull(AppLockFlow.lockWindow());
    }

    private void lockChatAndUnlockIt() {
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        AppLockFlow.tapRow(main, "Chat");
        AppLockFlow.runServiceCommands();
        AppLockFlow.foreground(AppLockFlow.CHAT);
        AppLockFlow.draw(AppLockFlow.lockWindow(), 1, 2, 3, 6);
        assertNull(AppLockFlow.lockWindow());
    }
}
