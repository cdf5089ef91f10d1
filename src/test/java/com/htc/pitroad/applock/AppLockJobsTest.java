package com.htc.pitroad.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.htc.pitroad.Device;
import com.htc.pitroad.AppHost;
import com.htc.pitroad.R;
import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.applock.dao.PasswordDao;
import com.htc.pitroad.applock.dao.ProtectedAppDao;
import com.htc.pitroad.applock.dao.SuggestionDao;
import com.htc.pitroad.applock.security.Hashing;
import com.htc.pitroad.applock.security.LockType;
import com.htc.pitroad.applock.services.AppLockService;
import com.htc.pitroad.applock.ui.activities.AppLockMainActivity;
import com.htc.pitroad.applock.ui.activities.ManageSpaceActivity;
import com.htc.pitroad.applock.ui.activities.PatternActivity;
import com.htc.pitroad.applock.ui.activities.ResetMethod;
import com.htc.pitroad.applock.ui.activities.ResetPasswordActivity;
import com.htc.pitroad.applock.ui.activities.SQActivity;
import com.htc.pitroad.applock.ui.activities.UninstallBoostplusActivity;
import com.htc.pitroad.applock.ui.lockscreen.floatingwindow.FingerprintController;
import com.htc.pitroad.applock.ui.login.GoogleLoginActivity;
import com.htc.pitroad.applock.util.AppLockPrefs;
import com.htc.pitroad.badger.BadgeHelper;
import com.htc.pitroad.badger.BadgeType;
import com.htc.pitroad.servers.Servers;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The app lock's jobs, each from where the app starts it: the landing page's tile, the lock window
 * over a locked app, the broadcasts and provider calls that reach it, and the system's data and
 * uninstall screens. The app classes are instrumented so that their clock follows the test's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.htc.pitroad.applock")
public class AppLockJobsTest {

    /** These jobs as another maker's phone runs them, without the enhancer. */
    @BeforeClass
    public static void anotherMakersPhone() {
        Device.select("none");
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppLockFlow.installApp(AppLockFlow.CHAT, "Chat");
        // The user grants the overlay that the lock window is drawn in.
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
        assertTrue(AppHost.texts(main.findViewById(R.id.applock_app_list)).contains("Chat"));
        PasswordDao passwords = new PasswordDao(app);
        assertEquals(LockType.PATTERN, passwords.getPassword().getType());
        assertEquals(Hashing.sha256("1236"), passwords.getPassword().getPassword());
        assertTrue(AppLockPrefs.isInitialized(app));
        assertEquals(ResetMethod.BIRTHDAY.getValue(), AppLockPrefs.getSqType(app));
        assertEquals(Hashing.sha256("1990/5/17"), AppLockPrefs.getSqAnswer(app));
    }

    @Test
    public void setupRefusesShortPatternsAndAConfirmationThatDiffers() {
        Activity setup = AppLockFlow.openTile(AppHost.landingPage());
        AppLockFlow.draw(setup, 1, 2, 3);
        assertTrue(texts(setup).contains("Join at least 4 dots. Try again."));

        AppLockFlow.draw(setup, 1, 2, 3, 6);
        assertTrue(texts(setup).contains("Draw the pattern again to confirm"));
        AppLockFlow.draw(setup, 1, 4, 7, 8);
        assertTrue(texts(setup).contains("Wrong pattern. Try again."));
        assertFalse(setup.isFinishing());
        assertFalse(new PasswordDao(app).hasPassword());

        AppLockFlow.draw(setup, 1, 2, 3, 6);
        assertTrue(setup.isFinishing());
        assertEquals(Hashing.sha256("1236"), new PasswordDao(app).getPassword().getPassword());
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
    public void withoutUsageAccessTheTileLeadsToTheTipsScreen() {
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                "android:get_usage_stats", android.os.Process.myUid(), app.getPackageName(),
                android.app.AppOpsManager.MODE_IGNORED);
        Activity next = AppLockFlow.openTile(AppHost.landingPage());
        assertEquals("AppInfoTipsActivity", next.getClass().getSimpleName());
    }

