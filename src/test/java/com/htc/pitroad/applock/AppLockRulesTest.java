package com.htc.pitroad.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.htc.pitroad.appminer.dao.AppInfoPackage;
import com.htc.pitroad.appminer.database.AppInfoDbHelper;
import com.htc.pitroad.applock.dao.DatabaseHelper;
import com.htc.pitroad.applock.dao.LockOptionDao;
import com.htc.pitroad.applock.dao.ProtectedAppDao;
import com.htc.pitroad.applock.dao.SuggestionDao;
import com.htc.pitroad.applock.security.AesCipher;
import com.htc.pitroad.applock.security.Hashing;
import com.htc.pitroad.applock.ui.pattern.PatternConverter;
import com.htc.pitroad.applock.ui.pattern.PatternView;
import com.htc.pitroad.applock.util.AppLockPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the app lock's jobs rest on: the password hash, the pattern's digits and the dots a
 * stroke joins, the stores behind the lock, the provider's answers and the backup's cipher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", instrumentedPackages = "com.htc.pitroad.applock")
public class AppLockRulesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppLockFlow.stopService();
    }

    @Test
    public void passwordHashIsUpperCaseSha256AndNothingMatchesAnEmptyEntry() {
        String hash = Hashing.sha256("1236");
        assertEquals("7B0838C2AF7E6B1F3FE5A49C32DD459D997A931CEE349CA6869F3C17CC838394", hash);
        assertTrue(Hashing.matches("1236", hash));
        assertFalse(Hashing.matches("1235", hash));
        assertFalse(Hashing.matches("", Hashing.sha256("")));
        assertFalse(Hashing.matches(null, hash));
        assertFalse(Hashing.matches("1236", null));
    }

    @Test
    public void patternCellsBecomeOneDigitEachRowByRow() {
        assertEquals("1598", PatternConverter.patternToString(Arrays.asList(
                PatternView.PatternCell.of(0, 0), PatternView.PatternCell.of(1, 1),
                PatternView.PatternCell.of(2, 2), PatternView.PatternCell.of(2, 1))));
        assertNull(PatternConverter.patternToString(null));
    }

    @Test
    public void aStrokeOverADotJoinsItButNotADotOffTheLine() {
        assertEquals("123", drawn(1, 3));
        assertEquals("159", drawn(1, 9));
        assertEquals("32147", drawn(3, 1, 7));
        assertEquals("16", drawn(1, 6));
        // A dot already joined is not joined again on the way over it.
        assertEquals("2134", drawn(2, 1, 3, 4));
    }

    @Test
    public void lockOptionDefaultsToScreenUnlockAndLeavingTheAppReadsAsScreenUnlockFromNougat() {
        LockOptionDao options = new LockOptionDao(app);
        assertEquals(1, options.getLockOption());
        options.setLockOption(2);
        assertEquals(2, options.getLockOption());
        options.setLockOption(0);
        assertEquals(1, options.getLockOption());
        Cursor rows = DatabaseHelper.getDatabase(app).rawQuery("SELECT applock_option FROM moreoptions", null);
        assertEquals(1, rows.getCount());
        rows.close();
    }

    @Test
    public void unlockedFlagIsKeptPerPackageUntilAllAreRelocked() {
        ProtectedAppDao dao = new ProtectedAppDao(app);
        dao.insertPackage("com.example.a");
        dao.insertPackage("com.example.b");
        dao.insertPackage("com.example.a");
        assertEquals(Arrays.asList("com.example.a", "com.example.b"), dao.getAllPackages());

        dao.updateUnlockedInfo("com.example.b", true);
        assertEquals(Collections.singletonList("com.example.b"), dao.getUnlockedPackages());
        dao.resetUnlockedInfo();
        assertTrue(dao.getUnlockedPackages().isEmpty());

        assertTrue(dao.deletePackage("com.example.a"));
        assertEquals(Collections.singletonList("com.example.b"), dao.getAllPackages());
    }

    @Test
    public void suggestionsAreDeletedByTheListGiven() {
        SuggestionDao dao = new SuggestionDao(app);
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (String name : new String[]{"com.example.a", "com.example.b", "com.example.c"}) {
            ContentValues row = new ContentValues();
            row.put("package_name", name);
            rows.add(row);
        }
        dao.insertSuggestions(rows);

        assertTrue(dao.deleteSuggestions(new ArrayList<>(Arrays.asList("com.example.a", "com.example.c"))));
        assertEquals(Collections.singletonList("com.example.b"), dao.getSuggestions());
        assertTrue(dao.isSuggested("com.example.b"));
        assertFalse(dao.isSuggested("com.example.a"));
    }

    @Test
    public void databaseOfVersionThreeGainsTheUnlockedFlagAndKeepsItsApps() {
        DatabaseHelper.getDatabase(app).close();
        app.deleteDatabase("applock");
        SQLiteDatabase old = app.openOrCreateDatabase("applock", 0, null);
        old.execSQL("CREATE TABLE password(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "type INTEGER NOT NULL, pw TEXT NOT NULL)");
        old.execSQL("CREATE TABLE protected_apps(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "package_name TEXT NOT NULL)");
        old.execSQL("CREATE TABLE suggestion_apps(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "package_name TEXT NOT NULL)");
        old.execSQL("INSERT INTO protected_apps(package_name) VALUES('com.example.a')");
        old.setVersion(3);
        old.close();

        ProtectedAppDao dao = new ProtectedAppDao(app);
        assertEquals(Collections.singletonList("com.example.a"), dao.getAllPackages());
        assertTrue(dao.getUnlockedPackages().isEmpty());
        assertTrue(dao.updateUnlockedInfo("com.example.a", true));
        assertEquals(Collections.singletonList("com.example.a"), dao.getUnlockedPackages());
    }

    @Test
    public void providerRefusesOtherKeysOtherUrisAndWrites() {
        ContentResolver resolver = app.getContentResolver();
        Uri prefs = Uri.parse("content://com.htc.pitroad.applock.api/shared_pref");
        expectRefused(() -> resolver.query(prefs, null, null, new String[]{"sq_answer"}, null));
        expectRefused(() -> resolver.query(prefs, null, null, null, null));
        expectRefused(() -> resolver.query(prefs, null, null, new String[]{"init", "init"}, null));
        expectRefused(() -> resolver.query(Uri.parse("content://com.htc.pitroad.applock.api/password"),
                null, null, null, null));
        expectRefused(() -> resolver.insert(Uri.parse("content://com.htc.pitroad.applock.api/protect_list"),
                new ContentValues()));
        expectRefused(() -> resolver.delete(Uri.parse("content://com.htc.pitroad.applock.api/protect_list"),
                null, null));
        assertEquals("vnd.android.cursor.item/vnd.com.htc.pitroad.applock.api.shared_pref", resolver.getType(prefs));
    }

    @Test
    public void backupAccountIsStoredEncryptedAndReadBackByALaterCipher() throws Exception {
        String stored = new AesCipher.Builder().build(app).encrypt("owner@example.com");
        assertFalse(stored.contains("owner"));
        assertEquals("owner@example.com", new AesCipher.Builder().build(app).decrypt(stored));
        assertNull(new AesCipher.Builder().build(app).decrypt("bm90IGVuY3J5cHRlZA=="));

        // With another key store password the stored key can't be read, and neither can the text
        // (a new key mostly fails on the padding, and now and then gives other bytes).
        AppLockPrefs.setAesPassword(app, "another password");
        assertNotEquals("owner@example.com", new AesCipher.Builder().build(app).decrypt(stored));
    }

    @Test
    public void dataSyncDropsSuggestionsOfAppsNoLongerKnown() {
        AppInfoPackage kept = new AppInfoPackage();
        kept.setPackageName("com.example.kept");
        kept.setLabel("Kept");
        AppInfoDbHelper.getInstance(app).insertPackage(kept, false);
        SuggestionDao dao = new SuggestionDao(app);
        ArrayList<ContentValues> rows = new ArrayList<>();
        for (String name : new String[]{"com.example.kept", "com.example.gone"}) {
            ContentValues row = new ContentValues();
            row.put("package_name", name);
            rows.add(row);
        }
        dao.insertSuggestions(rows);
        // On a phone up for days the rate came from the server a moment ago, so the sync doesn't
        // ask for it again.
        ShadowSystemClock.advanceBy(Duration.ofDays(2));
        AppLockPrefs.setRemoteSuggestionRate(app, 0.25);
        AppLockPrefs.setSuggestionRateSyncTime(app, System.currentTimeMillis());

        app.sendBroadcast(new Intent("com.htc.pitroad.appminer.broadcast.ACTION_SYNCED_ALL_DATA")
                .setClassName(app, "com.htc.pitroad.applock.receivers.AppLockInternalReceiver"),
                "com.htc.permission.APP_DEFAULT");
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        AppLockFlow.runServiceCommands();
        AppLockFlow.waitFor(() -> new SuggestionDao(app).getSuggestions().size() == 1);
        assertEquals(Collections.singletonList("com.example.kept"), new SuggestionDao(app).getSuggestions());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            assertNotEquals("suggest_apps", shadowOf(alarm.operation).getSavedIntent().getAction());
        }
    }

    /** The digits of the pattern a stroke over the given cells joins on a fresh grid. */
    private String drawn(int... cells) {
        PatternView view = new PatternView(app);
        List<List<PatternView.PatternCell>> detected = new ArrayList<>();
        view.setOnPatternListener(new PatternView.PatternListener() {
            @Override
            public void onPatternStart() {
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<PatternView.PatternCell> pattern) {
            }

            @Override
            public void onPatternDetected(List<PatternView.PatternCell> pattern) {
                detected.add(pattern);
            }
        });
        AppLockFlow.draw(view, cells);
        assertEquals(1, detected.size());
        return PatternConverter.patternToString(detected.get(0));
    }

    private static void expectRefused(Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (IllegalArgumentException | UnsupportedOperationException expected) {
            // refused
        }
    }
}