    @Test
    public void lockedAppIsCoveredUntilTheRightPatternIsDrawn() {
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        AppLockFlow.tapRow(main, "Chat");
        assertEquals(Collections.singletonList(AppLockFlow.CHAT), new ProtectedAppDao(app).getAllPackages());
        assertNotNull(AppLockFlow.runServiceCommands());

        AppLockFlow.foreground("com.android.settings");
        assertNull(AppLockFlow.lockWindow());
        AppLockFlow.foreground(AppLockFlow.CHAT);
        View window = AppLockFlow.lockWindow();
        assertNotNull(window);
        assertTrue(AppHost.texts(window).contains("Unlock Chat"));

        AppLockFlow.draw(window, 1, 2, 3, 5);
        assertNotNull(AppLockFlow.lockWindow());
        assertTrue(AppHost.texts(window).contains("Wrong pattern. Try again."));

        // Back leaves for the home screen and keeps the app covered.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNotNull(AppLockFlow.lockWindow());

        AppLockFlow.draw(window, 1, 2, 3, 6);
        assertNull(AppLockFlow.lockWindow());
    }

    @Test
    public void unlockingTheLastAppInTheListStopsTheLockService() {
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        AppLockFlow.tapRow(main, "Chat");
        AppLockService service = AppLockFlow.runServiceCommands();

        AppLockFlow.tapRow(main, "Chat");
        AppLockFlow.runServiceCommands();
        assertTrue(new ProtectedAppDao(app).getAllPackages().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void lockWindowTakesTheRightPinOnly() {
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        new PasswordDao(app).setPassword(LockType.PIN, Hashing.sha256("2580"));
        AppLockFlow.tapRow(main, "Chat");
        AppLockFlow.runServiceCommands();

        AppLockFlow.foreground(AppLockFlow.CHAT);
        View window = AppLockFlow.lockWindow();
        assertEquals(View.VISIBLE, window.findViewById(R.id.view_lock_pin_layout).getVisibility());
        AppLockFlow.typePin(window, 1, 2, 3, 4);
        assertNotNull(AppLockFlow.lockWindow());
        AppLockFlow.typePin(window, 2, 5, 8, 0);
        assertNull(AppLockFlow.lockWindow());
    }

    @Test
    public void enrolledFingerprintUnlocksTheLockWindow() {
        ShadowFingerprintManager fingerprints = AppLockFlow.enrolledFinger();
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        AppLockFlow.tapRow(main, "Chat");
        AppLockFlow.runServiceCommands();

        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertTrue(AppHost.texts(AppLockFlow.lockWindow()).contains("Scan your fingerprint or draw your pattern"));
        // The window starts listening through its invisible trampoline activity.
        AppHost.show(AppLockFlow.nextStarted(FingerprintController.StartFingerprintActivity.class));
        ShadowLooper.idleMainLooper();

        fingerprints.authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        assertNull(AppLockFlow.lockWindow());
    }

    @Test
    public void unlockedAppIsLockedAgainWhenTheUserUnlocksTheScreen() {
        lockChatAndUnlockIt();

        // Leaving the app and coming back keeps it unlocked under the default option.
        AppLockFlow.foreground("com.android.settings");
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNull(AppLockFlow.lockWindow());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        ShadowLooper.idleMainLooper();
        AppLockFlow.foreground("com.android.settings");
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNotNull(AppLockFlow.lockWindow());
    }

    @Test
    public void threeMinuteOptionRelocksOnlyAfterTheScreenWasOffThatLong() {
        Activity main = lockChatAndUnlockIt();
        shadowOf(main).clickMenuItem(R.id.menu_lock_option);
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        options.performItemClick(null, 1, 1);

        screenOffFor(1);
        AppLockFlow.foreground("com.android.settings");
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNull(AppLockFlow.lockWindow());

        screenOffFor(4);
        AppLockFlow.foreground("com.android.settings");
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNotNull(AppLockFlow.lockWindow());
    }

    @Test
    public void unlockedStateOutlivesARestartOfTheLockService() {
        lockChatAndUnlockIt();
        AppLockFlow.stopService();

        AppLockFlow.boot();
        assertNotNull(AppLockFlow.runServiceCommands());
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNull(AppLockFlow.lockWindow());
    }

    @Test
    public void splitScreenIsLockedForItsProtectedHalf() {
        AppLockFlow.installApp("com.example.notes", "Notes");
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        AppLockFlow.tapRow(main, "Chat");
        AppLockFlow.runServiceCommands();

        AppLockFlow.foreground("com.example.notes", AppLockFlow.CHAT);
        View window = AppLockFlow.lockWindow();
        assertNotNull(window);
        assertTrue(AppHost.texts(window).contains("Unlock Chat"));
        AppLockFlow.draw(window, 1, 2, 3, 6);
        assertNull(AppLockFlow.lockWindow());
    }

    @Test
    public void forgottenPatternIsResetAfterTheRightBirthday() {
        AppLockFlow.setUp(1, 2, 3, 6);
        Activity verify = AppLockFlow.openTile(AppHost.launch());
        shadowOf(verify).clickMenuItem(R.id.menu_forget_password);
        Activity question = AppHost.show(shadowOf(verify).getNextStartedActivity());
        assertEquals(SQActivity.class, question.getClass());

        question.findViewById(R.id.btn_launch_birthday_dialog).performClick();
        AppLockFlow.pickDate(1991, 4, 17);
        assertFalse(question.isFinishing());

        question.findViewById(R.id.btn_launch_birthday_dialog).performClick();
        AppLockFlow.pickDate(1990, 4, 17);
        assertTrue(question.isFinishing());
        Activity setup = AppHost.follow(question);
        assertEquals(PatternActivity.class, setup.getClass());
        AppLockFlow.draw(setup, 7, 8, 9, 6);
        AppLockFlow.draw(setup, 7, 8, 9, 6);

        assertEquals(Hashing.sha256("7896"), new PasswordDao(app).getPassword().getPassword());
        assertEquals(AppLockMainActivity.class, AppHost.follow(setup).getClass());
    }

    @Test
    public void googleAccountBackupResetsTheLockWindowsForgottenPatternWithTheMailedCode() throws Exception {
        Activity main = setUpWithGoogleAccount();
        assertEquals(ResetMethod.GOOGLE_SSO.getValue(), AppLockPrefs.getSqType(app));
        assertFalse(AppLockPrefs.getSqAnswer(app).contains("owner"));
        AppLockFlow.tapRow(main, "Chat");
        AppLockFlow.runServiceCommands();

        AppLockFlow.foreground(AppLockFlow.CHAT);
        Toolbar toolbar = AppLockFlow.lockWindow().findViewById(R.id.my_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.popupmenu_forget_password, 0);
        ShadowLooper.idleMainLooper();
        assertNull(AppLockFlow.lockWindow());

        Activity reset = AppHost.show(AppLockFlow.runServicesUntilStarted(ResetPasswordActivity.class));
        assertEquals(ResetPasswordActivity.class, reset.getClass());
        assertTrue(texts(reset).contains("A verification code will be sent to owner@example.com."));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        reset.findViewById(R.id.btn_send_email).performClick();
        assertTrue("with no network a retry stays possible", reset.findViewById(R.id.btn_send_email).isEnabled());
        assertFalse(AppLockPrefs.isResetPassword(app));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(connectivity).setActiveNetworkInfo(online);

        reset.findViewById(R.id.btn_send_email).performClick();
        AppLockFlow.waitFor(() -> reset.findViewById(R.id.edt_verification_code) != null);
        EditText code = reset.findViewById(R.id.edt_verification_code);
        View confirm = reset.findViewById(R.id.btn_confirm_email);
        assertFalse(confirm.isEnabled());
        String mailed = Servers.mailedCode("owner@example.com");
        code.setText("0" + mailed);
        confirm.performClick();
        BooleanSupplier refused = () -> ShadowDialog.getLatestDialog() != null
                && AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Invalid code");
        AppLockFlow.waitFor(refused);
        assertTrue(refused.getAsBoolean());
        ShadowDialog.getLatestDialog().dismiss();

        code.setText(mailed);
        confirm.performClick();
        Intent[] started = new Intent[1];
        AppLockFlow.waitFor(() -> (started[0] = AppLockFlow.nextStarted(PatternActivity.class)) != null);
        Activity setup = AppHost.show(started[0]);
        AppLockFlow.draw(setup, 7, 8, 9, 6);
        AppLockFlow.draw(setup, 7, 8, 9, 6);
        assertEquals(Hashing.sha256("7896"), new PasswordDao(app).getPassword().getPassword());

        AppLockFlow.foreground(AppLockFlow.CHAT);
        AppLockFlow.draw(AppLockFlow.lockWindow(), 7, 8, 9, 6);
        assertNull(AppLockFlow.lockWindow());
    }

    @Test
    public void appsSuggestedForLockingComeFirstOnce() {
        AppLockFlow.installApp("com.example.bank", "Bank");
        AppInfoPackage bank = new AppInfoPackage();
        bank.setPackageName("com.example.bank");
        bank.setLabel("Bank");
        // The share of users who lock it, as the app's server reports it.
        bank.setServerAppLockRate(0.5);
        AppInfoDbHelper.getInstance(app).insertPackage(bank, false);

        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        assertEquals(java.util.Arrays.asList("Suggested", "Bank", "All apps", "Chat"),
                AppHost.texts(main.findViewById(R.id.applock_app_list)));

        Activity again = AppHost.show(new Intent(app, AppLockMainActivity.class));
        ListView list = again.findViewById(R.id.applock_app_list);
        AppLockFlow.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(java.util.Arrays.asList("All apps", "Bank", "Chat"), AppHost.texts(list));
    }

    @Test
    public void anInstalledAppWorthLockingRaisesTheBadge() {
        AppInfoPackage wallet = new AppInfoPackage();
        wallet.setPackageName("com.example.wallet");
        wallet.setLabel("Wallet");
        wallet.setServerAppLockRate(0.5);
        AppInfoDbHelper.getInstance(app).insertPackage(wallet, false);

        app.sendBroadcast(new Intent("com.htc.pitroad.appminer.broadcast.ACTION_APP_INSTALLED")
                .setClassName(app, "com.htc.pitroad.applock.receivers.AppLockInternalReceiver")
                .putExtra("app_packagename", "com.example.wallet"), "com.htc.permission.APP_DEFAULT");
        ShadowLooper.idleMainLooper();
        AppLockFlow.runServiceCommands();
        AppLockFlow.waitFor(() -> BadgeHelper.getBadgeCount(app, BadgeType.APPLOCK) == 1);
        assertEquals(1, BadgeHelper.getBadgeCount(app, BadgeType.APPLOCK));
    }

    @Test
    public void providerAnswersTheSetupStateAndTheLockedApps() {
        Uri base = Uri.parse("content://com.htc.pitroad.applock.api");
        Cursor init = app.getContentResolver().query(
                base.buildUpon().appendPath("shared_pref").build(), null, null, new String[]{"init"}, null);
        assertTrue(init.moveToFirst());
        assertEquals("false", init.getString(init.getColumnIndex("value")));
        init.close();

        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        AppLockFlow.tapRow(main, "Chat");
        init = app.getContentResolver().query(
                base.buildUpon().appendPath("shared_pref").build(), null, null, new String[]{"INIT"}, null);
        assertTrue(init.moveToFirst());
        assertEquals("true", init.getString(init.getColumnIndex("value")));
        init.close();
        Cursor locked = app.getContentResolver().query(
                base.buildUpon().appendPath("protect_list").build(), null, null, null, null);
        assertEquals(1, locked.getCount());
        assertTrue(locked.moveToFirst());
        assertEquals(AppLockFlow.CHAT, locked.getString(locked.getColumnIndex("value")));
        locked.close();
    }

    @Test
    public void uninstalledLockedAppLeavesTheListAndTheSuggestions() {
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        ContentValues suggested = new ContentValues();
        suggested.put("package_name", AppLockFlow.CHAT);
        new SuggestionDao(app).insertSuggestions(new ArrayList<>(Collections.singletonList(suggested)));
        AppLockFlow.tapRow(main, "Chat");
        AppLockFlow.runServiceCommands();

        // An update keeps the lock.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + AppLockFlow.CHAT))
                .putExtra(Intent.EXTRA_REPLACING, true));
        ShadowLooper.idleMainLooper();
        AppLockFlow.runServiceCommands();
        assertEquals(Collections.singletonList(AppLockFlow.CHAT), new ProtectedAppDao(app).getAllPackages());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + AppLockFlow.CHAT))
                .putExtra(Intent.EXTRA_REPLACING, false));
        ShadowLooper.idleMainLooper();
        AppLockFlow.runServiceCommands();
        AppLockFlow.waitFor(() -> !new SuggestionDao(app).isSuggested(AppLockFlow.CHAT));
        assertFalse(new SuggestionDao(app).isSuggested(AppLockFlow.CHAT));
        assertTrue(new ProtectedAppDao(app).getAllPackages().isEmpty());
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNull(AppLockFlow.lockWindow());
    }

    @Test
    public void bootStartsTheLockServiceOnlyOnceAnAppIsLocked() {
        AppLockFlow.setUp(1, 2, 3, 6);
        AppLockFlow.boot();
        assertNull(AppLockFlow.runServiceCommands());

        new ProtectedAppDao(app).insertPackage(AppLockFlow.CHAT);
        AppLockFlow.boot();
        assertNotNull(AppLockFlow.runServiceCommands());
        AppLockFlow.foreground(AppLockFlow.CHAT);
        assertNotNull(AppLockFlow.lockWindow());
    }

    @Test
    public void clearingDataAsksForThePatternFirst() {
        AppLockFlow.setUp(1, 2, 3, 6);
        Activity manage = AppHost.show(new Intent(app, ManageSpaceActivity.class));
        Intent ask = shadowOf(manage).getNextStartedActivityForResult().intent;
        Activity verify = AppHost.show(new Intent(ask).setComponent(
                app.getPackageManager().resolveActivity(ask, 0).activityInfo.getComponentName()));
        assertEquals(PatternActivity.class, verify.getClass());

        AppLockFlow.draw(verify, 1, 2, 3, 5);
        assertFalse(verify.isFinishing());
        AppLockFlow.draw(verify, 1, 2, 3, 6);
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        shadowOf(manage).receiveResult(ask, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        assertTrue(shadowOf(app.getSystemService(ActivityManager.class)).isApplicationUserDataCleared());
    }

    @Test
    public void uninstallOfThisAppAsksForThePatternOnceSetUp() {
        Intent verification = new Intent(app, UninstallBoostplusActivity.class)
                .putExtra(PackageManager.EXTRA_VERIFICATION_ID, 42);
        AppHost.show(verification);
        assertNull(shadowOf(app).getNextStartedActivity());

        AppLockFlow.setUp(1, 2, 3, 6);
        Activity uninstall = AppHost.show(verification);
        assertTrue(uninstall.isFinishing());
        Activity verify = AppHost.follow(uninstall);
        assertEquals(PatternActivity.class, verify.getClass());
        assertEquals(42, verify.getIntent().getIntExtra("pm_verification_id", 0));

        AppLockFlow.draw(verify, 1, 2, 3, 5);
        assertFalse(verify.isFinishing());
        AppLockFlow.draw(verify, 1, 2, 3, 6);
        assertTrue(verify.isFinishing());
    }

    @Test
    public void googleSignInForAForgottenPatternIsRefusedByTheSignInStandIn() {
        setUpWithGoogleAccount();
        // The security question screen hands a Google account backup to the sign-in.
        Activity question = AppHost.show(new Intent(app, SQActivity.class)
                .putExtra("sq_flow", SQActivity.SQFlow.VERIFY_BY_ACTIVITY.getValue()));
        assertTrue(question.isFinishing());
        Activity signIn = AppHost.follow(question);
        assertEquals(GoogleLoginActivity.class, signIn.getClass());
        WebView page = signIn.findViewById(R.id.applock_login_webview);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("http://localhost/oauth2/auth?"));

        // The sign-in page answers with a code; the stand-in refuses to exchange it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost/oauth2/callback?code=1234");
        AppLockFlow.waitFor(() -> "Sign-in failed. Try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sign-in failed. Try again.", ShadowToast.getTextOfLatestToast());
        assertNull(AppLockFlow.nextStarted(PatternActivity.class));
        assertEquals(Hashing.sha256("1236"), new PasswordDao(app).getPassword().getPassword());
    }

    /** First-time setup with the pattern 1236 and a Google account as the backup. */
    private Activity setUpWithGoogleAccount() {
        shadowOf(app).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        Activity setup = AppLockFlow.openTile(AppHost.landingPage());
        AppLockFlow.draw(setup, 1, 2, 3, 6);
        AppLockFlow.draw(setup, 1, 2, 3, 6);
        Activity backup = AppHost.follow(setup);
        backup.findViewById(R.id.sq_done).performClick();
        Intent chooser = shadowOf(backup).getNextStartedActivityForResult().intent;
        shadowOf(backup).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "owner@example.com"));
        Activity main = AppHost.show(AppLockFlow.nextStarted(AppLockMainActivity.class));
        AppLockFlow.waitFor(() -> ((ListView) main.findViewById(R.id.applock_app_list)).getAdapter().getCount() > 0);
        return main;
    }

    private Activity lockChatAndUnlockIt() {
        Activity main = AppLockFlow.setUp(1, 2, 3, 6);
        AppLockFlow.tapRow(main, "Chat");
        AppLockFlow.runServiceCommands();
        AppLockFlow.foreground(AppLockFlow.CHAT);
        AppLockFlow.draw(AppLockFlow.lockWindow(), 1, 2, 3, 6);
        assertNull(AppLockFlow.lockWindow());
        return main;
    }

    private void screenOffFor(int minutes) {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper(minutes, TimeUnit.MINUTES);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
    }

    private static java.util.List<String> texts(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView());
    }
}
